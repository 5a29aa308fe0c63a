/*
 * Exposes the back button, the up and down ImageViews, the llBootomBtn row, the root
 * RelativeLayout and a ViewPager2 as public final fields. Each is set once by the constructor and
 * never reassigned. A subclass supplies the views and runs the binding passes.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Holds the views of R.layout.examination_paper_layout that the screens use.
 */
public abstract class ExaminationPaperLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final ImageView down;

  @NonNull
  public final LinearLayout llBootomBtn;

  @NonNull
  public final RelativeLayout rlAll;

  @NonNull
  public final ImageView up;

  @NonNull
  public final ViewPager2 vp;

  /**
   * _localFieldCount goes to ViewDataBinding as the number of observable fields to track. The
   * views are then stored exactly as passed.
   */
  protected ExaminationPaperLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back,
      ImageView down,
      LinearLayout llBootomBtn,
      RelativeLayout rlAll,
      ImageView up,
      ViewPager2 vp) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.down = down;
    this.llBootomBtn = llBootomBtn;
    this.rlAll = rlAll;
    this.up = up;
    this.vp = vp;
  }
}
