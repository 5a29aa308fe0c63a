/*
 * Binds this layout's views, the largest set in this package. mapBindings fills 21 slots, the root
 * plus 20 id-mapped views, and the private constructor casts each to the type the base class
 * expects, including GradientProgress and PicSpeedRecycle. The root goes to the base field rlAll.
 * The layout has no variables or observed fields, so binding passes only clear the dirty mask that
 * invalidateAll sets.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.custom.GradientProgress;
import com.sysavan.biggerteaching.ui.custom.PicSpeedRecycle;

import pl.droidsonroids.gif.GifImageView;

public class PicLookPortaitLayoutBindingImpl extends PicLookPortaitLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.back, 1);
    sViewsWithIds.put(R.id.title, 2);
    sViewsWithIds.put(R.id.rec_imgs, 3);
    sViewsWithIds.put(R.id.left_btn, 4);
    sViewsWithIds.put(R.id.right_btn, 5);
    sViewsWithIds.put(R.id.t_index, 6);
    sViewsWithIds.put(R.id.ll_audio_view, 7);
    sViewsWithIds.put(R.id.rl_play, 8);
    sViewsWithIds.put(R.id.progress, 9);
    sViewsWithIds.put(R.id.plat_audio_gif, 10);
    sViewsWithIds.put(R.id.paly_img, 11);
    sViewsWithIds.put(R.id.ll_time, 12);
    sViewsWithIds.put(R.id.time, 13);
    sViewsWithIds.put(R.id.time_y, 14);
    sViewsWithIds.put(R.id.play_states, 15);
    sViewsWithIds.put(R.id.rl_bottom, 16);
    sViewsWithIds.put(R.id.hide_pic, 17);
    sViewsWithIds.put(R.id.rl_bootom_rec, 18);
    sViewsWithIds.put(R.id.rec, 19);
    // Slots follow this list from 1 to 20, with slot 0 the root, which is why mapBindings is sized
    // 21. A new mapped id needs a new slot here, a larger size and a matching cast.
    sViewsWithIds.put(R.id.rl_tool, 20);
  }

  /**
   * -1 means everything is dirty until the constructor's invalidateAll sets 0x1.
   */
  private long mDirtyFlags = -1L;
  public PicLookPortaitLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
  }
  private PicLookPortaitLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Casts follow the base constructor's parameter order, so slots appear out of sequence. For
    // example, rec in slot 19 is cast to PicSpeedRecycle and rec_imgs in slot 3 to RecyclerView.
    // If a slot's view does not match its cast, construction fails with a ClassCastException.
    super(bindingComponent, root, 0
        , (Button) bindings[1]
        , (ImageView) bindings[17]
        , (Button) bindings[4]
        , (LinearLayout) bindings[7]
        , (LinearLayout) bindings[12]
        , (ImageView) bindings[11]
        , (GifImageView) bindings[10]
        , (TextView) bindings[15]
        , (GradientProgress) bindings[9]
        , (PicSpeedRecycle) bindings[19]
        , (RecyclerView) bindings[3]
        , (Button) bindings[5]
        , (RelativeLayout) bindings[0]
        , (RelativeLayout) bindings[18]
        , (RelativeLayout) bindings[16]
        , (RelativeLayout) bindings[8]
        , (RelativeLayout) bindings[20]
        , (TextView) bindings[6]
        , (TextView) bindings[13]
        , (TextView) bindings[14]
        , (TextView) bindings[2]
        );
    // rlAll is slot 0, the root. Clearing its tag removes the layout's mapping tag, and setRootTag
    // then attaches this binding so it can be found from the root view.
    this.rlAll.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
