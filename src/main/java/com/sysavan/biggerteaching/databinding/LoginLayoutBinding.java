/*
 * Declares the view references and bindable variables of the login layout, plus static factories
 * that inflate that layout or bind an existing view to it. Subclasses supply setViewmodel and
 * setClick, which store into mViewmodel and mClick so the getters return them. Each overload
 * without a component argument uses DataBindingUtil's default component and ends in the
 * ViewDataBinding inflate or bind call for R.layout.login_layout.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.ac.LoginActivity;
import com.sysavan.biggerteaching.viewmodel.login.LoginViewModel;

public abstract class LoginLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView clearPassword;

  @NonNull
  public final ImageView clearUsername;

  @NonNull
  public final Button login;

  @NonNull
  public final BackgroundLayoutBinding loginBackground;

  @NonNull
  public final RelativeLayout rlPassword;

  @NonNull
  public final RelativeLayout rlUsername;

  /**
   * Read by getViewmodel and written by the subclass setter, which also marks the change for
   * rebinding.
   */
  @Bindable
  protected LoginViewModel mViewmodel;

  @Bindable
  protected LoginActivity.ProxyClick mClick;

  /**
   * The local field count goes straight to ViewDataBinding; the view fields are final and assigned
   * only here.
   */
  protected LoginLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView clearPassword, ImageView clearUsername, Button login,
      BackgroundLayoutBinding loginBackground, RelativeLayout rlPassword,
      RelativeLayout rlUsername) {
    super(_bindingComponent, _root, _localFieldCount);
    this.clearPassword = clearPassword;
    this.clearUsername = clearUsername;
    this.login = login;
    this.loginBackground = loginBackground;
    this.rlPassword = rlPassword;
    this.rlUsername = rlUsername;
  }

  public abstract void setViewmodel(@Nullable LoginViewModel viewmodel);

  @Nullable
  public LoginViewModel getViewmodel() {
    return mViewmodel;
  }

  public abstract void setClick(@Nullable LoginActivity.ProxyClick click);

  @Nullable
  public LoginActivity.ProxyClick getClick() {
    return mClick;
  }

  @NonNull
  public static LoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static LoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the inflated view is not
    // added to it.
    return ViewDataBinding.<LoginLayoutBinding>inflateInternal(inflater, R.layout.login_layout, root, attachToRoot, component);
  }

  @NonNull
  public static LoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static LoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned root view is detached and has no parent layout
    // parameters.
    return ViewDataBinding.<LoginLayoutBinding>inflateInternal(inflater, R.layout.login_layout, null, false, component);
  }

  @NonNull
  public static LoginLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static LoginLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from login_layout; the layout id selects which
    // binding is created.
    return (LoginLayoutBinding)bind(component, view, R.layout.login_layout);
  }
}
