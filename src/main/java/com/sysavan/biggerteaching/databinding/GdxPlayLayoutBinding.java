/*
 * Exposes the layout's jbNum and names TextViews and the sg ImageView as public final fields. The
 * constructor sets each once, after passing the observed-field count to ViewDataBinding.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.gdx_play_layout that the screens use.
 */
public abstract class GdxPlayLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView jbNum;

  @NonNull
  public final TextView names;

  @NonNull
  public final ImageView sg;

  protected GdxPlayLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView jbNum,
      TextView names,
      ImageView sg) {
    super(_bindingComponent, _root, _localFieldCount);
    this.jbNum = jbNum;
    this.names = names;
    this.sg = sg;
  }
}
