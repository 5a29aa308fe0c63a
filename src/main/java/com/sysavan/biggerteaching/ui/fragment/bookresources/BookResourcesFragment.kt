/*
 * Shows one book's resources as a paged, pull-to-refresh list, and turns each tap into either an
 * inline expansion of child resources or the launch of a viewer screen. The pid and bookName
 * arguments drive every page request, and the bookData observer passes each page result to
 * loadListData together with the adapter, load service, list and refresh layout. A tap toggles
 * selection on the item; items whose jump is not 1 fetch their children, which the
 * lastResourceData observer attaches to the selected item. Paper requests from item taps and from
 * the adapter's op callback come back through exData, which opens a viewer chosen by contentType.
 */
package com.sysavan.biggerteaching.ui.fragment.bookresources

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem
import com.sysavan.biggerteaching.data.sdk.LessonPracticeInfo
import com.sysavan.biggerteaching.data.sdk.XSServiceEnums
import com.sysavan.biggerteaching.databinding.BookResourceLayoutBinding
import com.sysavan.biggerteaching.ui.ac.paly.ExaminationPaperActivity
import com.sysavan.biggerteaching.ui.ac.paly.MptActivity
import com.sysavan.biggerteaching.ui.ac.paly.PicLookActivity
import com.sysavan.biggerteaching.ui.ac.paly.PicLookPortraitActivity
import com.sysavan.biggerteaching.ui.ac.paly.ToSdkActivity
import com.sysavan.biggerteaching.ui.ac.paly.VideoPlayerActivity
import com.sysavan.biggerteaching.ui.ac.paly.VisionHearingActivity
import com.sysavan.biggerteaching.ui.adapter.BookResourcesAdapter
import com.sysavan.biggerteaching.viewmodel.book.BookResourceViewModel
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel
import com.kingja.loadsir.core.LoadService
import com.zennolia.xsrmservice.XSRMService
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.initFooter
import me.hgj.jetpackmvvm.demo.app.ext.loadListData
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showLoading
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.demo.app.weight.recyclerview.DefineLoadMoreView
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState

/**
 * Implements the adapter's BookResourceOP callbacks, so taps on child rows inside an expanded item
 * are routed back to this fragment.
 */
