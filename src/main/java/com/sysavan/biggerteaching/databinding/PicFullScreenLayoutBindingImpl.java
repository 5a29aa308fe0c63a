/*
 * Finds the nineteen id-tagged views of the full-screen picture layout, plus its root, and hands
 * them to the parent binding's fields. The static table maps each id to a slot of the 20-entry
 * array that mapBindings fills, and the private constructor casts each slot to its type. There are
 * no variables or observable fields, so the other methods only keep one pending-rebind flag.
 * invalidateAll sets it and schedules a rebind; executeBindings clears it without touching any
 * view.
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

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.GradientProgress;
import com.sysavan.biggerteaching.ui.custom.PicSpeedRecycle;

import pl.droidsonroids.gif.GifImageView;

public class PicFullScreenLayoutBindingImpl extends PicFullScreenLayoutBinding
{
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    
    static {
        // There are no included layouts, so mapBindings uses only the id table.
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.pics, 1);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.left_btn, 2);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.right_btn, 3);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.t_index, 4);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.rl_bottom, 5);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.hide_pic, 6);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.rl_bootom_rec, 7);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.rec, 8);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.rl_tool, 9);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.btnReduce, 10);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.ll_audio_view, 11);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.rl_play, 12);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.plat_audio_gif, 13);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.paly_img, 14);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.progress, 15);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.ll_time, 16);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.time, 17);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.time_y, 18);
        PicFullScreenLayoutBindingImpl.sViewsWithIds.put(R.id.play_states, 19);
    }
    
    public PicFullScreenLayoutBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        // 20 slots: the root at 0 and the ids at 1 to 19.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, PicFullScreenLayoutBindingImpl.sIncludes, PicFullScreenLayoutBindingImpl.sViewsWithIds));
    }
    
    private PicFullScreenLayoutBindingImpl(final DataBindingComponent bindingComponent, final View view, final Object[] array) {
        // Casts follow the parent's parameter order, so slot 10 (R.id.btnReduce) comes first, and
        // slot 4 (R.id.t_index) is passed as tIndex near the end.
        super(bindingComponent, view, 0, (Button)array[10], (ImageView)array[6], (Button)array[2], (LinearLayout)array[11], (LinearLayout)array[16], (ImageView)array[14], (FrameLayout)array[1], (GifImageView)array[13], (TextView)array[19], (GradientProgress)array[15], (PicSpeedRecycle)array[8], (Button)array[3], (RelativeLayout)array[0], (RelativeLayout)array[7], (RelativeLayout)array[5], (RelativeLayout)array[12], (RelativeLayout)array[9], (TextView)array[4], (TextView)array[17], (TextView)array[18]);
        this.mDirtyFlags = -1L;
        // Clears the tag that mapBindings read from the root to place it in slot 0.
        this.rlAll.setTag(null);
        this.setRootTag(view);
        // Leaves the flag at 1 and requests a rebind, so executeBindings runs once after
        // construction.
        this.invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }
    
    @Override
    public boolean setVariable(final int n, final Object o) {
        // Accepts any id and stores nothing; there is no variable to assign.
        return true;
    }
    
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
    
    @Override
    protected boolean onFieldChange(final int n, final Object o, final int n2) {
        // The parent was given zero observable fields, so there is nothing to react to.
        return false;
    }
}
