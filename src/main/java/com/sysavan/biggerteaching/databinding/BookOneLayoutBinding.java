/*
 * Typed binding for book_one_layout that exposes a back Button, a SwipeRecyclerView, a
 * SwipeRefreshLayout and a title TextView, plus a bindable BookOneModel variable. Callers store
 * the model through setViewmodel, which the concrete binding implements, and read it back with
 * getViewmodel. Inflate and bind overloads without a component use DataBindingUtil's default one
 * and resolve through R.layout.book_one_layout.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.viewmodel.book.BookOneModel;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public abstract class BookOneLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView title;

  /**
   * Holds the current model and stays null until setViewmodel stores one.
   */
  @Bindable
  protected BookOneModel mViewmodel;

  protected BookOneLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back, SwipeRecyclerView recyclerView, SwipeRefreshLayout swipeRefresh,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.title = title;
  }

  /**
   * Passing null is accepted and replaces any stored model with null.
   */
  public abstract void setViewmodel(@Nullable BookOneModel viewmodel);

  @Nullable
  public BookOneModel getViewmodel() {
    // Returns null if no model has been set.
    return mViewmodel;
  }

  @NonNull
  public static BookOneLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BookOneLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BookOneLayoutBinding>inflateInternal(inflater, R.layout.book_one_layout, root, attachToRoot, component);
  }

  @NonNull
  public static BookOneLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BookOneLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the caller must attach the returned root view.
    return ViewDataBinding.<BookOneLayoutBinding>inflateInternal(inflater, R.layout.book_one_layout, null, false, component);
  }

  public static BookOneLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BookOneLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from book_one_layout, found by that layout id.
    return (BookOneLayoutBinding)bind(component, view, R.layout.book_one_layout);
  }
}
