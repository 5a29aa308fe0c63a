/*
 * Shows a ranked homework list that can be filtered by one of three weekly or three monthly
 * periods. initView builds "start_end" period strings for the current week and month and the two
 * before each. It stores them in weekDate and monthDate, with display labels at the same indices
 * in weekDateOP and monthDateOP, and seeds the start/end fields from index 0. Tapping the inactive
 * tab flips isWeek and reloads, while tapping the active tab opens SelectWeekPopup, whose rows
 * overwrite the start/end fields and whose confirm button calls initData. initData sends the
 * active mode's range to the view model, and createObserver numbers the returned rows and fills
 * the adapter or shows the empty or error state.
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
import androidx.recyclerview.widget.RecyclerView
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.databinding.StudentDoHomeLayoutBinding
import com.sysavan.biggerteaching.ui.adapter.ranking.StudentDoHomeWorkRankingAdapter
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.util.TimeUtil
import com.sysavan.biggerteaching.viewmodel.home.RequestRankingViewModel
import com.kingja.loadsir.core.LoadService
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.student_do_home_layout.*
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showEmpty
import me.hgj.jetpackmvvm.demo.app.ext.showError
import me.hgj.jetpackmvvm.demo.app.ext.showLoading
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState
import razerdp.basepopup.BasePopupWindow

/**
 * 描述：作业排行榜
 */
class HomeworkRankingFragment() : BaseFragment<RequestRankingViewModel, StudentDoHomeLayoutBinding>() {

    /**
     * True means week mode. It decides which start/end pair initData sends and which list the
     * popup rows read from.
     */
    private var isWeek: Boolean = true
    /**
     * Assigned in initView from weekDate[0] and later overwritten by popup row taps.
     */
    lateinit var startWeekDate: String
    lateinit var endWeekDate: String
    /**
     * Holds the raw "start_end" string of the row last picked in the popup, before it is split
     * into the start/end fields.
     */
    var upWeekDate = ""
    var upMonthDate = ""
    /**
     * Index 0 is the current week, 1 the previous week and 2 the week before that. The popup
     * indexes 0..2 directly, so the list must hold those three entries in that order.
     */
    var weekDate: MutableList<String> = ArrayList()
    /**
     * Labels for the popup and header, kept at the same index as the matching weekDate entry.
     */
    var weekDateOP: MutableList<String> = ArrayList()
    /**
     * Same layout as weekDate, but for months: index 0 is the current month, then the two previous
     * months, each in "start_end" form.
     */
    var monthDate: MutableList<String> = ArrayList()
    var monthDateOP: MutableList<String> = ArrayList()

    lateinit var startMonDate: String
    lateinit var endMonDate: String

    private val rankingAdapter: StudentDoHomeWorkRankingAdapter by lazy { StudentDoHomeWorkRankingAdapter() }
    lateinit var loadsir: LoadService<Any>

    override fun layoutId(): Int = R.layout.student_do_home_layout

