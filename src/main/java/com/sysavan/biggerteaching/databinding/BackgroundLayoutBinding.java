/*
 * Typed binding for the background_layout layout that holds one RelativeLayout, dlx, and twelve
 * ImageViews as final public fields. It declares no variables. The inflate and bind overloads all
 * resolve through inflateInternal or bind, keyed by R.layout.background_layout, with
 * DataBindingUtil's default component filled in when none is given. BookOneLayoutBindingImpl holds
 * this binding as a contained child.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

public abstract class BackgroundLayoutBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout dlx;

  @NonNull
  public final ImageView fs;

  @NonNull
  public final ImageView fzg;

  @NonNull
  public final ImageView imagBackground;

  @NonNull
  public final ImageView lx;

  @NonNull
  public final ImageView note2;

  @NonNull
  public final ImageView note3;

  @NonNull
  public final ImageView reImg;

  @NonNull
  public final ImageView ssDp;

  @NonNull
  public final ImageView wxp;

  @NonNull
  public final ImageView xm;

  @NonNull
  public final ImageView xq;

  @NonNull
  public final ImageView yyh;

  /**
   * Parameter order is fixed: the concrete subclass passes views from its bindings array in
   * exactly this sequence, so adding or reordering a view means changing both places together.
   */
  protected BackgroundLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout dlx, ImageView fs, ImageView fzg,
      ImageView imagBackground, ImageView lx, ImageView note2, ImageView note3,
      ImageView reImg, ImageView ssDp, ImageView wxp, ImageView xm,
      ImageView xq, ImageView yyh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dlx = dlx;
    this.fs = fs;
    this.fzg = fzg;
    this.imagBackground = imagBackground;
    this.lx = lx;
    this.note2 = note2;
    this.note3 = note3;
    this.reImg = reImg;
    this.ssDp = ssDp;
    this.wxp = wxp;
    this.xm = xm;
    this.xq = xq;
    this.yyh = yyh;
  }

  @NonNull
  public static BackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component; when attachToRoot is true and a parent is given, the
    // inflated root is added to that parent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BackgroundLayoutBinding>inflateInternal(inflater, R.layout.background_layout, root, attachToRoot, component);
  }

  @NonNull
  public static BackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller is responsible for placing the
    // returned view.
    return ViewDataBinding.<BackgroundLayoutBinding>inflateInternal(inflater, R.layout.background_layout, null, false, component);
  }

  public static BackgroundLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BackgroundLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // Attaches a binding to a view already inflated from background_layout, looked up by that
    // layout id.
    return (BackgroundLayoutBinding)bind(component, view, R.layout.background_layout);
  }
}
