/*
 * Binds the views of one player layout to the parent binding's fields. A static table maps eleven
 * view ids to slots 1 to 11 of a view array, mapBindings puts the root in slot 0, and the
 * constructor passes each slot on with its type. Nothing else is bound, so the other methods only
 * keep one pending-rebind flag, which invalidateAll sets and executeBindings clears.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.VerticalSeekBar;

public class MpfPalyerLayoutBindingImpl extends MpfPalyerLayoutBinding
{
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Nonzero while a rebind is pending; every read and write of it holds this object's lock.
     */
    private long mDirtyFlags;
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.video_play_surfaceview, 1);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.ivFirstFrame, 2);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.play, 3);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.back, 4);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.player_re1, 5);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.mp3_time_cur, 6);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.progress_bar_h, 7);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.mp3_time_total, 8);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.ll_voice_setting_part, 9);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.progress_bar_voice, 10);
        MpfPalyerLayoutBindingImpl.sViewsWithIds.put(R.id.mp3_voice, 11);
    }
    
    public MpfPalyerLayoutBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        // Size 12 covers the root at slot 0 plus the eleven id slots.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, MpfPalyerLayoutBindingImpl.sIncludes, MpfPalyerLayoutBindingImpl.sViewsWithIds));
    }
    
    private MpfPalyerLayoutBindingImpl(final DataBindingComponent bindingComponent, final View root, final Object[] array) {
        // Slots are passed in the parent's parameter order, not in slot order: slot 4 (R.id.back)
        // goes first as a Button, and slot 0 (the root) is the RelativeLayout just before the
        // SurfaceView.
        super(bindingComponent, root, 0, (Button)array[4], (ImageView)array[2], (LinearLayout)array[9], (TextView)array[6], (TextView)array[8], (ImageButton)array[11], (ImageButton)array[3], (RelativeLayout)array[5], (SeekBar)array[7], (VerticalSeekBar)array[10], (RelativeLayout)array[0], (SurfaceView)array[1]);
        // All bits are set here; invalidateAll below narrows the value to 1. Either value keeps
        // hasPendingBindings true until executeBindings runs.
        this.mDirtyFlags = -1L;
        this.rlVv.setTag(null);
        this.setRootTag(root);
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
        // Reports success for any id and stores nothing, because this class has no variable
        // fields.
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
        // The parent was given zero observable fields, so no field change can trigger a rebind.
        return false;
    }
}
