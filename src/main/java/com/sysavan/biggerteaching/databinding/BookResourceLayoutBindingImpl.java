/*
 * Concrete binding for book_resource_layout whose only child binding is the included background.
 * Unlike the other bindings here, it passes a local field count of 1, and onFieldChange treats
 * field 0 as the background. A change reported by the background sets bit 0x1, while invalidateAll
 * sets bit 0x2. A rebind clears both bits and then runs the background's own bindings.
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
import androidx.lifecycle.LifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sysavan.biggerteaching.BR;
import com.sysavan.biggerteaching.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public class BookResourceLayoutBindingImpl extends BookResourceLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot 0 is the root; the view tagged book_resources_background_layout becomes the child
    // binding in slot 1, and the four views with ids take slots 2 to 5.
    sIncludes = new ViewDataBinding.IncludedLayouts(6);
    sIncludes.setIncludes(0, 
            new String[] {"book_resources_background_layout"},
            new int[] {1},
            new int[] {R.layout.book_resources_background_layout});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.back, 2);
    sViewsWithIds.put(R.id.title, 3);
    sViewsWithIds.put(R.id.swipeRefresh, 4);
    sViewsWithIds.put(R.id.recycler_view, 5);
  }
  @NonNull
  private final RelativeLayout mboundView0;

  private long mDirtyFlags = -1L;
  public BookResourceLayoutBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private BookResourceLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 1 is the local field count, which gives onFieldChange a slot 0 for the background
    // binding.
    super(bindingComponent, root, 1
        , (Button) bindings[2]
        , (BookResourcesBackgroundLayoutBinding) bindings[1]
        , (SwipeRecyclerView) bindings[5]
        , (SwipeRefreshLayout) bindings[4]
        , (TextView) bindings[3]
        );
    // Links the included binding to this one, so its rebind requests go through this binding.
    setContainedBinding(this.background);
    this.mboundView0 = (RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 is this binding's own full-invalidation bit; bit 0x1 is reserved for background
      // changes.
      mDirtyFlags = 2;
    }
    background.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    if (background.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
      // This binding has no variables, so nothing is stored for any id.
      return variableSet;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    background.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        // Field slot 0 is the background binding; any other slot reports no change.
        return onChangeBackground((com.sysavan.biggerteaching.databinding.BookResourcesBackgroundLayoutBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeBackground(com.sysavan.biggerteaching.databinding.BookResourcesBackgroundLayoutBinding BackgroundLayout, int fieldId) {
    // Only a change to all of the background's properties marks this binding dirty, for example
    // 0x2 | 0x1 = 0x3. Returning true lets the base class request a rebind.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
    // Flags are cleared before the child runs, so a change reported during that run sets a fresh
    // bit.
    executeBindingsOn(background);
  }
}
