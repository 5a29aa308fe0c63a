/*
 * Exposes the layout's back button, the rlRu RelativeLayout, the tSchool and tTeacher TextViews,
 * and a ViewPager2 as public final fields. The constructor stores each view once, after passing
 * the observed-field count to ViewDataBinding.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Holds the views of R.layout.rank_layout that the screens use.
 */
public abstract class RankLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final RelativeLayout rlRu;

  @NonNull
  public final TextView tSchool;

  @NonNull
  public final TextView tTeacher;

  @NonNull
  public final ViewPager2 vp;

  protected RankLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back,
      RelativeLayout rlRu,
      TextView tSchool,
      TextView tTeacher,
      ViewPager2 vp) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.rlRu = rlRu;
    this.tSchool = tSchool;
    this.tTeacher = tTeacher;
    this.vp = vp;
  }
}
