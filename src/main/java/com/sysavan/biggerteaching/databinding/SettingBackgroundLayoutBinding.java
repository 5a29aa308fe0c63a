package com.sysavan.biggerteaching.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.setting_background_layout that the screens use.
 */
public abstract class SettingBackgroundLayoutBinding extends ViewDataBinding {
  protected SettingBackgroundLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
