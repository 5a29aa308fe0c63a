/*
 * Exposes the home layout's views as public final fields: the binding of an included background
 * layout, ImageViews and TextViews, several RelativeLayout rows, a CircleImageView, and a
 * SwipeRecyclerView inside a SwipeRefreshLayout. It also holds two bindable variables, a
 * HomeFragment.HomeClick and a HomeViewModel. Subclasses set these through the abstract setters,
 * and the getters read the stored fields back unchanged.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sysavan.biggerteaching.ui.fragment.HomeFragment;
import com.sysavan.biggerteaching.viewmodel.home.HomeViewModel;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Holds the views of R.layout.home_layout and its click and viewModel variables.
 */
public abstract class HomeLayoutBinding extends ViewDataBinding {
  /**
   * This is a nested binding for an included layout rather than a View, so the included layout's
   * views are reached through it.
   */
  @NonNull
  public final BackgroundLayoutBinding background;

  @NonNull
  public final ImageView goldFf;

  @NonNull
  public final ImageView imgDt;

  @NonNull
  public final ImageView lqph;

  @NonNull
  public final TextView nc;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final RelativeLayout rlDt;

  @NonNull
  public final RelativeLayout rlGoldFf;

  @NonNull
  public final RelativeLayout rlHomeworkRank;

  @NonNull
  public final RelativeLayout rlInfo;

  @NonNull
  public final RelativeLayout rlRank;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ImageView sz;

  @NonNull
  public final CircleImageView tx;

  @NonNull
  public final ImageView zyph;

  @Bindable
  protected HomeFragment.HomeClick mClick;

  @Bindable
  protected HomeViewModel mViewModel;

  /**
   * Stores the fifteen arguments exactly as passed, in declared order, after ViewDataBinding
   * records the observed-field count.
   */
  protected HomeLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BackgroundLayoutBinding background, ImageView goldFf, ImageView imgDt, ImageView lqph,
      TextView nc, SwipeRecyclerView recyclerView, RelativeLayout rlDt, RelativeLayout rlGoldFf,
      RelativeLayout rlHomeworkRank, RelativeLayout rlInfo, RelativeLayout rlRank,
      SwipeRefreshLayout swipeRefresh, ImageView sz, CircleImageView tx, ImageView zyph) {
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.goldFf = goldFf;
    this.imgDt = imgDt;
    this.lqph = lqph;
    this.nc = nc;
    this.recyclerView = recyclerView;
    this.rlDt = rlDt;
    this.rlGoldFf = rlGoldFf;
    this.rlHomeworkRank = rlHomeworkRank;
    this.rlInfo = rlInfo;
    this.rlRank = rlRank;
    this.swipeRefresh = swipeRefresh;
    this.sz = sz;
    this.tx = tx;
    this.zyph = zyph;
  }

  /**
   * Implemented by the concrete binding. getClick only reads mClick, so it reflects a new value
   * only if that implementation stores it there.
   */
  public abstract void setClick(@Nullable HomeFragment.HomeClick click);

  @Nullable
  public HomeFragment.HomeClick getClick() {
    return mClick;
  }

  /**
   * Also implemented by the concrete binding. getViewModel only returns mViewModel.
   */
  public abstract void setViewModel(@Nullable HomeViewModel viewModel);

  @Nullable
  public HomeViewModel getViewModel() {
    return mViewModel;
  }
}
