/*
 * Shows a campus student ranking that can be filtered by one of three recent weeks or one of three
 * recent months. initView builds two parallel lists per mode, with raw "start_end" ranges in
 * weekDate and monthDate and display labels in weekDateOP and monthDateOP, sets the current week
 * and month as the default ranges, and wires the two tab headers. initData asks
 * RequestRankingViewModel for the range of the active mode. createObserver numbers the returned
 * rows and hands them to the adapter while switching the status page. The inner SelectWeekPopup
 * writes the picked range back into the fragment's fields, and its confirm button reloads.
 */
package com.sysavan.biggerteaching.ui.fragment.ranking

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.databinding.SchoolStudentLayoutBinding
import com.sysavan.biggerteaching.ui.adapter.ranking.SchoolStudentRankingAdapter
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.util.TimeUtil
import com.sysavan.biggerteaching.viewmodel.home.RequestRankingViewModel
import com.kingja.loadsir.core.LoadService
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showEmpty
import me.hgj.jetpackmvvm.demo.app.ext.showError
import me.hgj.jetpackmvvm.demo.app.ext.showLoading
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.ext.parseState
import razerdp.basepopup.BasePopupWindow

/**
 * 描述　: 校区学生排行榜
 */
class SchoolStudentRanking : BaseFragment<RequestRankingViewModel, SchoolStudentLayoutBinding>() {

    /**
     * Status page wrapped around the swipe-refresh view; it is assigned in initView before any
     * retry, observer or click callback can use it.
     */
    private lateinit var loadsir: LoadService<Any>

    /**
     * 获取起始日期
     */
    lateinit var startWeekDate: String

    /**
     * 获取结束日期 周
     */
    lateinit var endWeekDate: String

    /**
     * 获取起始日期
     */
    lateinit var startMonDate: String

    /**
     * 获取结束日期 月
     */
    lateinit var endMonDate: String

    /**
     * 进入页面默认为周
     */
    private var isWeek: Boolean = true

    /**
     * 选择周
     */
    var upWeekDate: String = ""

    /**
     * 选择月
     */
    var upMonthDate: String = ""

    /**
     * 获取周的日期集合
     */
    var weekDate = mutableListOf<String>()

    /**
     * 获取周操作的日期集合
     */
    var weekDateOP = mutableListOf<String>()

    /**
     * 获取月的日期集合
     */
    var monthDate = mutableListOf<String>()

    /**
     * 获取月操作的日期集合
     */
    var monthDateOP = mutableListOf<String>()

    /**
     * Created on first use, so the same adapter instance is given to the list in initView and
     * refilled by createObserver.
     */
    private val rankingAdapter: SchoolStudentRankingAdapter by lazy { SchoolStudentRankingAdapter() }

    override fun layoutId(): Int {
        return R.layout.school_student_layout
    }