    /**
     * Builds all six period ranges, selects week mode with the current week, and wires the tab and
     * back clicks.
     */
    override fun initView(savedInstanceState: Bundle?) {
        //状态页配置
        loadsir = loadServiceInit(swipeRefresh) {
            //点击重试时触发的操作
            loadsir.showLoading()
            initData()
        }

        recyclerView.init(LinearLayoutManager(context, RecyclerView.VERTICAL, false), rankingAdapter)
        //初始化 SwipeRefreshLayout
        swipeRefresh.init {
            initData()
        }
        mDatabind.back.setOnClickListener { nav().navigateUp() }
        // The first ten characters are the date part, in the same yyyy-MM-dd form later produced
        // by SimpleDateFormat, so both calls to the week helper get the same input shape.
        val time0 = TimeUtil.getTime(System.currentTimeMillis())
        val currentDate = time0.substring(0, 10)
        //当前周的数据
        val currentWeekDate = TimeUtil.getTheDayInOneWeekStartEnd(currentDate, 1)
        weekDate.add(currentWeekDate)
        weekDateOP.add(duTime(currentWeekDate, "本周"))

        mDatabind.tvWeekDataDuring.setText(weekDateOP[0])
        val item = weekDate[0].split("_")
        startWeekDate = item[0]
        endWeekDate = item[1]

        // All three calendars start at the same instant, but only fromCalendar is moved below.
        val date: Date = Date(TimeUtil.getTime(time0))
        val currentCalendar = Calendar.getInstance()
        val fromCalendar = Calendar.getInstance()
        val toCalendar = Calendar.getInstance()
        //设置当前日期
        currentCalendar.time = date
        fromCalendar.time = date
        toCalendar.time = date
        //前一周
        fromCalendar.add(Calendar.DAY_OF_YEAR, -7)

        val aweekCurrentDate: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(fromCalendar.getTime())
        val aweekCurrentWeekDate = TimeUtil.getTheDayInOneWeekStartEnd(aweekCurrentDate, 1)

        weekDate.add(aweekCurrentWeekDate)
        weekDateOP.add(duTime(aweekCurrentWeekDate, "前一周"))

        //前二周
        fromCalendar.add(Calendar.DAY_OF_YEAR, -7)

        val aweekCurrentDate2: String =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(fromCalendar.getTime())
        val aweekCurrentWeekDate2 = TimeUtil.getTheDayInOneWeekStartEnd(aweekCurrentDate2, 1)
        weekDate.add(aweekCurrentWeekDate2)
        weekDateOP.add(duTime(aweekCurrentWeekDate2, "前二周"))
        //默认正常已周
        setDisplayWeek(isWeek)
        setDisplayMonth(!isWeek)

        //获取当期时间为月
        val currnetMonTime: String = TimeUtil.getLastMonthTime(System.currentTimeMillis(), 0)
        val aWeekBeforeCurrnetMonTime: String = TimeUtil.getLastMonthTime(System.currentTimeMillis(), -1)
        val aTowWeekBeforeCurrnetMonTime: String = TimeUtil.getLastMonthTime(System.currentTimeMillis(), -2)
        monthDate.add(currnetMonTime)
        monthDateOP.add(duTime(currnetMonTime, "本月"))
        monthDate.add(aWeekBeforeCurrnetMonTime)
        monthDateOP.add(duTime(aWeekBeforeCurrnetMonTime, "前一月"))
        monthDate.add(aTowWeekBeforeCurrnetMonTime)
        monthDateOP.add(duTime(aTowWeekBeforeCurrnetMonTime, "前二月"))
        //默认
        val item1 = monthDate[0].split("_")
        mDatabind.tvTMonthDataDuring.setText(monthDateOP[0])
        startMonDate = item1[0]
        endMonDate = item1[1]

        // On the first tap from week mode, this only switches to month mode and reloads with the
        // current month fields. A tap while already in month mode rotates the arrow and opens the
        // month picker.
        mDatabind.llTMonthList.setOnClickListener {
            if (isWeek) {
                isWeek = false
                setDisplayWeek(isWeek)
                setDisplayMonth(!isWeek)
                initData()
            } else {
                val animator = ObjectAnimator.ofFloat(mDatabind.imgM, "rotation", 0f, 180f)
                animator.duration = 300
                animator.start()

                // The popup's rows decide between week and month lists by reading isWeek, which is
                // already false here.
                val popup = SelectWeekPopup(context, monthDateOP[0], monthDateOP[1], monthDateOP[2], 2)
                popup.setPopupGravity(Gravity.BOTTOM)
                // On dismiss, the arrow rotates back from 180 to 0 degrees, so it points down
                // again whether the user cancels or confirms.
                popup.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                    override fun onDismiss() {
                        val animator2 = ObjectAnimator.ofFloat(mDatabind.imgM, "rotation", 180f, 0f)
                        animator2.duration = 300
                        animator2.start()
                    }
                })
                popup.showPopupWindow()
            }
        }
        // This mirrors the month tab: the first tap from month mode switches back and reloads, and
        // a later tap opens the week picker.
        mDatabind.llTWeekList.setOnClickListener {
            if (isWeek == false) {
                isWeek = true
                setDisplayWeek(isWeek)
                setDisplayMonth(!isWeek)
                initData()
            } else {
                val animator = ObjectAnimator.ofFloat(mDatabind.imgW, "rotation", 0f, 180f)
                animator.duration = 300
                animator.start()

                val popup = SelectWeekPopup(context, weekDateOP[0], weekDateOP[1], weekDateOP[2], 1)
                popup.setPopupGravity(Gravity.BOTTOM)
                popup.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                    override fun onDismiss() {
                        val animator2 = ObjectAnimator.ofFloat(mDatabind.imgW, "rotation", 180f, 0f)
                        animator2.duration = 300
                        animator2.start()
                    }
                })
                popup.showPopupWindow()
            }
        }
    }

    /**
     * 创建LiveData数据观察者
     */
    override fun createObserver() {
        // The refresh spinner is stopped before the result is parsed, so it clears on success and
        // on error alike.
        mViewModel.rankingHomeworkData.observe(viewLifecycleOwner) { resultState ->
            swipeRefresh.isRefreshing = false
            parseState(resultState, {
                //请求成功
                if (it.size == 0) {
                    loadsir.showEmpty()
                } else {
                    loadsir.showSuccess()
                    // Rank numbers are 1-based and follow the order the server returned, so the
                    // third item gets position 3.
                    for ((index, value) in it.withIndex()) {
                        value.position = index + 1
                    }
                }
                // This also runs for an empty result, which clears the rows left from the previous
                // period.
                rankingAdapter.replaceData(it)

            }, { error ->
                loadsir.showError()
                showMessage(error.message.toString())
                dealErrorCode(error.errCode)
            })
        }
    }

    /**
     * 网络请求
     */
    override fun initData() {
        // Sends only the pair for the active mode. The other pair keeps its last selection for
        // when the user switches back.
        if (isWeek) {
            mViewModel.getStudentDoHomeworkRankingData(startWeekDate, endWeekDate)
        } else {
            mViewModel.getStudentDoHomeworkRankingData(startMonDate, endMonDate)
        }
    }

    /**
     * Highlights or dims the month tab. It also sets both arrow icons, and because every call in
     * this class follows setDisplayWeek, its icon choice is the final one.
     */
    fun setDisplayMonth(isMonth: Boolean) {
        if (isMonth) {
            mDatabind.llTMonthList.setBackground(resources.getDrawable(R.drawable.ranking_leftbtn_sel))
            mDatabind.tvTMonthTag.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.tvTMonthDataDuring.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_sel)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_nor)
        } else {
            mDatabind.llTMonthList.setBackground(resources.getDrawable(R.drawable.ranking_leftbtn_nor))
            mDatabind.tvTMonthTag.setTextColor(Color.parseColor("#666666"))
            mDatabind.tvTMonthDataDuring.setTextColor(Color.parseColor("#666666"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_nor)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_sel)
        }
    }

    /**
     * Highlights or dims the week tab in orange or grey. The icons it sets are then overwritten by
     * the setDisplayMonth call that follows it.
     */
    fun setDisplayWeek(isWeeked: Boolean) {
        if (isWeeked) {
            mDatabind.llTWeekList.setBackground(resources.getDrawable(R.drawable.ranking_leftbtn_sel))
            mDatabind.tvTWeekTag.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.tvWeekDataDuring.setTextColor(Color.parseColor("#FF844D"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_sel)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_nor)
        } else {
            mDatabind.llTWeekList.setBackground(resources.getDrawable(R.drawable.ranking_leftbtn_nor))
            mDatabind.tvTWeekTag.setTextColor(Color.parseColor("#666666"))
            mDatabind.tvWeekDataDuring.setTextColor(Color.parseColor("#666666"))
            mDatabind.imgM.setImageResource(R.mipmap.icon_w_down_nor)
            mDatabind.imgW.setImageResource(R.mipmap.icon_w_down_sel)
        }
    }

    /**
     * An inner class, so its row handlers can write the fragment's range fields and header labels.
     * A row tap only changes those fields, and no request is sent until "sure". After "cancel",
     * the tapped range stays set and is used by the next swipe refresh.
     */
    inner class SelectWeekPopup(
        context: Context?, s1: String, s2: String, s3: String, type: Int
    ) : BasePopupWindow(context) {
        /**
         * Init blocks run in declaration order, so the content view exists before the second block
         * looks up its views.
         */
        init { setContentView(onCreateContentView()) }
        var one: TextView
        var two: TextView
        var three: TextView
        var cancel: TextView
        var sure: TextView

        init {
            one = findViewById(R.id.one)
            two = findViewById(R.id.two)
            three = findViewById(R.id.three)
            cancel = findViewById(R.id.cancel)
            sure = findViewById(R.id.sure)
            one.setText(s1)
            two.setText(s2)
            three.setText(s3)
            // The tapped row gets a light grey background and the other two turn white, marking
            // the current choice.
            DoubleClickHelper.click(one) {
                one.setBackgroundColor(Color.parseColor("#F4F4F4"))
                two.setBackgroundColor(Color.parseColor("#FFFFFF"))
                three.setBackgroundColor(Color.parseColor("#FFFFFF"))

                // Row one maps to index 0 of whichever list matches the current mode, and the
                // header label shows the same text.
                if (isWeek) {
                    upWeekDate = weekDate[0]
                    val item = upWeekDate.split("_")
                    startWeekDate = item[0]
                    endWeekDate = item[1]
                    mDatabind.tvWeekDataDuring.setText(s1)
                } else {
                    upMonthDate = monthDate[0]
                    val item = upMonthDate.split("_")
                    startMonDate = item[0]
                    endMonDate = item[1]
                    mDatabind.tvTMonthDataDuring.setText(s1)
                }
            }
            // Row two maps to index 1: the previous week or the previous month.
            DoubleClickHelper.click(two) {
                one.setBackgroundColor(Color.parseColor("#FFFFFF"))
                two.setBackgroundColor(Color.parseColor("#F4F4F4"))
                three.setBackgroundColor(Color.parseColor("#FFFFFF"))

                if (isWeek) {
                    upWeekDate = weekDate[1]
                    val item = upWeekDate.split("_")
                    startWeekDate = item[0]
                    endWeekDate = item[1]
                    mDatabind.tvWeekDataDuring.setText(s2)
                } else {
                    upMonthDate = monthDate[1]
                    val item = upMonthDate.split("_")
                    startMonDate = item[0]
                    endMonDate = item[1]
                    mDatabind.tvTMonthDataDuring.setText(s2)
                }
            }
            // Row three maps to index 2: two weeks back or two months back.
            DoubleClickHelper.click(three) {
                one.setBackgroundColor(Color.parseColor("#FFFFFF"))
                two.setBackgroundColor(Color.parseColor("#FFFFFF"))
                three.setBackgroundColor(Color.parseColor("#F4F4F4"))

                upWeekDate = weekDate[2]
                if (isWeek) {
                    upWeekDate = weekDate[2]
                    val item = upWeekDate.split("_")
                    startWeekDate = item[0]
                    endWeekDate = item[1]
                    mDatabind.tvWeekDataDuring.setText(s3)
                } else {
                    upMonthDate = monthDate[2]
                    val item = upMonthDate.split("_")
                    startMonDate = item[0]
                    endMonDate = item[1]
                    mDatabind.tvTMonthDataDuring.setText(s3)
                }
            }
            DoubleClickHelper.click(cancel) {
                dismiss()
            }
            // Requests with the range set by the last row tap, or the earlier range if no row was
            // tapped.
            DoubleClickHelper.click(sure) {
                initData()
                dismiss()
            }
        }

        /**
         * Inflates the popup layout that holds the three rows and the cancel and sure buttons.
         */
        fun onCreateContentView(): View {
            return createPopupById(R.layout.select_week_date)
        }
    }

    /**
     * 截取月和日 eg：本周12月3日-12月9日
     */
    private fun duTime(time: String, title: String): String {
        // Splits "start_end", drops the first five characters (the year and its dash) from each
        // part, and turns the remaining dashes into 月. "yyyy-MM-dd_yyyy-MM-dd" with a title
        // therefore becomes title + "MM月dd日-MM月dd日".
        val xx = time.split("_")
        return title + xx[0].substring(5, xx[0].length)
            .replace(
                "-",
                "月"
            ) + "日" + "-" + xx[1].substring(5, xx[0].length)
            .replace("-", "月") + "日"
    }
}
