/*
 * Turns an inflated layout into a RankLayoutBinding. mapBindings collects six slots, the root and
 * five id-mapped views. The constructor casts them in the base order, keeps the root in a private
 * field and tags it with this binding. There are no variables or observable fields, so the rebind
 * cycle only sets and clears the dirty mask.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.sysavan.biggerteaching.R;

public class RankLayoutBindingImpl extends RankLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.back, 1);
    sViewsWithIds.put(R.id.tSchool, 2);
    sViewsWithIds.put(R.id.tTeacher, 3);
    // rlRu takes slot 4. The root itself is slot 0 and is held in mboundView0.
    sViewsWithIds.put(R.id.rlRu, 4);
    sViewsWithIds.put(R.id.vp, 5);
  }
  @NonNull
  private final RelativeLayout mboundView0;

  private long mDirtyFlags = -1L;
  public RankLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private RankLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (Button) bindings[1]
        , (RelativeLayout) bindings[4]
        , (TextView) bindings[2]
        , (TextView) bindings[3]
        , (ViewPager2) bindings[5]
        );
    this.mboundView0 = (RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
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
      // This stays true from construction until executeBindings runs, because invalidateAll leaves
      // 0x1 and only executeBindings sets the mask to 0.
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

  /**
   * No observable fields are registered (the constructor passes a count of 0), so a field change
   * is never reported.
   */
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
