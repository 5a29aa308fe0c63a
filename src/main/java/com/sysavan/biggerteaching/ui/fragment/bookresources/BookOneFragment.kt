/*
 * Shows a two-column grid of books for the pid passed in the fragment arguments, loading pages
 * through RequestBookResourcesViewModel. Retry on the status page, pull-to-refresh and lazy
 * loading call getPageBookData with true, while reaching the list footer calls it with false.
 * Results arrive through the bookData observer and are rendered by loadListData. Tapping a book
 * with status 0 shows a tip popup; tapping any other book marks it selected and opens the
 * level-two screen.
 */
package com.sysavan.biggerteaching.ui.fragment.bookresources

import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.databinding.BookOneLayoutBinding
import com.sysavan.biggerteaching.ui.adapter.BookLevelOneAdapter
import com.sysavan.biggerteaching.ui.popup.OneTipPopup
import com.sysavan.biggerteaching.viewmodel.book.BookOneModel
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel
import com.kingja.loadsir.core.LoadService
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.initFooter
import me.hgj.jetpackmvvm.demo.app.ext.loadListData
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showLoading
import me.hgj.jetpackmvvm.demo.app.weight.recyclerview.DefineLoadMoreView
import me.hgj.jetpackmvvm.ext.nav

class BookOneFragment:BaseFragment<BookOneModel,BookOneLayoutBinding>() {

    /**
     * 通过 viewModels() 拿到对应的viewModel
     */
    private val requestBookResourcesViewModel: RequestBookResourcesViewModel by viewModels()

    //适配器
    private val bookAdapter: BookLevelOneAdapter =
        BookLevelOneAdapter(arrayListOf())

    //定义底部加载更多的View
    private lateinit var footView:DefineLoadMoreView

    //状态页配置类
    private lateinit var loadsir: LoadService<Any>

    /**
     * Stays 0 when no arguments are supplied, and is sent with every page request.
     */
    private var pid:Int = 0
    lateinit var pname: String

    override fun layoutId(): Int = R.layout.book_one_layout

    override fun initView(savedInstanceState: Bundle?) {
        val bundle = arguments
        if(bundle!= null){
            pid = bundle.getInt("pid")
            // Any?.toString() turns a missing "pname" entry into the text "null" rather than
            // leaving it null.
            pname = bundle.getString("pname").toString()
        }

        mDatabind.title.text = pname
        //状态页配置类
        loadsir = loadServiceInit(mDatabind.swipeRefresh) {
            //点击重试时触发的操作
            loadsir.showLoading()
            requestBookResourcesViewModel.getPageBookData(true, pid)
        }
        //初始化 下拉刷新
        mDatabind.swipeRefresh.init {
            lazyLoadData()
        }
        //初始化 recyclerview
        footView  = mDatabind.recyclerView.init(GridLayoutManager(context,2,GridLayoutManager.VERTICAL,false),bookAdapter,true).initFooter{
            //触发加载更多时要做的操作
            requestBookResourcesViewModel.getPageBookData(false, pid)
        }
        /**
         * item点击事件，跳转后1秒内不再重复跳转
         */
        var lastAdviserClickTime = true
        // lastAdviserClickTime is captured by this listener. A navigation sets it false, and the
        // postDelayed below resets it 1000 ms later, so a second tap within that second does not
        // navigate again.
        bookAdapter.setOnItemClickListener { _, view, position ->
            if (bookAdapter.data[position].status == 0) { // 该课程未上线
                context?.let {
                    OneTipPopup(it)
                }?.run {
                    setTip("该课程未上线，敬请期待")
                    setPopupGravity(Gravity.CENTER)
                    showPopupWindow()
                }
            } else {
                // Selection is updated on every tap, including taps the one-second guard blocks
                // from navigating.
                selectOneItem(position)
                if (lastAdviserClickTime) {
                    nav().navigate(
                        R.id.action_to_book_level_two,
                        Bundle().apply {
                            putInt("pid", bookAdapter.data[position].bookId)
                            putString("bookName", bookAdapter.data[position].name)
                            putString("bookpic", bookAdapter.data[position].cover)
                            putString("bookdis", bookAdapter.data[position].name)
                        }
                    )
                    lastAdviserClickTime = false
                }
                // This is scheduled on every accepted tap, not only on taps that navigated, so
                // each tap posts its own reset.
                view.postDelayed({
                    lastAdviserClickTime = true
                }, 1000)
            }
        }
        //返回 点击事件
        mDatabind.back.setOnClickListener {
            nav().navigateUp()
        }

    }

    fun selectOneItem(position: Int) {
        // Leaves exactly one item selected. For example, position 2 in a five-item list sets index
        // 2 true and indexes 0, 1, 3 and 4 false.
        bookAdapter.data.forEachIndexed { index, bookBean -> bookBean.isSelect = position == index }
        // Redraws all rows, because any row's selected flag may have changed.
        bookAdapter.notifyDataSetChanged()
    }

    /**
     * 懒加载
     */
    override fun lazyLoadData() {
        requestBookResourcesViewModel.getPageBookData(true, pid)
    }

    override fun createObserver() {
        //订阅 订阅列表UI数据变化，
        requestBookResourcesViewModel.bookData.observe(viewLifecycleOwner) {
            // When the response asks for login, the list is not updated and the activity is handed
            // to appViewModel.toLogin.
            if(it.toLogin) {
              activity?.let { act-> appViewModel.toLogin(act) }
            } else {
                //请求完成
                loadListData(it, bookAdapter, loadsir, mDatabind.recyclerView, view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!)
            }
        }
    }

}
