/*
 * Abstract binding for the error layout that exposes one TextView, errorContent.
 * ErrorLayoutBindingImpl finds that view, and the constructor only stores it.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.error_layout that the screens use.
 */
public abstract class ErrorLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView errorContent;

  protected ErrorLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView errorContent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.errorContent = errorContent;
  }
}
