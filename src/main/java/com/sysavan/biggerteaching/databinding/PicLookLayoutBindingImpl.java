/*
 * Binds the picture viewing layout, which includes setting_background_layout as a nested binding.
 * The include table places that binding in slot 1, and the id table fills slots 2 to 24;
 * mapBindings fills a 25-entry array from both. The constructor keeps slot 1 as a child binding
 * and registers this object as its container. invalidateAll, hasPendingBindings, setLifecycleOwner
 * and executeBindings each handle this binding's own state first, then forward to that child.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.GradientProgress;
import com.sysavan.biggerteaching.ui.custom.PicSpeedRecycle;

import pl.droidsonroids.gif.GifImageView;

public class PicLookLayoutBindingImpl extends PicLookLayoutBinding
{
    /**
     * The include entry says the root (slot 0) holds one included setting_background_layout, whose
     * binding goes to slot 1. That is why the id table starts at 2.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    /**
     * Binding of the included layout. This class forwards invalidation, pending checks, the
     * lifecycle owner and execution to it.
     */
    private final SettingBackgroundLayoutBinding settingBackgroundBinding;
    
    static {
        (sIncludes = new ViewDataBinding.IncludedLayouts(25)).setIncludes(0, new String[] { "setting_background_layout" }, new int[] { 1 }, new int[] { R.layout.setting_background_layout });
        (sViewsWithIds = new SparseIntArray()).put(R.id.imageBody, 2);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.imageMarkout, 3);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.pics, 4);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.left_btn, 5);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.right_btn, 6);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.t_index, 7);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.rl_bottom, 8);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.hide_pic, 9);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.rl_bootom_rec, 10);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.rec, 11);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.rl_tool, 12);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.back, 13);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.fullscreen, 14);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.title, 15);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.ll_audio_view, 16);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.rl_play, 17);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.plat_audio_gif, 18);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.paly_img, 19);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.progress, 20);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.ll_time, 21);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.time, 22);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.time_y, 23);
        PicLookLayoutBindingImpl.sViewsWithIds.put(R.id.play_states, 24);
    }
    
    public PicLookLayoutBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        // 25 slots: the root at 0, the included binding at 1, and the ids at 2 to 24.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, PicLookLayoutBindingImpl.sIncludes, PicLookLayoutBindingImpl.sViewsWithIds));
    }
    
    private PicLookLayoutBindingImpl(final DataBindingComponent bindingComponent, final View view, final Object[] array) {
        // Slot 1 is not among these casts because it holds a binding rather than a view. Slot 13
        // (R.id.back) goes first as a Button.
        super(bindingComponent, view, 0, (Button)array[13], (Button)array[14], (ImageView)array[9], (RelativeLayout)array[2], (ImageView)array[3], (Button)array[5], (LinearLayout)array[16], (LinearLayout)array[21], (ImageView)array[19], (FrameLayout)array[4], (GifImageView)array[18], (TextView)array[24], (GradientProgress)array[20], (PicSpeedRecycle)array[11], (Button)array[6], (RelativeLayout)array[0], (RelativeLayout)array[10], (RelativeLayout)array[8], (RelativeLayout)array[17], (RelativeLayout)array[12], (TextView)array[7], (TextView)array[22], (TextView)array[23], (TextView)array[15]);
        this.mDirtyFlags = -1L;
        this.settingBackgroundBinding = (SettingBackgroundLayoutBinding)array[1];
        // Makes this binding the container of the child, so the child's rebind requests go through
        // this binding.
        this.setContainedBinding(this.settingBackgroundBinding);
        this.rlAll.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Invalidates the child too, so one rebind refreshes both.
        this.settingBackgroundBinding.invalidateAll();
        this.requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // Reached only when this binding has nothing pending; the child is asked outside this
        // object's lock.
        if (this.settingBackgroundBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean setVariable(final int n, final Object o) {
        // Accepts any id; no variable of this class or of the child is set.
        return true;
    }
    
    @Override
    public void setLifecycleOwner(final LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Gives the child the same owner, so both follow one lifecycle.
        this.settingBackgroundBinding.setLifecycleOwner(lifecycleOwner);
    }
    
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
        // Runs the child's pending bindings in the same pass, after this binding's flag is
        // cleared.
        executeBindingsOn(this.settingBackgroundBinding);
    }
    
    @Override
    protected boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }
}
