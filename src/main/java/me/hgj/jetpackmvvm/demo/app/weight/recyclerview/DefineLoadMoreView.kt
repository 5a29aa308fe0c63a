/*
 * SwipeRecyclerView drives this footer through its load-more callbacks, and every one of them
 * except onLoadFinish with more pages calls show to make it visible and set the spinner and tip. A
 * tap only loads once onWaitToLoadMore has stored the listener.
 */
package me.hgj.jetpackmvvm.demo.app.weight.recyclerview

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import net.lucode.hackware.magicindicator.buildins.UIUtil

/**
 * 加载更多的底部 View: shows loading, "no more", an error, or "tap to load more".
 */
class DefineLoadMoreView(context: Context) : LinearLayout(context), SwipeRecyclerView.LoadMoreView,
    View.OnClickListener {

    private val progressBar = ProgressBar(context)
    private val tipView = TextView(context)
    private var loadMoreListener: SwipeRecyclerView.LoadMoreListener? = null

    init {
        // The footer has a fixed height of 48 dp and fills the list's width.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.dip2px(context, 48.0))
        gravity = Gravity.CENTER
        val size = UIUtil.dip2px(context, 20.0)
        addView(progressBar, LayoutParams(size, size))
        tipView.setTextColor(Color.GRAY)
        addView(tipView)
        // Hidden with GONE, it takes no room until the first callback arrives.
        visibility = View.GONE
        setOnClickListener(this)
    }

    override fun onLoading() {
        show(true, "正在努力加载，请稍后")
    }

    override fun onLoadFinish(dataEmpty: Boolean, hasMore: Boolean) {
        if (hasMore) {
            // INVISIBLE keeps the 48 dp of space, unlike GONE.
            visibility = View.INVISIBLE
        } else {
            show(false, if (dataEmpty) "暂时没有数据" else "没有更多数据啦")
        }
    }

    override fun onWaitToLoadMore(loadMoreListener: SwipeRecyclerView.LoadMoreListener?) {
        this.loadMoreListener = loadMoreListener
        show(false, "点我加载更多")
    }

    override fun onLoadError(errorCode: Int, errorMessage: String?) {
        // A null message falls back to a generic failure tip.
        show(false, errorMessage ?: "加载失败")
    }

    override fun onClick(v: View?) {
        // The listener is null before the first onWaitToLoadMore, so a tap then does nothing.
        loadMoreListener?.let {
            // The spinner is shown before the load is asked for.
            onLoading()
            it.onLoadMore()
        }
    }

    private fun show(loading: Boolean, tip: String) {
        visibility = View.VISIBLE
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        tipView.text = tip
    }
}
