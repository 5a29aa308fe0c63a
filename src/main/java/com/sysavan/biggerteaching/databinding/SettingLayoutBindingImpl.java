/*
 * Builds the settings binding from an inflated root. mapBindings walks the view tree and puts each
 * view whose id is in sViewsWithIds into the matching slot of a seven-slot array, with slot 0
 * holding the root. The constructor then hands those slots to SettingLayoutBinding. The layout
 * binds no expressions, so the dirty flag is the only state: invalidateAll sets it and schedules a
 * rebind, executeBindings just clears it, and hasPendingBindings is true in between.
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

import com.sysavan.biggerteaching.R;

public class SettingLayoutBindingImpl extends SettingLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.back, 1);
    sViewsWithIds.put(R.id.rlVersion, 2);
    sViewsWithIds.put(R.id.version, 3);
    sViewsWithIds.put(R.id.newVersion, 4);
    sViewsWithIds.put(R.id.rlShuoming, 5);
    sViewsWithIds.put(R.id.rlExit, 6);
  }
  @NonNull
  private final RelativeLayout mboundView0;

  private long mDirtyFlags = -1L;
  public SettingLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 7 is the root slot plus the six mapped ids, so slots 0 to 6 exist.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private SettingLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the superclass's parameter order, not slot order: slot 4 (newVersion) comes
    // second and slot 3 (version) comes last.
    super(bindingComponent, root, 0
        , (Button) bindings[1]
        , (TextView) bindings[4]
        , (RelativeLayout) bindings[6]
        , (RelativeLayout) bindings[5]
        , (RelativeLayout) bindings[2]
        , (TextView) bindings[3]
        );
    this.mboundView0 = (RelativeLayout) bindings[0];
    // Clears the data-binding tag that the layout put on the root container; setRootTag then
    // stores this binding on the root.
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
