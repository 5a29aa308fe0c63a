/*
 * Exposes the ImageView img as a final field, set once in the protected constructor from slot 1 of
 * WelcomeLayoutBindingImpl's binding array.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.welcome_layout that the screens use.
 */
public abstract class WelcomeLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView img;

  protected WelcomeLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView img) {
    super(_bindingComponent, _root, _localFieldCount);
    this.img = img;
  }
}
