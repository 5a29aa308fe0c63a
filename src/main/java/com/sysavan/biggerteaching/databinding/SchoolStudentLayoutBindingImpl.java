/*
 * Binds the layout's week and month views. mapBindings fills nine slots, the root and eight
 * id-mapped views. The constructor casts these into the base fields, keeps the root in a private
 * field and tags it with this binding. With no variables or observed fields, invalidateAll and
 * executeBindings only set and clear the dirty mask that hasPendingBindings reads.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

public class SchoolStudentLayoutBindingImpl extends SchoolStudentLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.llTWeekList, 1);
    sViewsWithIds.put(R.id.tvTWeekTag, 2);
    sViewsWithIds.put(R.id.tvWeekDataDuring, 3);
    sViewsWithIds.put(R.id.imgW, 4);
    sViewsWithIds.put(R.id.llTMonthList, 5);
    sViewsWithIds.put(R.id.tvTMonthTag, 6);
    sViewsWithIds.put(R.id.tvTMonthDataDuring, 7);
    // Week views take slots 1 to 4 and month views slots 5 to 8. Slot 0 is the root, so
    // mapBindings is sized 9.
    sViewsWithIds.put(R.id.imgM, 8);
  }
  @NonNull
  private final RelativeLayout mboundView0;

  private long mDirtyFlags = -1L;
  public SchoolStudentLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private SchoolStudentLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The base constructor takes its fields alphabetically, so slots are passed out of order: imgM
    // from slot 8 comes first, then imgW from slot 4, then llTMonthList from slot 5.
    super(bindingComponent, root, 0
        , (ImageView) bindings[8]
        , (ImageView) bindings[4]
        , (LinearLayout) bindings[5]
        , (LinearLayout) bindings[1]
        , (TextView) bindings[7]
        , (TextView) bindings[6]
        , (TextView) bindings[2]
        , (TextView) bindings[3]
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
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * No variables are declared, so the id and value are ignored and true is returned.
   */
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
