/*
 * Exposes the layout's back button, an EditText with a delete ImageView, and a SwipeRecyclerView
 * with its SwipeRefreshLayout as public final fields. The constructor stores each view once and
 * hands the observed-field count to ViewDataBinding. Supplying the views and running binding
 * passes is left to a subclass.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * Holds the views of R.layout.gold_rank_layout that the screens use.
 */
public abstract class GoldRankLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final ImageView delete;

  @NonNull
  public final EditText edit;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  protected GoldRankLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back,
      ImageView delete,
      EditText edit,
      SwipeRecyclerView recyclerView,
      SwipeRefreshLayout swipeRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.delete = delete;
    this.edit = edit;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }
}
