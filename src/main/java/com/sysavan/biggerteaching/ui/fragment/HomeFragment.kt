/*
 * Home screen that shows the user's avatar and nickname, a sideways list of books, and shortcut
 * tiles that open ranking, gold, homework ranking and web quiz screens. initView builds the
 * load-state service on the swipe-refresh view, attaches the adapter and sets every click handler.
 * lazyLoadData asks RequestHomeViewModel for page 0 of books, and createObserver either sends the
 * user to login or hands the result to loadListData, which fills bookAdapter and updates loadsir.
 * Because the observer and the retry callback both use loadsir, it must be assigned in initView
 * before any result arrives.
 */
package com.sysavan.biggerteaching.ui.fragment

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.viewModels
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.databinding.HomeLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity
import com.sysavan.biggerteaching.ui.ac.ranking.RankingActivity
import com.sysavan.biggerteaching.ui.ac.web.WebActivity
import com.sysavan.biggerteaching.ui.adapter.HomeBookAdapter
import com.sysavan.biggerteaching.ui.popup.OneTipPopup
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.viewmodel.home.HomeViewModel
import com.sysavan.biggerteaching.viewmodel.home.RequestHomeViewModel
import com.kingja.loadsir.core.LoadService
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.loadListData
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showLoading
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

/**
 * 首页
 */
class HomeFragment : BaseFragment<HomeViewModel, HomeLayoutBinding>() {
    lateinit var ss:String
    private var ani: ObjectAnimator? = null

    //界面状态管理者
    private lateinit var loadsir: LoadService<Any>

    //请求接口
    private val requestHomeViewModel: RequestHomeViewModel by viewModels()
    /**
     * Starts empty; items only arrive through loadListData in createObserver.
     */
    private val bookAdapter: HomeBookAdapter by lazy { HomeBookAdapter(arrayListOf()) }


    override fun initView(savedInstanceState: Bundle?) {
        //状态页配置
        mDatabind.click = HomeClick()
        // The state pages wrap the swipe-refresh view; on retry the callback shows loading and
        // reissues the same request, and by then loadsir has already been assigned.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.apply {
            loadsir =
                loadServiceInit(this) {
                    //点击重试时触发的操作
                    loadsir.showLoading()
                    lazyLoadData()
                }
        }
        //状态页项目加载和普通加载集合
        addLoadingObserve(requestHomeViewModel)
        GlideUtil.display(mDatabind.tx, appViewModel.userInfo.value?.userInfo?.avatar)
        mDatabind.nc.setText(appViewModel.userInfo.value?.userInfo?.nickname)
        view?.findViewById<SwipeRecyclerView>(R.id.recyclerView)!!.apply {
            // A horizontal LinearLayoutManager makes the books scroll sideways rather than down.
            init(LinearLayoutManager(this@HomeFragment.context, RecyclerView.HORIZONTAL, false), bookAdapter)
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.apply {
                // The refresh callback is registered but isEnabled is then set to false, so a pull
                // gesture cannot start a reload; reloads come only from the retry callback.
                init {
                    lazyLoadData()
                }
                this.isEnabled = false
            }
        }
        bookAdapter.setOnItemClickListener { _, view, position ->
            var value = (bookAdapter.data[position] as HomeBookBeanItem)
            // A status of 0 only shows a centred tip saying the course is not yet online and does
            // not navigate.
            if (value.status == 0) {
                var popup = context?.let { OneTipPopup(it) }
                popup?.setTip("该课程未上线，敬请期待")
                popup?.setPopupGravity(Gravity.CENTER)
                popup?.showPopupWindow()
            } else {

                // Both schoolRole and teacherRole must be nonzero; if either is 0 the user gets a
                // tip that their institution has not opened this course.
                if (value.schoolRole != 0&&value.teacherRole!=0) {
                    // The tapped book is marked selected before navigating, so the list shows it
                    // highlighted after the user returns.
                    selectOneItem(position)
                    var bundle = Bundle()
                    // The next screen receives the book's id under "pid" and its name under
                    // "pname".
                    bundle.putInt("pid", (bookAdapter.data[position] as HomeBookBeanItem).bookId)
                    bundle.putString("pname", (bookAdapter.data[position] as HomeBookBeanItem).name)
                    nav().navigateAction(R.id.action_to_book_level_one, bundle)
                } else {
                    var popup = context?.let { OneTipPopup(it) }
                    popup?.setTip("您所在的机构未开通此课程\n请联系校长去示例机构管理后台购买开通")
                    popup?.setPopupGravity(Gravity.CENTER)
                    popup?.showPopupWindow()
                }
            }
        }

        DoubleClickHelper.click(mDatabind.rlRank){
        startActivity(Intent(context,RankingActivity::class.java))
        }
        DoubleClickHelper.click(mDatabind.rlHomeworkRank){
            nav().navigate(R.id.action_home_fragment_to_home_ranking)
        }

        DoubleClickHelper.click(mDatabind.rlGoldFf){
            startActivity(Intent(context,FFGlodActivity::class.java))
        }

        DoubleClickHelper.click(mDatabind.rlDt){
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra(WebActivity.WEB_URL, "http://m.app.example/#/score")
            intent.putExtra(WebActivity.WEB_title, "识谱答题")
            startActivity(intent)
        }

    }

    /**
     * Sets isSelect to true only for pos and false for every other item; for example, with four
     * books and pos 2, only index 2 ends up selected. Every item is cast to HomeBookBeanItem, and
     * the whole list is redrawn.
     */
    fun selectOneItem(pos: Int) {
        for ((index,data) in bookAdapter.data.withIndex()) {
            (data as HomeBookBeanItem).isSelect = index == pos
        }
        bookAdapter.notifyDataSetChanged()
    }

    /**
     * Always requests page index 0, so each load starts again from the first page.
     */
    override fun lazyLoadData() {
        //请求书籍数据
        requestHomeViewModel.getPageBookData(true,0)
    }


    /**
     * The observer is bound to viewLifecycleOwner, so results stop arriving once the view is
     * destroyed.
     */
    override fun createObserver() {
        //书籍数据
        requestHomeViewModel.bookData.observe(viewLifecycleOwner) { state ->
            if (state.toLogin) {
                //返回值不对跳转登录页面
                activity?.let { appViewModel.toLogin(it) }
            } else {
                //界面调用扩展函数
                val listDataUiState = state
                view?.findViewById<SwipeRecyclerView>(R.id.recyclerView)!!
                    .let {
                        // loadListData gets the adapter, loadsir, the list and the refresh view,
                        // so it can update the list, the state page and the refresh indicator
                        // together.
                        loadListData(listDataUiState,
                            bookAdapter, loadsir, it,
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
                        )
                    }
            }
        }
    }
    override fun layoutId(): Int = R.layout.home_layout

    /**
     * Assigned to mDatabind.click in initView so the layout can call toSetting, which opens the
     * settings fragment.
     */
    inner class HomeClick {
        fun toSetting() {
            nav().navigate(R.id.setting_fragment)
        }
    }

}
