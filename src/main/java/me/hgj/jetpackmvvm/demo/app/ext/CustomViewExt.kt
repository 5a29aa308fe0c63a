package me.hgj.jetpackmvvm.demo.app.ext

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState
import me.hgj.jetpackmvvm.demo.app.weight.loadCallBack.EmptyCallback
import me.hgj.jetpackmvvm.demo.app.weight.loadCallBack.ErrorCallback
import me.hgj.jetpackmvvm.demo.app.weight.loadCallBack.LoadingCallback
import me.hgj.jetpackmvvm.demo.app.weight.recyclerview.DefineLoadMoreView

/**
 * 注册状态页: puts [view] under LoadSir, showing its content; a tap on the error or empty page runs [callback].
 */
fun loadServiceInit(view: View, callback: () -> Unit): LoadService<Any> {
    val loadsir = LoadSir.getDefault().register(view) { callback() }
    loadsir.showSuccess()
    return loadsir
}

fun LoadService<*>.showLoading() {
    showCallback(LoadingCallback::class.java)
}

fun LoadService<*>.showEmpty() {
    showCallback(EmptyCallback::class.java)
}

fun LoadService<*>.showError() {
    showCallback(ErrorCallback::class.java)
}

/**
 * 初始化 RecyclerView (or SwipeRecyclerView): layout manager, adapter, and whether it scrolls
 * nested in its parent.
 */
fun <T : RecyclerView> T.init(
    layoutManger: RecyclerView.LayoutManager,
    bindAdapter: RecyclerView.Adapter<*>,
    isScroll: Boolean = true
): T {
    layoutManager = layoutManger
    setHasFixedSize(true)
    adapter = bindAdapter
    isNestedScrollingEnabled = isScroll
    return this
}

/**
 * 加载更多: a DefineLoadMoreView footer; [loadmoreListener] runs when the list asks for the next page.
 */
fun SwipeRecyclerView.initFooter(loadmoreListener: () -> Unit): DefineLoadMoreView {
    val footerView = DefineLoadMoreView(context)
    addFooterView(footerView)
    setLoadMoreView(footerView)
    setLoadMoreListener { loadmoreListener() }
    return footerView
}

/** 下拉刷新: [onRefreshListener] runs on each pull. */
fun SwipeRefreshLayout.init(onRefreshListener: () -> Unit) {
    setOnRefreshListener { onRefreshListener() }
}

/**
 * 加载列表数据: a page of [data] goes into the adapter (a refresh replaces the list, a next page is
 * added), and the page states, footer and refresh indicator follow it.
 */
fun <T> loadListData(
    data: ListDataUiState<T>,
    baseQuickAdapter: BaseQuickAdapter<T, *>,
    loadService: LoadService<*>,
    recyclerView: SwipeRecyclerView,
    swipeRefreshLayout: SwipeRefreshLayout
) {
    swipeRefreshLayout.isRefreshing = false
    recyclerView.loadMoreFinish(data.isEmpty, data.hasMore)
    if (data.isSuccess) {
        when {
            data.isFirstEmpty -> loadService.showEmpty()
            data.isRefresh -> {
                baseQuickAdapter.setList(data.listData)
                loadService.showSuccess()
            }
            else -> {
                baseQuickAdapter.addData(data.listData)
                loadService.showSuccess()
            }
        }
    } else if (data.isRefresh) {
        loadService.showError()
    } else {
        recyclerView.loadMoreError(0, data.errMessage)
    }
}

/** 隐藏软键盘 */
fun hideSoftKeyboard(activity: Activity?) {
    val focus = activity?.currentFocus ?: return
    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
