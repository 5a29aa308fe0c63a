/*
 * Typed binding for book_resource_layout that exposes a back Button, a SwipeRecyclerView, a
 * SwipeRefreshLayout, a title TextView and the included BookResourcesBackgroundLayoutBinding as
 * background. It declares no variables. The inflate and bind overloads supply DataBindingUtil's
 * default component when none is given and resolve through R.layout.book_resource_layout.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sysavan.biggerteaching.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public abstract class BookResourceLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  /**
   * This is a whole child binding rather than a view; the concrete class treats it as local field
   * 0 and forwards invalidation and lifecycle calls to it.
   */
  @NonNull
  public final BookResourcesBackgroundLayoutBinding background;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView title;

  /**
   * Argument order must match the concrete constructor's casts, where background comes from
   * bindings slot 1.
   */
  protected BookResourceLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back, BookResourcesBackgroundLayoutBinding background, SwipeRecyclerView recyclerView,
      SwipeRefreshLayout swipeRefresh, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.background = background;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.title = title;
  }

  @NonNull
  public static BookResourceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component; attachToRoot decides whether the root is added to the given
    // parent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BookResourceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BookResourceLayoutBinding>inflateInternal(inflater, R.layout.book_resource_layout, root, attachToRoot, component);
  }

  @NonNull
  public static BookResourceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BookResourceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and left unattached, so the caller places the returned root.
    return ViewDataBinding.<BookResourceLayoutBinding>inflateInternal(inflater, R.layout.book_resource_layout, null, false, component);
  }

  public static BookResourceLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BookResourceLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // Works on a view already inflated from book_resource_layout, found by that layout id.
    return (BookResourceLayoutBinding)bind(component, view, R.layout.book_resource_layout);
  }
}
