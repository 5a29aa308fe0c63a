/*
 * Binds a small layout made of a root RelativeLayout and three mapped views. mapBindings fills
 * four slots; slots 1 to 3 go to the base fields and slot 0 stays in a private field. With no
 * variables, the rebind cycle only toggles the dirty mask between 0x1 and 0.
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

public class GdxPlayLayoutBindingImpl extends GdxPlayLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.sg, 1);
    sViewsWithIds.put(R.id.names, 2);
    sViewsWithIds.put(R.id.jbNum, 3);
  }
  @NonNull
  private final RelativeLayout mboundView0;

  /**
   * -1 marks all bits dirty before the constructor runs invalidateAll, which sets 0x1.
   * executeBindings resets it to 0, and hasPendingBindings then returns false until the next
   * invalidateAll.
   */
  private long mDirtyFlags = -1L;
  public GdxPlayLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private GdxPlayLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The base parameters run jbNum, names, sg, while the table gives sg slot 1, names slot 2 and
    // jbNum slot 3. The slots are therefore passed in reverse: 3, 2, 1.
    super(bindingComponent, root, 0
        , (TextView) bindings[3]
        , (TextView) bindings[2]
        , (ImageView) bindings[1]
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
