/*
 * Exposes week and month blocks as public final fields: llTWeekList, tvTWeekTag, tvWeekDataDuring
 * and imgW for the week, and llTMonthList, tvTMonthTag, tvTMonthDataDuring and imgM for the month.
 * The constructor stores the eight views as passed, after handing the observed-field count to
 * ViewDataBinding.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of R.layout.school_student_layout that the screens use.
 */
public abstract class SchoolStudentLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imgM;

  @NonNull
  public final ImageView imgW;

  @NonNull
  public final LinearLayout llTMonthList;

  @NonNull
  public final LinearLayout llTWeekList;

  @NonNull
  public final TextView tvTMonthDataDuring;

  @NonNull
  public final TextView tvTMonthTag;

  @NonNull
  public final TextView tvTWeekTag;

  @NonNull
  public final TextView tvWeekDataDuring;

  /**
   * Parameters arrive in alphabetical field order, and the subclass must pass its views in that
   * same order.
   */
  protected SchoolStudentLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imgM,
      ImageView imgW,
      LinearLayout llTMonthList,
      LinearLayout llTWeekList,
      TextView tvTMonthDataDuring,
      TextView tvTMonthTag,
      TextView tvTWeekTag,
      TextView tvWeekDataDuring) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgM = imgM;
    this.imgW = imgW;
    this.llTMonthList = llTMonthList;
    this.llTWeekList = llTWeekList;
    this.tvTMonthDataDuring = tvTMonthDataDuring;
    this.tvTMonthTag = tvTMonthTag;
    this.tvTWeekTag = tvTWeekTag;
    this.tvWeekDataDuring = tvWeekDataDuring;
  }
}