    /**
     * Uses findViewById on requireView(), so it must run after the fragment's view exists; the
     * date fields it sets are lateinit and are read by initData, so it must finish before the
     * first load.
     */
    override fun initView(savedInstanceState: Bundle?) {
        // 状态页配置
        loadsir = loadServiceInit(requireView().findViewById(R.id.swipeRefresh)) {
            // 点击重试时触发的操作
            loadsir.showLoading()
            // Retry shows the loading page first, then re-requests the range of whichever mode is
            // active.
            initData()
        }
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).init(LinearLayoutManager(context),
                rankingAdapter)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).init {
            //刷新监听
            initData()
        }

        // 初始化周的日期
        val lastWeekTime = TimeUtil.getTime(System.currentTimeMillis())
        // Keeps only the first ten characters of the formatted current time as the day passed to
        // TimeUtil.
        val d = lastWeekTime.substring(0, 10)
        var week = TimeUtil.getTheDayInOneWeekStartEnd(d, 1)
        weekDate.add(week)
        weekDateOP.add(duTime(week, "本周"))
        mDatabind.tvWeekDataDuring.text = weekDateOP[0]
        // The ranges are expected as "start_end"; index 0 is the current week, so it becomes the
        // default query range.
        val weekString = weekDate[0].split("_")
        this.startWeekDate = weekString[0]
        this.endWeekDate = weekString[1]
        // The formatted string is turned back into a timestamp through the other getTime overload
        // so the calendars can step back from today.
        var gentPickerDate = Date(TimeUtil.getTime(lastWeekTime))
        var cal0 = Calendar.getInstance()
        var cal1 = Calendar.getInstance()
        var cal2 = Calendar.getInstance()
        cal0!!.setTime(gentPickerDate)
        cal1!!.setTime(gentPickerDate)
        cal2!!.setTime(gentPickerDate)

        // cal1 is moved back in place, so the second step at the "前二周" entry lands fourteen days
        // before today, not seven.
        cal1!!.add(Calendar.DAY_OF_YEAR, -7)
        // 前一周
        week = TimeUtil.getTheDayInOneWeekStartEnd(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal1.getTime()), 1)
        weekDate.add(week)
        weekDateOP.add(duTime(week, "前一周"))
        // 前两周
        cal1!!.add(Calendar.DAY_OF_YEAR, -7)
        week = TimeUtil.getTheDayInOneWeekStartEnd(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal1.getTime()), 1)
        weekDate.add(week)
        weekDateOP.add(duTime(week, "前二周"))
        // Both calls set imgM and imgW, so the later setDisplayMonth call decides the arrow icons;
        // with isWeek true, imgW ends selected and imgM normal.
        setDisplayWeek(isWeek)
        setDisplayMonth(!isWeek)

        // 初始化月的日期
        val month = TimeUtil.getLastMonthTime(System.currentTimeMillis(), 0)
        // Offsets 0, -1 and -2 give the current month and the two before it, stored in the same
        // index order as the weeks.
        val month1 = TimeUtil.getLastMonthTime(System.currentTimeMillis(), -1)
        val month2 = TimeUtil.getLastMonthTime(System.currentTimeMillis(), -2)
        monthDate.add(month)
        monthDateOP.add(duTime(month, "本月"))
        monthDate.add(month1)
        monthDateOP.add(duTime(month1, "前一月"))
        monthDate.add(month2)
        monthDateOP.add(duTime(month2, "前二月"))
        val monString = monthDate[0].split("_")
        val mDate = monthDateOP[0]
        mDatabind.tvTMonthDataDuring.text = mDate
        this.startMonDate = monString[0]
        this.endMonDate = monString[1]
        // A tap on the inactive month tab only switches mode and reloads; only a tap on the
        // already active tab opens the picker.
        mDatabind.llTMonthList.setOnClickListener {
            if (isWeek) {
                isWeek = false
                setDisplayWeek(isWeek)
                setDisplayMonth(!isWeek)
                initData()
            } else {
                // Turns the arrow half a turn while the picker is open; the dismiss listener turns
                // it back so it returns to 0 however the popup closes.
                val mAnimator: ObjectAnimator = ObjectAnimator.ofFloat(mDatabind.imgM, "rotation", 0f, 180f)
                mAnimator.run {
                    duration = 300
                    start()
                }
                // Passes the three month labels in list order, so row one, two and three of the
                // popup match monthDate indices 0, 1 and 2.
                val mPopupWindow = SelectWeekPopup(context,
                        monthDateOP[0],
                        monthDateOP[1],
                        monthDateOP[2],
                        2)
                mPopupWindow.popupGravity = Gravity.BOTTOM
                mPopupWindow.onDismissListener = object : BasePopupWindow.OnDismissListener() {
                    override fun onDismiss() {
                        val mAnimator: ObjectAnimator = ObjectAnimator.ofFloat(mDatabind.imgM, "rotation", 180f, 0f)
                        mAnimator.run {
                            duration = 300
                            start()
                        }
                    }
                }
                mPopupWindow.showPopupWindow()
            }
        }

        //周
        mDatabind.llTWeekList.setOnClickListener {
            // Mirrors the month tab: switching to week mode reloads at once, and a second tap
            // opens the week picker.
            if (!isWeek) {
                isWeek = true
                setDisplayWeek(isWeek)
                setDisplayMonth(!isWeek)
                initData()
            } else {
                val mAnimator: ObjectAnimator = ObjectAnimator.ofFloat(mDatabind.imgW, "rotation", 0f, 180f)
                mAnimator.run {
                    duration = 300
                    start()
                }
                // Week labels go in the same index order as weekDate, which the popup's row
                // handlers rely on.
                val mPopupWindow = SelectWeekPopup(context,
                        weekDateOP[0],
                        weekDateOP[1],
                        weekDateOP[2],
                        1)
                mPopupWindow.popupGravity = Gravity.BOTTOM
                mPopupWindow.onDismissListener = object : BasePopupWindow.OnDismissListener() {
                    override fun onDismiss() {
                        val mAnimator: ObjectAnimator = ObjectAnimator.ofFloat(mDatabind.imgW, "rotation", 180f, 0f)
                        mAnimator.run {
                            duration = 300
                            start()
                        }
                    }
                }
                mPopupWindow.showPopupWindow()
            }
        }
    }

    /**
     * Chooses the stored range by isWeek, so a mode switch or a picker choice must update the
     * fields before this is called.
     */
    override fun initData() {

        if (isWeek) {
            mViewModel.getRankingData(startWeekDate, endWeekDate)
        } else {
            mViewModel.getRankingData(startMonDate, endMonDate)
        }
    }

    override fun createObserver() {
        // Bound to the view lifecycle, and the refresh spinner is stopped first so it ends on both
        // success and error.
        mViewModel.rankingData.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            parseState(it, { it ->
                if (it.size == 0) {
                    loadsir.showEmpty()
                } else {
                    loadsir.showSuccess()
                    // Ranks start at 1 and follow the order the list arrives in; the rows are
                    // changed in place before the adapter gets them.
                    var currentPosition = 1
                    it.forEach { item ->
                        item.position = currentPosition++
                    }
                }
                rankingAdapter.replaceData(it)
            },
                    {
                        // The error page is shown together with a message built from the error,
                        // and the error code is passed to dealErrorCode.
                        loadsir.showError()
                        showMessage(it.message.toString())
                        dealErrorCode(it.errCode)
                    })
        }
    }


    /**
     * 周 or 月 右上角的显示逻辑
     */
    fun setDisplayMonth(isMonth: Boolean) {
        // The selected state uses the highlight drawable and color, and the other state uses the
        // normal drawable and grey text.
        if (isMonth) {
            mDatabind.llTMonthList.background = resources.getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tvTMonthTag.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.tvTMonthDataDuring.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_sel)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_nor)
        } else {
            mDatabind.llTMonthList.background = resources.getDrawable(R.drawable.ranking_leftbtn_nor)
            mDatabind.tvTMonthTag.setTextColor(Color.parseColor("#666666"))
            mDatabind.tvTMonthDataDuring.setTextColor(Color.parseColor("#666666"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_nor)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_sel)
        }
    }

    /**
     * Applies the same highlighting to the week tab, with the arrow icon choice reversed compared
     * with setDisplayMonth.
     */
    fun setDisplayWeek(isWeeked: Boolean) {
        if (isWeeked) {
            mDatabind.llTWeekList.background = resources.getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tvTWeekTag.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.tvWeekDataDuring.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_sel)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_nor)
        } else {
            mDatabind.llTWeekList.background = resources.getDrawable(R.drawable.ranking_leftbtn_nor)
            mDatabind.tvTWeekTag.setTextColor(Color.parseColor("#666666"))
            mDatabind.tvWeekDataDuring.setTextColor(Color.parseColor("#666666"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_nor)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_sel)
        }
    }

    /**
     * Turns a "start_end" range into a label: title, then each date with its first five characters
     * dropped and the remaining dash replaced by 月, so a yyyy-MM-dd start becomes MM月dd, followed
     * by 日, a dash, the end date and 日.
     */
    private fun duTime(time: String, title: String): String {
        var one = time.split("_")
        var s = one[0].substring(5, one[0].length).replace("-", "月")

        var e = one[1].substring(5, one[0].length).replace("-", "月")
        val week = "$title$s" + "日" + "-" + "$e" + "日"
        return week
    }

    /**
     * An inner class, so its row handlers read and write the fragment's mode, range fields and
     * labels directly.
     */
    inner class SelectWeekPopup :
            BasePopupWindow {
        /**
         * With no primary constructor, this init block runs after the super call and before the
         * secondary constructor's body, so the content view exists when the views are looked up.
         */
        init { setContentView(onCreateContentView()) }

        var one: TextView
        var two: TextView
        var three: TextView
        var cancel: TextView
        var sure: TextView

        /**
         * s1 to s3 are the labels of the three rows, in the same order as the fragment's range
         * lists.
         */
        constructor(context: Context?,
                    s1: String,
                    s2: String,
                    s3: String,
                    type: Int) : super(context) {
            one = findViewById(R.id.one)
            two = findViewById(R.id.two)
            three = findViewById(R.id.three)
            cancel = findViewById(R.id.cancel)
            sure = findViewById(R.id.sure)
            one.text = s1
            two.text = s2
            three.text = s3

            // Picking a row only grays that row, stores the chosen range and updates the header
            // label; nothing is requested until the confirm button.
            DoubleClickHelper.click(one) {
                one.setBackgroundColor(Color.parseColor("#F4F4F4"))
                two.setBackgroundColor(Color.parseColor("#FFFFFF"))
                three.setBackgroundColor(Color.parseColor("#FFFFFF"))
                if (isWeek) {
                    // Index 0 is the current week, so this returns to the default range.
                    upWeekDate = weekDate[0]
                    val weekString = upWeekDate.split("_")
                    startWeekDate = weekString[0]
                    endWeekDate = weekString[1]
                    mDatabind.tvWeekDataDuring.text = s1
                } else {
                    upMonthDate = monthDate[0]
                    val monString = upMonthDate.split("_")
                    startMonDate = monString[0]
                    endMonDate = monString[1]
                    mDatabind.tvTMonthDataDuring.text = s1
                }
            }
            // The same steps as row one, for the previous week or month at index 1.
            DoubleClickHelper.click(two) {
                one.setBackgroundColor(Color.parseColor("#FFFFFF"))
                two.setBackgroundColor(Color.parseColor("#F4F4F4"))
                three.setBackgroundColor(Color.parseColor("#FFFFFF"))
                if (isWeek) {
                    upWeekDate = weekDate[1]
                    val weekString = upWeekDate.split("_")
                    startWeekDate = weekString[0]
                    endWeekDate = weekString[1]
                    mDatabind.tvWeekDataDuring.text = s2
                } else {
                    upMonthDate = monthDate[1]
                    val monString = upMonthDate.split("_")
                    startMonDate = monString[0]
                    endMonDate = monString[1]
                    mDatabind.tvTMonthDataDuring.text = s2
                }

            }
            // The same steps for the oldest range at index 2.
            DoubleClickHelper.click(three) {
                one.setBackgroundColor(Color.parseColor("#FFFFFF"))
                two.setBackgroundColor(Color.parseColor("#FFFFFF"))
                three.setBackgroundColor(Color.parseColor("#F4F4F4"))
                upWeekDate = weekDate[2]
                if (isWeek) {
                    upWeekDate = weekDate[2]
                    val weekString = upWeekDate.split("_")
                    startWeekDate = weekString[0]
                    endWeekDate = weekString[1]
                    mDatabind.tvWeekDataDuring.text = s3
                } else {
                    upMonthDate = monthDate[2]
                    val monString = upMonthDate.split("_")
                    startMonDate = monString[0]
                    endMonDate = monString[1]
                    mDatabind.tvTMonthDataDuring.text = s3
                }
            }
            // Closes without reloading, but a row picked earlier has already changed the stored
            // range and header label, and the next refresh or reload uses them.
            DoubleClickHelper.click(cancel) {
                this.dismiss()
            }
            // Reloads with the range now stored for the active mode, then closes, which also
            // triggers the arrow animation in the dismiss listener.
            DoubleClickHelper.click(sure) {
                initData()
                dismiss()
            }


        }

        /**
         * Builds the view from the picker layout; the init block calls it before the constructor
         * looks up the rows.
         */
        fun onCreateContentView(): View {
            return createPopupById(R.layout.select_week_date)
        }
    }


}
