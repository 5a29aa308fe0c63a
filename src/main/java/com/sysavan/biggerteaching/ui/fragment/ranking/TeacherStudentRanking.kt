/*
 * Shows a ranked list of students for a selectable week or month range and lets the user switch
 * between these periods. initView builds three week ranges and three month ranges as "start_end"
 * strings, with a display label for each, and highlights the week tab. initData sends the active
 * range's start and end to the view model. createObserver fills the adapter when results arrive. A
 * tab click either switches modes and reloads, or, if that tab is already active, opens
 * SelectWeekPopup. The popup rewrites the shared start/end fields and labels, and only its confirm
 * button triggers a reload.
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

class TeacherStudentRanking : BaseFragment<RequestRankingViewModel, SchoolStudentLayoutBinding>() {

    /**
     * True means the week range drives requests and the popup; false means the month range does.
     * It is read by initData and by the popup's item handlers.
     */
    private var isWeek: Boolean = true

    lateinit var loadsir: LoadService<Any>
    /**
     * Holds the raw "start_end" string the user last picked in the popup; it is written there but
     * not read again in this file.
     */
    var upWeekDate: String = ""
    var upMonthDate: String = ""

    /**
     * The lateinit range fields are assigned in initView, so initData must not run before
     * initView, or reading them throws.
     */
    lateinit var startWeekDate: String
    lateinit var endWeekDate: String

    lateinit var startMonDate: String
    lateinit var endMonDate: String


    /**
     * weekDate holds raw "start_end" ranges and weekDateOP holds their labels, in parallel order:
     * index 0 is this week, 1 the week before, 2 two weeks back. The month lists follow the same
     * layout, and the popup relies on exactly three entries in each.
     */
    var weekDate: MutableList<String> = mutableListOf()
    var weekDateOP: MutableList<String> = mutableListOf()
    var monthDate: MutableList<String> = mutableListOf()
    var monthDateOP: MutableList<String> = mutableListOf()


    override fun layoutId(): Int = R.layout.school_student_layout
    private val rankingAdapter: SchoolStudentRankingAdapter by lazy { SchoolStudentRankingAdapter() }
    override fun initView(savedInstanceState: Bundle?) {
        // The retry action on the load-state view first shows the loading state, then re-requests
        // the active range.
        loadsir = requireView().findViewById<View>(R.id.swipeRefresh).run {
            loadServiceInit(this) {
                //点击重试时触发的操作
                loadsir.showLoading()
                initData()
            }
        }
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).init(
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false), rankingAdapter
        )
        // Pull-to-refresh reloads whichever range is currently selected; the observer clears the
        // spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).init {
            initData()
        }

        /**
         * 获取现在的时间，并转成周一以及周日
         * 获取月的时间区间
         */
        val nowTime = TimeUtil.getTime(System.currentTimeMillis())
        // Keeps the first ten characters of the formatted current time, the date portion passed to
        // getTheDayInOneWeekStartEnd.
        val substringTime = nowTime.substring(0, 10)
        val theWeekOfTime = TimeUtil.getTheDayInOneWeekStartEnd(substringTime, 1)
        weekDate.add(theWeekOfTime)
        weekDateOP.add(
            duTime(theWeekOfTime, "本周")
        )
        mDatabind.tvWeekDataDuring.text = weekDateOP[0]
        // Splitting on "_" gives [start, end]; the current week becomes the initial request range.
        val weeklinstart: List<String> = weekDate[0].split("_")
        startWeekDate = weeklinstart[0]
        endWeekDate = weeklinstart[1]


        val theDay = Date(TimeUtil.getTime(nowTime))
        val calendar = Calendar.getInstance()
        val calendar1 = Calendar.getInstance()
        val calendar2 = Calendar.getInstance()
        calendar.time = theDay
        calendar1.time = theDay
        calendar2.time = theDay
        // calendar1 is shifted cumulatively: after the first -7 it falls inside last week, and
        // after the second -7 it falls two weeks back. Each shifted date is then expanded to its
        // full week range.
        calendar1.add(Calendar.DAY_OF_YEAR, -7)
        val theWeekOfTime1 = TimeUtil.getTheDayInOneWeekStartEnd(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar1.time), 1)
        weekDate.add(theWeekOfTime1)
        weekDateOP.add(duTime(theWeekOfTime1, "前一周"))
        calendar1.add(Calendar.DAY_OF_YEAR, -7)
        val theWeekOfTime2 = TimeUtil.getTheDayInOneWeekStartEnd(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar1.time), 1)
        weekDate.add(theWeekOfTime2)
        weekDateOP.add(duTime(theWeekOfTime2, "前二周"))


        /**
         * 设置周和月份按钮的状态
         */
        setDisplayWeek(isWeek)
        // Order matters: both setDisplay methods set the imgM/imgW icons, so this later call
        // decides the final icon state.
        setDisplayMonth(!isWeek)

        // Offsets 0, -1 and -2 give this month, the previous month and the one before, matching
        // indices 0 to 2 of monthDate.
        val thisMonth = TimeUtil.getLastMonthTime(System.currentTimeMillis(), 0)
        val preMonth = TimeUtil.getLastMonthTime(System.currentTimeMillis(), -1)
        val pre_preMonth = TimeUtil.getLastMonthTime(System.currentTimeMillis(), -2)

        monthDate.add(thisMonth)
        monthDateOP.add(duTime(thisMonth, "本月"))
        monthDate.add(preMonth)
        monthDateOP.add(duTime(preMonth, "前一月"))
        monthDate.add(pre_preMonth)
        monthDateOP.add(duTime(pre_preMonth, "前二月"))

        val monthlinstart: List<String> = monthDate[0].split("_")
        mDatabind.tvTMonthDataDuring.text = monthDateOP[0]
        startMonDate = monthlinstart[0]
        endMonDate = monthlinstart[1]

        // The first tap on an inactive month tab switches modes and reloads. A tap on the already
        // active tab opens the picker instead.
        mDatabind.llTMonthList.setOnClickListener {
            if (isWeek) {
                isWeek = false
                setDisplayWeek(isWeek)
                setDisplayMonth(!isWeek)
                initData()
            } else {
                //弹出popWindow
                val tailOrOx = ObjectAnimator.ofFloat(mDatabind.imgM, "rotation", 0f, 180f)
                tailOrOx.duration = 300
                tailOrOx.start()
                // Passes the three month labels; the popup maps its rows back to monthDate by
                // position.
                SelectWeekPopup(context, monthDateOP[0], monthDateOP[1], monthDateOP[2], 2).run {
                    this.setPopupGravity(Gravity.BOTTOM)
                    this.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                        override fun onDismiss() {
                            val b = ObjectAnimator.ofFloat(mDatabind.imgM, "rotation", 180f, 0f)
                            b.duration = 300
                            b.start()
                        }
                    })
                    this.showPopupWindow()
                }
            }
        }
        // This mirrors the month tab: it switches to week mode if inactive, otherwise opens the
        // week picker.
        mDatabind.llTWeekList.setOnClickListener {
            if (!isWeek) {
                isWeek = true
                setDisplayWeek(isWeek)
                setDisplayMonth(!isWeek)
                initData()
            } else {
                //弹出popWindow
                val aloneOrOx = ObjectAnimator.ofFloat(mDatabind.imgW, "rotation", 0f, 180f)
                aloneOrOx.duration = 300
                aloneOrOx.start()
                SelectWeekPopup(context, weekDateOP[0], weekDateOP[1], weekDateOP[2], 1).run {
                    this.setPopupGravity(Gravity.BOTTOM)
                    this.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                        override fun onDismiss() {
                            val b = ObjectAnimator.ofFloat(mDatabind.imgW, "rotation", 180f, 0f)
                            b.duration = 300
                            b.start()
                        }
                    })
                    this.showPopupWindow()
                }
            }
        }
    }

    override fun initData() {
        // Only the range for the current mode is sent; the other mode's fields keep their last
        // values for when the user switches back.
        if (isWeek) {
            mViewModel.getTeacgerRankingData(startWeekDate, endWeekDate)  //根据时间获取排名的数据
        } else {
            mViewModel.getTeacgerRankingData(startMonDate, endMonDate)
        }
    }

    override fun createObserver() {
        // Every result, whether success or error, stops the pull-to-refresh spinner first.
        mViewModel.rankingData.observe(viewLifecycleOwner) { resultState ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            parseState(resultState, {
                // An empty list shows the empty state, but replaceData still runs below so stale
                // rows are cleared.
                if (it.size == 0) {
                    loadsir.showEmpty()
                } else {
                    loadsir.showSuccess()
                    // Ranks are 1-based list positions, so rank follows the server's ordering; for
                    // example, the third item gets position 3.
                    for ((index, data) in it.withIndex()) {
                        data.position = index + 1
                    }
                }
                rankingAdapter.replaceData(it)
            }, {
                loadsir.showError()
                showMessage(it.message.toString())
                // After the error view and message are shown, the error code is handed to
                // dealErrorCode.
                dealErrorCode(it.errCode)
            })
        }
    }

    /**
     * Highlights the month tab (orange text and selected background) when true, or greys it out
     * when false. It also sets both arrow icons, which overlaps with setDisplayWeek.
     */
    fun setDisplayMonth(is_month: Boolean) {
        if (is_month) {
            //设置月份按钮为高亮
            mDatabind.llTMonthList.background = resources.getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tvTMonthTag.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.tvTMonthDataDuring.setTextColor(Color.parseColor("#FF844D"))
            //更改图标
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_sel)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_nor)
        } else {
            //取消月份按钮的高亮
            mDatabind.llTMonthList.background = resources.getDrawable(R.drawable.ranking_leftbtn_nor)
            mDatabind.tvTMonthTag.setTextColor(Color.parseColor("#666666"))
            mDatabind.tvTMonthDataDuring.setTextColor(Color.parseColor("#666666"))
            //更改图标
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_nor)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_sel)
        }
    }

    /**
     * Same as setDisplayMonth for the week tab; whichever of the two runs last determines the
     * arrow icons.
     */
    fun setDisplayWeek(is_week: Boolean) {
        if (is_week) {
            //设置周按钮为高亮
            mDatabind.llTWeekList.background = resources.getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tvTWeekTag.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.tvWeekDataDuring.setTextColor(Color.parseColor("#FF844D"))

            //更改图标
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_sel)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_nor)
        } else {
            //取消周按钮的高亮
            mDatabind.llTWeekList.background = resources.getDrawable(R.drawable.ranking_leftbtn_nor)
            mDatabind.tvTWeekTag.setTextColor(Color.parseColor("#666666"))
            mDatabind.tvWeekDataDuring.setTextColor(Color.parseColor("#666666"))
            //更改图标
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_nor)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_sel)
        }
    }


    /**
     * 给周和月处理成日期
     */
    private fun duTime(time: String, title: String): String {
        // Input is "start_end" with dates that begin with a four-digit year and a dash. Dropping
        // the first five characters removes the year, and the remaining dash becomes 月. For
        // example, "本周" with a range gives "本周" + "MM月DD日-MM月DD日".
        val split = time.split("_")
        val start = split[0].substring(5, split[0].length).replace("-", "月")
        val end = split[1].substring(5, split[0].length).replace("-", "月")
        return title + start + "日-" + end + "日"
    }


    /**
     * 时间选择的弹窗
     */
    inner class SelectWeekPopup(context: Context?, s1: String, s2: String, s3: String, type: Int) : BasePopupWindow(context) {
        /**
         * Kotlin runs init blocks and property initializers in declaration order, so the content
         * view must be set here, before the findViewById fields below are evaluated.
         */
        init { setContentView(onCreateContentView()) }
        var one = findViewById<TextView>(R.id.one)
        var two = findViewById<TextView>(R.id.two)
        var three = findViewById<TextView>(R.id.three)
        var cancel = findViewById<TextView>(R.id.cancel)
        var sure = findViewById<TextView>(R.id.sure)

        init {
            // s1 to s3 are the labels of indices 0 to 2 of the active mode's lists, so each row
            // maps to the same index in weekDate or monthDate.
            one.text = s1
            two.text = s2
            three.text = s3
            // Tapping a row only marks it grey, updates the stored range and the tab label; no
            // request is made until "sure". If the user cancels afterwards, the new range stays
            // and is used by the next refresh.
            DoubleClickHelper.click(one) {
                one.setBackgroundColor(Color.parseColor("#F4F4F4"))
                two.setBackgroundColor(Color.parseColor("#FFFFFF"))
                three.setBackgroundColor(Color.parseColor("#FFFFFF"))
                // isWeek is read at tap time from the outer fragment, which is why this is an
                // inner class. The popup can only open from the active tab, so the mode matches
                // the labels shown.
                if (isWeek) {
                    upWeekDate = weekDate[0]
                    val split = upWeekDate.split("_")
                    startWeekDate = split[0]
                    endWeekDate = split[1]
                    mDatabind.tvWeekDataDuring.text = s1
                } else {
                    upMonthDate = monthDate[0]
                    val split = upMonthDate.split("_")
                    startMonDate = split[0]
                    endMonDate = split[1]
                    mDatabind.tvTMonthDataDuring.text = s1
                }
            }
            DoubleClickHelper.click(two) {
                one.setBackgroundColor(Color.parseColor("#FFFFFF"))
                two.setBackgroundColor(Color.parseColor("#F4F4F4"))
                three.setBackgroundColor(Color.parseColor("#FFFFFF"))

                if (isWeek) {
                    //更新网络请求
                    upWeekDate = weekDate[1]
                    val split = upWeekDate.split("_")
                    startWeekDate = split[0]
                    endWeekDate = split[1]
                    mDatabind.tvWeekDataDuring.text = s2
                } else {
                    upMonthDate = monthDate[1]
                    val split = upMonthDate.split("_")
                    startMonDate = split[0]
                    endMonDate = split[1]
                    mDatabind.tvTMonthDataDuring.text = s2
                }
            }
            DoubleClickHelper.click(three) {
                one.setBackgroundColor(Color.parseColor("#FFFFFF"))
                two.setBackgroundColor(Color.parseColor("#FFFFFF"))
                three.setBackgroundColor(Color.parseColor("#F4F4F4"))
                upWeekDate = weekDate[2]
                if (isWeek) {
                    //更新网络请求
                    upWeekDate = weekDate[2]
                    val split = upWeekDate.split("_")
                    startWeekDate = split[0]
                    endWeekDate = split[1]
                    mDatabind.tvWeekDataDuring.text = s3
                } else {
                    upMonthDate = monthDate[2]
                    val split = upMonthDate.split("_")
                    startMonDate = split[0]
                    endMonDate = split[1]
                    mDatabind.tvTMonthDataDuring.text = s3
                }
            }
            // Closes without reloading; any row already tapped has still changed the stored range.
            DoubleClickHelper.click(cancel) {
                dismiss()
            }
            DoubleClickHelper.click(sure) {
                // Requests data for the range chosen in the popup (or the unchanged one), then
                // closes, which also triggers the arrow rotation back.
                initData()
                dismiss()
            }
        }

        /**
         * Inflates the popup layout whose ids one, two, three, cancel and sure are looked up by
         * the fields above.
         */
        fun onCreateContentView(): View {
            return createPopupById(R.layout.select_week_date)
        }
    }
}
