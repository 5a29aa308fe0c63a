/*
 * Binds the exam select layout's views, which use no data expressions. Construction walks the
 * inflated tree once into a six-slot array, passes the typed views to the base class and registers
 * the binding on the root view. The only state is a dirty mask: invalidateAll sets it and
 * executeBindings clears it, so hasPendingBindings is true only between the two calls.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

import pl.droidsonroids.gif.GifImageView;

public class ExamSelectLayoutBindingImpl extends ExamSelectLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Slot numbers index the array that mapBindings fills. Slot 0 is the root, so these ids take
    // slots 1 to 5.
    sViewsWithIds.put(R.id.imgBg, 1);
    sViewsWithIds.put(R.id.title, 2);
    sViewsWithIds.put(R.id.palyAudio, 3);
    sViewsWithIds.put(R.id.platAudioGif, 4);
    sViewsWithIds.put(R.id.exImg, 5);
  }

  /**
   * Starts at -1 so every bit reads dirty until the constructor's invalidateAll narrows it to 0x1.
   * Any nonzero value means a rebind is pending.
   */
  private long mDirtyFlags = -1L;
  public ExamSelectLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private ExamSelectLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the base constructor's order, not slot order. For example, exImg from slot
    // 5 comes first, and slot 0, the root RelativeLayout, becomes rlParent.
    super(bindingComponent, root, 0
        , (ImageView) bindings[5]
        , (ImageView) bindings[1]
        , (ImageView) bindings[3]
        , (GifImageView) bindings[4]
        , (RelativeLayout) bindings[0]
        , (TextView) bindings[2]
        );
    this.rlParent.setTag(null);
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
