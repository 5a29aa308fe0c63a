/*
 * Exposes the layout's root container rlSdk as a final field, set once in the protected
 * constructor that ToSdkLayoutBindingImpl calls with slot 0 of its binding array.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.to_sdk_layout that the screens use.
 */
public abstract class ToSdkLayoutBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout rlSdk;

  protected ToSdkLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rlSdk) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rlSdk = rlSdk;
  }
}
