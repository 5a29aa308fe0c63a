/*
 * Builds the video binding. mapBindings puts the root in slot 0 and the views with ids player and
 * rlLoading in slots 1 and 2, and the constructor casts them, slot 1 to BigTeacherVideoPlayer,
 * before passing them up. With no bound expressions, mDirtyFlags is the only state: invalidateAll
 * raises it with a rebind request and executeBindings drops it to 0.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

import com.example.videomodule.video.BigTeacherVideoPlayer;

public class VideoPlayerLayoutBindingImpl extends VideoPlayerLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.player, 1);
    sViewsWithIds.put(R.id.rlLoading, 2);
  }

  private long mDirtyFlags = -1L;
  public VideoPlayerLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 3 is the root slot plus the two mapped ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private VideoPlayerLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (BigTeacherVideoPlayer) bindings[1]
        , (RelativeLayout) bindings[0]
        , (RelativeLayout) bindings[2]
        );
    // rlAll is the root, so its tag is cleared through the field; setRootTag then records this
    // binding on the root view.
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
