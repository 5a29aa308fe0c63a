/*
 * Abstract binding that exposes seven views of the book page as final fields: the back button, the
 * title, the book image, name and description, the SwipeRefreshLayout and the SwipeRecyclerView.
 * BookTwoLayoutBindingImpl finds these views and passes them to the constructor, which only stores
 * them. The parameters come in alphabetical order of their names, not in layout order.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * Holds the views of R.layout.book_two_layout that the screens use.
 */
public abstract class BookTwoLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button back;

  @NonNull
  public final TextView bookDis;

  @NonNull
  public final ImageView bookImg;

  @NonNull
  public final TextView bookName;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView title;

  protected BookTwoLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button back,
      TextView bookDis,
      ImageView bookImg,
      TextView bookName,
      SwipeRecyclerView recyclerView,
      SwipeRefreshLayout swipeRefresh,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.bookDis = bookDis;
    this.bookImg = bookImg;
    this.bookName = bookName;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.title = title;
  }
}
