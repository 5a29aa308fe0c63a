/*
 * Builds the examination paper binding from an inflated view tree. mapBindings collects the root
 * and five id-mapped views into six slots, the private constructor casts them into the base
 * fields, and the root gets this binding as its tag. There are no variables or observable fields,
 * so a rebind only resets the dirty mask that invalidateAll sets.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.sysavan.biggerteaching.R;

public class ExaminationPaperLayoutBindingImpl extends ExaminationPaperLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Each id gets a slot index. For example, back lands in slot 1 and is cast to Button, and vp
    // lands in slot 2 and is cast to ViewPager2.
    sViewsWithIds.put(R.id.back, 1);
    sViewsWithIds.put(R.id.vp, 2);
    sViewsWithIds.put(R.id.llBootomBtn, 3);
    sViewsWithIds.put(R.id.up, 4);
    sViewsWithIds.put(R.id.down, 5);
  }

  private long mDirtyFlags = -1L;
  public ExaminationPaperLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private ExaminationPaperLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (Button) bindings[1]
        , (ImageView) bindings[5]
        , (LinearLayout) bindings[3]
        , (RelativeLayout) bindings[0]
        , (ImageView) bindings[4]
        , (ViewPager2) bindings[2]
        );
    // rlAll is slot 0, the root. Clearing its tag removes the mapping tag the layout placed there,
    // and setRootTag then stores this binding on the root so it can be looked up from the view.
    // invalidateAll then schedules the first pass.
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
