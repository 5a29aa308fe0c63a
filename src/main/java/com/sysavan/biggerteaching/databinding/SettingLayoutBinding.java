/*
 * Declares the settings layout's back button, two version texts and three row containers as final,
 * non-null fields, each filled once in the protected constructor that SettingLayoutBindingImpl
 * calls.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.setting_layout that the screens use.
 */
public abstract class SettingLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final TextView newVersion;

  @NonNull
  public final RelativeLayout rlExit;

  @NonNull
  public final RelativeLayout rlShuoming;

  @NonNull
  public final RelativeLayout rlVersion;

  @NonNull
  public final TextView version;

  /**
   * Views are taken in alphabetical order of field name, not layout order, so each must be passed
   * in its position. _localFieldCount is 0 from SettingLayoutBindingImpl because no observable
   * fields are bound.
   */
  protected SettingLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back,
      TextView newVersion,
      RelativeLayout rlExit,
      RelativeLayout rlShuoming,
      RelativeLayout rlVersion,
      TextView version) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.newVersion = newVersion;
    this.rlExit = rlExit;
    this.rlShuoming = rlShuoming;
    this.rlVersion = rlVersion;
    this.version = version;
  }
}