class BookResourcesFragment : BaseFragment<BookResourceViewModel, BookResourceLayoutBinding>(),
    BookResourcesAdapter.BookResourceOP {
    override fun layoutId(): Int {
        return R.layout.book_resource_layout
    }

    /**
     * Must be supplied in the arguments, because the title is set from it right after they are
     * read; a missing "bookName" key becomes the text "null" through toString().
     */
    lateinit var bookName: String
    private val requestBookResourcesViewModel: RequestBookResourcesViewModel by viewModels()
    private lateinit var loadsir: LoadService<Any>
    private var footView: DefineLoadMoreView? = null
    /**
     * Stays 0 when there are no arguments or no "pid" key, since getInt returns 0 for a missing
     * key.
     */
    var pid = 0

    /**
     * Starts empty; the click handler, selectOneItem, op1 and the observers all cast its entries
     * to HomeBookBeanItem.
     */
    val adapter = BookResourcesAdapter(arrayListOf(), this)

    override fun initView(savedInstanceState: Bundle?) {
        arguments?.let {
            pid = it.getInt("pid")
            bookName = it.getString("bookName").toString()
        }
        requireView().findViewById<TextView>(com.sysavan.biggerteaching.R.id.title).text=bookName
        //初始化 loadService 管理类，需要传入包裹的顶层控件
        loadsir = loadServiceInit(requireView().findViewById(com.sysavan.biggerteaching.R.id.swipeRefresh)) {
            //点击重试时触发的操作
            loadsir.showLoading()
            // The retry action passes false, as the footer does, while lazyLoadData passes true.
            requestBookResourcesViewModel.getPageBookData(false,pid)
        }

        //初始化 SwipeRefreshLayout
        requireView().findViewById<SwipeRefreshLayout>(com.sysavan.biggerteaching.R.id.swipeRefresh)!!.init {
            // Pull-to-refresh goes through lazyLoadData, so it sends the same request as the first
            // load.
            lazyLoadData()
        }

        //初始化 recyclerView
        val recyclerView = mDatabind.recyclerView.init(
            LinearLayoutManager(context, RecyclerView.VERTICAL, false),
            adapter,
            true
        )

        // The footer's callback requests another page for the same pid.
        footView = recyclerView.initFooter {
            requestBookResourcesViewModel.getPageBookData(false,pid)
        }

        requireView().findViewById<Button>(com.sysavan.biggerteaching.R.id.back).apply {
            this.setOnClickListener {
                nav().navigateUp()
            }
        }
        // selectOneItem runs before the branch so that the tapped item already carries isSelect
        // when lastResourceData arrives. A second tap on the same item deselects it, yet the child
        // request still runs, and the result then finds no selected item to attach to.
        adapter.setOnItemClickListener { _, _, position ->
            selectOneItem(position)
            val item = adapter.data[position] as HomeBookBeanItem
            // Example: tapping position 2 with jump 0 selects that item and requests children for
            // its bookId; the observer then replaces that item's items list.
            if (item.jump!=1){
                requestBookResourcesViewModel.getBookResourcesData(true, item.bookId)
            }
            else {
                // coverType 1 to 4 opens through the paper request and the exData observer, 5 and
                // 6 open a screen directly, and any other value does nothing.
                when(item.coverType){
                    1,2,3,4->{
                        requestBookResourcesViewModel.getExaminationPaper(item.bookId)
                    }
                    5-> {
                        val intent = Intent(context, ExaminationPaperActivity::class.java)
                        val e: ArrayList<HomeBookResourceItem> = ArrayList()
                        // Copies the tapped item's fields into a resource item, so the target
                        // screen gets the same list shape that op1 sends.
                        val homeBookResourceItem = HomeBookResourceItem(
                            item.bookId,
                            item.cover,
                            item.name,
                            item.parentId,
                            item.parentType,
                            item.status,
                            item.type,
                            item.title,
                            item.jump,
                            item.coverType
                        )
                        intent.putExtra("exidstag",  e,)
                        intent.putExtra("BookId",  item.bookId)
                        e.add(homeBookResourceItem)
                        // SelectPos is the tapped item's index in the extras list, which holds
                        // only that one item (as op1 passes the index within its items).
                        intent.putExtra("SelectPos",  0)
                        startActivity(intent)
                    }
                    6->{
                        // Handled like coverType 5, except that VisionHearingActivity is launched.
                        val intent = Intent(context, VisionHearingActivity::class.java)
                        val e: ArrayList<HomeBookResourceItem> = ArrayList()
                        val homeBookResourceItem = HomeBookResourceItem(
                            item.bookId,
                            item.cover,
                            item.name,
                            item.parentId,
                            item.parentType,
                            item.status,
                            item.type,
                            item.title,
                            item.jump,
                            item.coverType
                        )
                        intent.putExtra("exidstag",  e,)
                        intent.putExtra("BookId",  item.bookId)
                        e.add(homeBookResourceItem)
                        intent.putExtra("SelectPos",  0)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides any loading indicator when the fragment pauses, such as when one of the viewer
        // screens starts on top of it.
        dismissLoading()
    }

    /**
     * Toggles the item at pos and clears every other item, so at most one item is selected. For
     * example, with item 1 selected, tapping 1 leaves none selected, and tapping 3 leaves only 3
     * selected. The whole list is then redrawn.
     */
    fun selectOneItem(pos: Int) {
        adapter.data.forEachIndexed { index, it ->
            val item = it as HomeBookBeanItem
            if (pos == index) {
                item.isSelect = !item.isSelect
            } else {
                item.isSelect = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun lazyLoadData() {
        // Passes true both on first load and on pull-to-refresh.
        requestBookResourcesViewModel.getPageBookData(true,pid)
    }

    override fun createObserver() {
        requestBookResourcesViewModel.bookData.observe(viewLifecycleOwner, Observer { resultState ->
            if (resultState != null)
                loadListData(
                    resultState,
                    adapter,
                    loadsir,
                    mDatabind.recyclerView,
                    requireView().findViewById<SwipeRefreshLayout>(com.sysavan.biggerteaching.R.id.swipeRefresh)!!
                )
        })
        // Receives the children requested for a tapped item whose jump is not 1.
        requestBookResourcesViewModel.lastResourceData.observe(
            viewLifecycleOwner,
            Observer { resultState ->
                if (resultState != null)
                    // Only successful, non-empty refresh results are applied; every other success
                    // is ignored.
                    if (resultState.isSuccess) {
                        if (!resultState.isFirstEmpty) {
                            if (resultState.isRefresh) {
                                val dataBeans = resultState.listData
                                // The children replace the items of each selected entry, which
                                // after selectOneItem is at most one entry.
                                adapter.data.forEach {
                                    if ((it as HomeBookBeanItem).isSelect) {
                                        it.items = arrayListOf()
                                        it.items?.addAll(dataBeans)
                                    }
                                }
                                adapter.notifyDataSetChanged()
                            }
                        }

                    } else {
                        //请求失败
                        if (resultState.toLogin) {
                            // Sends the user to login when the failure requires it; if the
                            // fragment has no activity, the observer returns without doing so.
                            appViewModel.toLogin(activity ?: return@Observer)
                        }
                        if (resultState.isRefresh) {
                        }
                    }
            })
        requestBookResourcesViewModel.exData.observe(
            viewLifecycleOwner
        ) {
            // parseState routes a successful paper list to the first lambda and a failure to the
            // second.
            parseState(
                it,
                { exp ->
                    val examinationPaperBean = exp[0]
                    examinationPaperBean?.let{ itt ->
                        when (itt.contentType) {//pimage,image,sdk,video,audio
                            "pimage" -> {
                                val intent = Intent(activity, PicLookPortraitActivity::class.java)
                                intent.putExtra("pid", itt.bookId)
                                intent.putExtra("name", itt.name)
                                startActivity(intent)
                            }
                            "image" -> {
                                val intent = Intent(activity, PicLookActivity::class.java)
                                intent.putExtra("pid", itt.bookId)
                                intent.putExtra("name", itt.name)
                                startActivity(intent)
                            }
                            "sdk" -> {
                                val intent = Intent(activity, ToSdkActivity::class.java)
                                val practiceInfo = LessonPracticeInfo()
                                practiceInfo.title=itt.title
                                // Both the sdk id and the piece id are required; if either is
                                // null, a message is shown and the success lambda returns without
                                // launching.
                                if (itt.sdkId==null||itt.pieceId==null){
                                    showMessage("获取资源错误")
                                    return@parseState
                                }
                                // The null check above makes the non-null assertion and the Int
                                // cast hold here.
                                practiceInfo.book_id = itt.sdkId!!
                                practiceInfo.piece_id = itt.pieceId as Int
                                practiceInfo.count = 1
                                practiceInfo.play_mode =XSServiceEnums.PlayMode.SCORE_PLAY_FOR_TEACH
                                //设置乐器模式
                                XSRMService.setInstrumentMode(XSServiceEnums.XSInstrumentMode.XS_NO_INSTRUMENT.ordinal)
                                val mBundle = Bundle()
                                // The sdk screen reads the practice info from the extras under
                                // "practice_info" as a Parcelable.
                                mBundle.putParcelable("practice_info", practiceInfo as Parcelable)
                                intent.putExtras(mBundle)
                                startActivity(intent)
                            }
                            "audio" -> {
                                val intent = Intent(activity, MptActivity::class.java)
                                // Audio and video build the playable path by prefixing the
                                // resource base address to url; audio builds its cover address the
                                // same way.
                                intent.putExtra("path", "http://files.example/resources/" + itt.url)
                                intent.putExtra("mTitle",itt.name)
                                intent.putExtra("cover","http://files.example/resources/" + itt.cover)
                                startActivity(intent)
                            }
                            "video" -> {
                                val intent = Intent(activity, VideoPlayerActivity::class.java)
                                intent.putExtra("path", "http://files.example/resources/" + itt.url)
                                intent.putExtra("mTitle",itt.name)
                                startActivity(intent)
                            }
                        }
                    }
                },
                {
                    // Handles the error code first, then shows the error text.
                    dealErrorCode(it.errCode)
                    showMessage(it.errorMsg)
                }
            )
        }
    }

    /**
     * Ignores type and requests the paper for id i; the result opens through the exData observer.
     */
    override fun op(type: Int, i: Int) {
        requestBookResourcesViewModel.getExaminationPaper(i)
    }

    /**
     * pos is the parent item's index in the adapter, used to look up its bookId, and index is the
     * tapped child's position within items, sent as SelectPos.
     */
    override fun op1(items: ArrayList<HomeBookResourceItem>?, pos: Int, index:Int) {
        val intent = Intent(context, ExaminationPaperActivity::class.java)
        val bookId=(adapter.data[pos] as HomeBookBeanItem).bookId
        Log.i("","holy-->bookId"+bookId)
        intent.putExtra("exidstag",  items,)
        intent.putExtra("SelectPos",  index)
        intent.putExtra("BookId",  bookId)
        startActivity(intent)
    }
}
