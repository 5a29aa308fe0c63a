/*
 * Concrete binding for book_one_layout that includes background_layout as a child binding. The
 * constructor maps six slots: the root, the included BackgroundLayoutBinding and four views with
 * ids. invalidateAll, hasPendingBindings, setLifecycleOwner and executeBindings each handle this
 * binding's own state and then forward to the child.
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

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.viewmodel.book.BookOneModel;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public class BookOneLayoutBindingImpl extends BookOneLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Six slots in all: under the root in slot 0, the view tagged background_layout becomes a
    // BackgroundLayoutBinding stored in slot 1.
    sIncludes = new ViewDataBinding.IncludedLayouts(6);
    sIncludes.setIncludes(0, 
            new String[] {"background_layout"},
            new int[] {1},
            new int[] {R.layout.background_layout});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.back, 2);
    sViewsWithIds.put(R.id.title, 3);
    sViewsWithIds.put(R.id.swipeRefresh, 4);
    sViewsWithIds.put(R.id.recycler_view, 5);
  }
  @NonNull
  private final BackgroundLayoutBinding mboundView0;
  @NonNull
  private final RelativeLayout mboundView01;

  private long mDirtyFlags = -1L;
  public BookOneLayoutBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private BookOneLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (Button) bindings[2]
        , (SwipeRecyclerView) bindings[5]
        , (SwipeRefreshLayout) bindings[4]
        , (TextView) bindings[3]
        );
    // Slot 1 holds the included child binding. setContainedBinding makes this binding its
    // container, so the child's rebind requests go through the parent.
    this.mboundView0 = (BackgroundLayoutBinding) bindings[1];
    setContainedBinding(this.mboundView0);
    this.mboundView01 = (RelativeLayout) bindings[0];
    this.mboundView01.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 marks this binding dirty, and the child is invalidated too so both rebind in the
      // same pass.
      mDirtyFlags = 2;
    }
    mboundView0.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // A child with pending bindings counts as pending for the whole layout.
    if (mboundView0.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 3 is the id of the viewmodel variable
    if (3 == variableId) {
      // The cast expects a BookOneModel or null; any other type throws ClassCastException.
      setViewmodel((BookOneModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewmodel(@Nullable BookOneModel Viewmodel) {
    // Only stores the reference: no dirty bit is set, no rebind is requested, and executeBindings
    // does not read the model.
    this.mViewmodel = Viewmodel;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    mboundView0.setLifecycleOwner(lifecycleOwner);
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
    // This binding's flags are cleared first, then the included binding runs its own pending
    // bindings.
    executeBindingsOn(mboundView0);
  }
}
