/*
 * Exposes the layout's back, coinRanking and ff buttons, an EditText with a delete ImageView, the
 * num TextView, and a SwipeRecyclerView with its SwipeRefreshLayout as public final fields. Each
 * is set once by the constructor from views that a subclass resolves from the inflated tree.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * Holds the views of R.layout.ff_glod_layout that the screens use.
 */
public abstract class FfGlodLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final Button coinRanking;

  @NonNull
  public final ImageView delete;

  @NonNull
  public final EditText edit;

  @NonNull
  public final Button ff;

  @NonNull
  public final TextView num;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * _localFieldCount goes to ViewDataBinding as the number of observable fields to track. The
   * eight views are stored exactly as passed, in declared order.
   */
  protected FfGlodLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back,
      Button coinRanking,
      ImageView delete,
      EditText edit,
      Button ff,
      TextView num,
      SwipeRecyclerView recyclerView,
      SwipeRefreshLayout swipeRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.coinRanking = coinRanking;
    this.delete = delete;
    this.edit = edit;
    this.ff = ff;
    this.num = num;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }
}
