/*
 * Shows two ranking pages in a ViewPager2: the school ranking at index 0 and the teacher ranking
 * at index 1. Two text buttons switch between them. A tap moves the pager to that page and sets
 * the text colors, orange for the chosen button and grey for the other. A back button and a
 * centered rules popup complete the screen. The fragments list must be filled before the adapter
 * is set, because the adapter reads its size and items directly.
 */
package com.sysavan.biggerteaching.ui.ac.ranking

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.databinding.RankLayoutBinding
import com.sysavan.biggerteaching.ui.fragment.ranking.SchoolStudentRanking
import com.sysavan.biggerteaching.ui.fragment.ranking.TeacherStudentRanking
import com.sysavan.biggerteaching.util.DoubleClickHelper
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import razerdp.basepopup.BasePopupWindow

class RankingActivity : BaseActivity<BaseViewModel,RankLayoutBinding>() {
    /**
     * Holds the page instances in pager order. The adapter hands back these same objects rather
     * than building new ones, so the order here must match the indices 0 and 1 used by the button
     * handlers.
     */
    val fragments =  mutableListOf<Fragment>()
    override fun initView(savedInstanceState: Bundle?) {
        fragments.add(SchoolStudentRanking())
        fragments.add(TeacherStudentRanking())
        mDatabind.back.setOnClickListener {
            onBackPressed()
        }
        mDatabind.vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
            }
        })
        // Item count comes from the fragments list, and a position maps straight to a list index,
        // so adding a page means adding to the list before this line.
        mDatabind.vp.adapter = object : FragmentStateAdapter(this){
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): Fragment {
                return  fragments[position]
            }
        }

        // Each tap builds a new popup and shows it centered; the popup's close icon dismisses it.
        mDatabind.rlRu.setOnClickListener {
            val popup = RulePopup(this)
            popup.popupGravity = Gravity.CENTER;
            popup.showPopupWindow()
        }


        // Tapping the school button colors its text orange and the teacher button's text grey,
        // then shows page 0.
        mDatabind.tSchool.setOnClickListener {
            it.background = getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tSchool.setTextColor( Color.parseColor("#FF844D"))
            mDatabind.tTeacher.background = getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tTeacher.setTextColor( Color.parseColor("#666666"))
            mDatabind.vp.setCurrentItem(0)
        }
        // Mirrors the school handler: teacher text turns orange, school text turns grey, and the
        // pager moves to page 1.
        mDatabind.tTeacher.setOnClickListener {
            it.background = getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tTeacher.setTextColor( Color.parseColor("#FF844D"))
            mDatabind.tSchool.background = getDrawable(R.drawable.ranking_leftbtn_sel)
            mDatabind.tSchool.setTextColor( Color.parseColor("#666666"))
            mDatabind.vp.setCurrentItem(1)
        }
    }

    override fun layoutId(): Int {
        return R.layout.rank_layout
    }

    /**
     * Kotlin runs init blocks and initializers in declaration order. The content view is therefore
     * set before the second block looks up the close icon, and findViewById depends on that order.
     */
    inner class RulePopup(context: Context?) : BasePopupWindow(context) {
        init { setContentView(onCreateContentView()) }
        var close : ImageView
        init {
            close = findViewById(R.id.close)
            DoubleClickHelper.click(close){
                dismiss()
            }
        }
        fun onCreateContentView(): View {
            return createPopupById(R.layout.phb_rule_popup)
        }

    }


}
