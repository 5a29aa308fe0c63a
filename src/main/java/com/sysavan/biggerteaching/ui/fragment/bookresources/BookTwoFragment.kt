/*
 * Shows one level of a book-resource tree: a header with name, description and cover, plus a
 * paged, refreshable list of child items loaded by pid. Tapping an item without a jump flag drills
 * down in place: the current level is pushed on clickStack and the child's id is loaded. Tapping
 * an item with a jump flag marks it selected and navigates to another screen. The back button pops
 * the stack to restore the previous level, or leaves the screen when the stack is empty.
 */
package com.sysavan.biggerteaching.ui.fragment.bookresources

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.databinding.BookTwoLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.adapter.BookLevelTwoAdapter
import com.sysavan.biggerteaching.viewmodel.book.BookTwoModel
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel
import com.kingja.loadsir.core.LoadService
import java.util.Stack
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.initFooter
import me.hgj.jetpackmvvm.demo.app.ext.loadListData
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showLoading
import me.hgj.jetpackmvvm.demo.app.weight.recyclerview.DefineLoadMoreView
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.util.LogUtils

class BookTwoFragment : BaseFragment<BookTwoModel, BookTwoLayoutBinding>() {

    /**
     * Id of the level currently shown; every page request sends it, and drill-down or back
     * replaces it.
     */
    private var pid = 0
    lateinit var bookName: String
    var bookpic: String? = null
    var bookdis: String? = null

    private var footView: DefineLoadMoreView? = null

    //是否通过返回键回到了上一级
    var isback = false

    //当前选中的position
    private var currentSelectPosition = 0

    /**
     * Snapshot of one level, pushed before drilling down so back can restore its id, selected row
     * and header.
     */
    data class ClickObj(
        var pid: Int,
        var selectPosition: Int,
        var bookName: String,
        var bookDis: String?,
        var bookPic: String?
    )

    override fun layoutId(): Int = R.layout.book_two_layout

    //在Fragment中可以直接通过by viewModels()的方式 获取ViewModel
    private val requestBookResourcesViewModel: RequestBookResourcesViewModel by viewModels()

    private val bookAdapter: BookLevelTwoAdapter = BookLevelTwoAdapter(arrayListOf())

    private lateinit var loadsir: LoadService<Any>

    override fun initView(savedInstanceState: Bundle?) {

        // getString(...).toString() turns a missing value into the text "null", which is why
        // initBookInfo checks for that literal.
        arguments?.let {
            pid = it.getInt("pid")
            bookName = it.getString("bookName").toString()
            bookpic = it.getString("bookpic").toString()
            bookdis = it.getString("bookdis").toString()
        }

        // Fills the header from the arguments before any data arrives.
        initBookInfo()

        //初始化loadsir
        loadsir = loadServiceInit(mDatabind.swipeRefresh) {
            //点击重试时触发的操作
            loadsir.showLoading()
            // Retry reloads the first page of the current pid.
            requestBookResourcesViewModel.getPageBookData(true, pid)
        }

        //刷新
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).init {
            // Pull-to-refresh reloads the first page for whatever pid is current at that moment.
            lazyLoadData()
        }

        //初始化recyclerView
        footView = mDatabind.recyclerView.init(
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false), bookAdapter, true
        ).initFooter {
            //加载更多
            requestBookResourcesViewModel.getPageBookData(false, pid)
        }

        mDatabind.back.setOnClickListener {
            if (clickStack.empty()) {
                nav().navigateUp()
            } else {
                // The top entry is read, then popped only after its fields are copied back.
                val pop = clickStack.peek()
                pid = pop.pid
                currentSelectPosition=pop.selectPosition
                LogUtils.debugInfo(pop.toString())
                bookName = pop.bookName
                bookdis = pop.bookDis
                bookpic = pop.bookPic
                clickStack.pop()
                // isback is still false here, so selection is not re-applied yet; it is set just
                // below, and the observer's later initBookInfo call re-selects the restored row on
                // the reloaded list.
                initBookInfo()
                lazyLoadData()
                isback = true
            }
        }

        bookAdapter.setOnItemClickListener { adapter, view, position ->
            val obj = bookAdapter.data[position] as HomeBookBeanItem
            // A jump of 0 or null means the item has children shown on this same screen.
            if (obj.jump == 0||obj.jump==null) {
                currentSelectPosition=position
                val clickObj = ClickObj(pid, currentSelectPosition,bookName, bookdis, bookpic)
                bookName = obj.name
                bookdis = obj.name
                bookpic = obj.cover
                pid = obj.bookId
                // Example: at pid 5, tapping row 2 whose bookId is 9 pushes (5, 2, ...) and loads
                // pid 9; back then restores pid 5 and re-selects row 2 once its list arrives.
                clickStack.push(clickObj)
                isback = false
                lazyLoadData()
            } else {
                // Marks the tapped row before leaving, so it shows as selected on return.
                selectOneItem(position)
                nav().navigate(R.id.book_resources_fragment, Bundle().apply {
                    putInt("pid", obj.bookId)
                    putString("bookName", obj.name)
                })
            }

        }

    }

    private val clickStack: Stack<ClickObj> = Stack()

    /**
     * Sets isSelect only on pos and clears it elsewhere, then redraws the whole list; an
     * out-of-range pos leaves every row unselected.
     */
    fun selectOneItem(pos: Int) {
        bookAdapter.data.forEachIndexed { index, any ->
            (any as HomeBookBeanItem).isSelect = pos == index
        }
        bookAdapter.notifyDataSetChanged()
    }

    fun initBookInfo() {
        if (isback) {
            selectOneItem(currentSelectPosition)
        }

        mDatabind.bookName.text = bookName
        mDatabind.title.text = bookName
        mDatabind.bookDis.text = bookdis
        // The cover is loaded only when the text is non-empty and not "null"; otherwise the
        // placeholder image is shown.
        if (!TextUtils.isEmpty(bookpic) && !bookpic.equals("null")) {
            LogUtils.debugInfo(bookpic + "1")
            context?.let {
                GlideUtil.disPlayRoundPic(
                    it,
                    mDatabind.bookImg,
                    20,
                    "http://file.bookserver.example/hbjpt/" + bookpic
                )
            }
        } else {
            LogUtils.debugInfo(bookpic + "2")
            mDatabind.bookImg.setImageResource(R.mipmap.xiongmao_shuijiao)
        }
    }

    override fun createObserver() {
        requestBookResourcesViewModel.bookData.observe(viewLifecycleOwner) {
            // A result flagged toLogin skips the list update and hands over to the login flow.
            if (it.toLogin) {
                activity?.let { it1 -> appViewModel.toLogin(it1) }
            } else {
                // Gives the result to the shared list helper together with the adapter, load-state
                // view, list and refresh layout.
                loadListData(
                    it,
                    bookAdapter,
                    loadsir,
                    mDatabind.recyclerView,
                    view!!.findViewById(R.id.swipeRefresh)
                )
                // Redraws the header after each result, re-applying the saved selection when the
                // level was reached by back.
                initBookInfo()
            }
        }
    }

    override fun lazyLoadData() {
        // Always asks for the first page (true) of the current pid.
        requestBookResourcesViewModel.getPageBookData(true, pid)
    }

}
