/*
 * Concrete binding for background_layout. A static table maps each view id to a slot in the array
 * that mapBindings builds. The constructor casts those slots into the base class fields, keeps the
 * root, which has no id, and marks everything dirty. With no variables or observed fields, a
 * rebind only clears the dirty flag.
 */
package com.sysavan.biggerteaching.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

public class BackgroundLayoutBindingImpl extends BackgroundLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot 0 is reserved for the root, so the ids take slots 1 to 13 and mapBindings is sized 14.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.imag_background, 1);
    sViewsWithIds.put(R.id.xq, 2);
    sViewsWithIds.put(R.id.lx, 3);
    sViewsWithIds.put(R.id.fzg, 4);
    sViewsWithIds.put(R.id.fs, 5);
    sViewsWithIds.put(R.id.yyh, 6);
    sViewsWithIds.put(R.id.wxp, 7);
    sViewsWithIds.put(R.id.note_2, 8);
    sViewsWithIds.put(R.id.note_3, 9);
    sViewsWithIds.put(R.id.xm, 10);
    sViewsWithIds.put(R.id.dlx, 11);
    sViewsWithIds.put(R.id.ss_dp, 12);
    sViewsWithIds.put(R.id.re_img, 13);
  }
  @NonNull
  private final RelativeLayout mboundView0;

  /**
   * -1 marks every bit dirty until invalidateAll resets the flag to 1.
   */
  private long mDirtyFlags = -1L;

  public BackgroundLayoutBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
  }
  private BackgroundLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the base constructor's order, not slot order: dlx comes from slot 11, fs
    // from slot 5 and fzg from slot 4, as set in the id table above.
    super(bindingComponent, root, 0
        , (RelativeLayout) bindings[11]
        , (ImageView) bindings[5]
        , (ImageView) bindings[4]
        , (ImageView) bindings[1]
        , (ImageView) bindings[3]
        , (ImageView) bindings[8]
        , (ImageView) bindings[9]
        , (ImageView) bindings[13]
        , (ImageView) bindings[12]
        , (ImageView) bindings[7]
        , (ImageView) bindings[10]
        , (ImageView) bindings[2]
        , (ImageView) bindings[6]
        );
    // Slot 0 is the root RelativeLayout, which has no id and therefore no public field. Its
    // binding tag is cleared, and the root is tagged with this binding.
    RelativeLayout _oldVal = (RelativeLayout) bindings[0];
    this.mboundView0 = _oldVal;
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 1;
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
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
