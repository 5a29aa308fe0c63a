/*
 * Shows one single-choice exam question: a title, an optional audio button, an optional picture
 * and two or four lettered answer buttons built in code. The caller must call setExamBean before
 * the view is created, because initView reads data at once. initView calls createExView, which
 * fills the title and picture and splits the options. creatContextView then lays out the option
 * rows, and creatOneContent builds each button and records it in conbtns. A click runs
 * judgeAnswer, which restyles the buttons and reports 1 or 0 through op.call.
 */
package com.sysavan.biggerteaching.ui.fragment.examination

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.home.ExaminationPaperBean
import com.sysavan.biggerteaching.databinding.ExamSelectLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.interface_.OpCall
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DoubleClickHelper

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.util.LogUtils

import net.lucode.hackware.magicindicator.buildins.UIUtil

/**
 * 功能：单选题Fragment
 */
class ExamSelectFragment(var op: OpCall) :
    BaseFragment<BaseViewModel, ExamSelectLayoutBinding>() {
    /**
     * Set only by setExamBean; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: ExaminationPaperBean
    /**
     * Kept one-based: setExamBean(bean, 0) stores 1.
     */
    var index = 0
    val contentArray: MutableList<String> = arrayListOf()
    /**
     * Set by createExView from data.url and read by creatContextView to choose the layout.
     */
    var hasUrl = true
    /**
     * Side margin in dp for both option layouts; btnw is the side of each square letter button in
     * dp.
     */
    val marh = 60.0
    val btnw = 40.0
    /**
     * Buttons in creation order, so a button's position equals its option index; judgeAnswer
     * depends on that match.
     */
    val conbtns: MutableList<Button> = arrayListOf()
    /**
     * Size in dp that Glide resizes image options to.
     */
    val selectImagW = 240
    val selectImagH = 60
    /**
     * One-based number of the correct option; it stays 1 unless data.answer is non-empty when a
     * button is clicked.
     */
    var rightIndex = 1
    fun setExamBean(data: ExaminationPaperBean, index: Int) {
        this.data = data
        this.index = index + 1
    }

    override fun layoutId(): Int = R.layout.exam_select_layout

    override fun initView(savedInstanceState: Bundle?) {
        LogUtils.debugInfo("hhhhhhh-->1${data}")
        GlideUtil.disPlayRoundPic(
            context,
            mDatabind.imgBg,
            UIUtil.dip2px(context, 20.0),
            R.mipmap.ex_bg
        )
        createExView()
        // 播放题目音频
        DoubleClickHelper.click(mDatabind.palyAudio) {
            // Nothing plays while titleUrl is null; playback itself is left to op.callUrlPlay.
            data.titleUrl?.let {
                op.callUrlPlay("http://files.example/media/$it")
            }
        }
    }

    private fun createExView() {
        data.title?.let { mDatabind.title.text = it }
        // Both null and "" hide the audio button.
        if (!TextUtils.isEmpty(data.titleUrl)) {
            mDatabind.palyAudio.visibility = View.VISIBLE
        } else {
            mDatabind.palyAudio.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(data.url)) {
            GlideUtil.loadImgByImgUrl(
                context,
                "http://files.example/media/${data.url}",
                mDatabind.exImg
            )
            mDatabind.exImg.visibility = View.VISIBLE
            hasUrl = true
        } else {
            hasUrl = false
            // INVISIBLE, unlike GONE, keeps the picture's space in the layout.
            mDatabind.exImg.visibility = View.INVISIBLE
        }
        // A null content builds no option buttons at all.
        val content: String? = data.content
        content?.let {
            // Options are separated by "||", so "cat||dog" gives two options. contentArray and
            // conbtns are cleared first, so a recreated view starts from empty lists.
            contentArray.clear()
            conbtns.clear()
            val split: List<String> = it.split("||")
            for (s in split) {
                contentArray.add(s)
            }
            creatContextView()
        }


    }

    /**
     * Only 2 or 4 options produce a layout, so 3 options add nothing. With a picture, all options
     * share one row at the bottom of rlParent. Without one, a centered vertical block holds two
     * rows.
     */
    private fun creatContextView() {
        if (hasUrl && (contentArray.size == 4 || contentArray.size == 2)) {
            val linearLayout = LinearLayout(context)
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                UIUtil.dip2px(context, 60.0)
            )
            params.setMargins(
                UIUtil.dip2px(context, marh),
                0,
                UIUtil.dip2px(context, marh),
                UIUtil.dip2px(context, 50.0)
            )
            // Pins the single option row to the bottom so it sits under the picture.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            mDatabind.rlParent.addView(linearLayout, params)
            for (n in contentArray.indices) {
                val contentParam = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f
                )
                contentParam.gravity = Gravity.CENTER
                linearLayout.addView(creatOneContent(n, contentArray[n]), contentParam)
            }
        } else if (!hasUrl && (contentArray.size == 4 || contentArray.size == 2)) {
            val linearLayout = LinearLayout(context)
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                UIUtil.dip2px(context, marh),
                0,
                UIUtil.dip2px(context, marh),
                UIUtil.dip2px(context, marh)
            )
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            linearLayout.orientation = LinearLayout.VERTICAL
            mDatabind.rlParent.addView(linearLayout, params)

            val linearLayoutLine1 = LinearLayout(context)
            val params1 = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UIUtil.dip2px(context, 60.0)
            )
            val linearLayoutLine2 = LinearLayout(context)
            // Both rows share params1, so each is 60dp high with a top margin of 20 raw pixels,
            // because setMargins takes pixels.
            params1.setMargins(0, 20, 0, 0)
            linearLayout.addView(linearLayoutLine1, params1)
            linearLayout.addView(linearLayoutLine2, params1)

            for (n in contentArray.indices) {

                val contentParam = LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
                )
                contentParam.gravity = Gravity.CENTER
                // Options 0 and 1 go to the first row and 2 and 3 to the second; with only 2
                // options the second row stays empty.
                if (n > 1) {
                    linearLayoutLine2.addView(creatOneContent(n, contentArray[n]), contentParam)
                } else {
                    linearLayoutLine1.addView(creatOneContent(n, contentArray[n]), contentParam)
                }
            }
        }
    }

    /**
     * Builds one horizontal row: a square letter button, then an image for values ending in ".png"
     * or ".jpg" (case-sensitive, so "a.PNG" shows as text) or a text label otherwise. The button
     * is added to conbtns, so the calls must run in option order.
     */
    fun creatOneContent(index: Int, s: String): LinearLayout {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        val button = Button(context)
        val params = LinearLayout.LayoutParams(
            UIUtil.dip2px(context, btnw),
            UIUtil.dip2px(context, btnw)
        )
        params.gravity = Gravity.CENTER_VERTICAL
        // The letter text set here is what judgeAnswer matches clicks by.
        indexToABCD(index, button)
        button.setBackgroundResource(R.mipmap.icon_zuanze_nor)
        button.setOnClickListener {
            judgeAnswer(it as Button)
        }
        linearLayout.addView(button, params)
        conbtns.add(button)
        if (s.endsWith(".png") || s.endsWith(".jpg")) {
            val imageView = ImageView(context)
            val imgP =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imgP.gravity = Gravity.CENTER_VERTICAL
            imageView.setBackgroundColor(Color.parseColor("#FF844D"))
            imgP.setMargins(UIUtil.dip2px(context, 15.0), 0, 0, 0)
            linearLayout.addView(imageView, imgP)
            context?.let {
                // The option string is loaded as given, with no base path added; nothing loads if
                // the fragment has no context.
                Glide.with(it).load(s)
                    .apply(
                        RequestOptions().override(
                            CommonTools.dip2px(context, selectImagW),
                            CommonTools.dip2px(context, selectImagH)
                        )
                    )
                    .into(
                        imageView
                    )
            }
        } else {
            val textView = TextView(context)
            val textParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            textParam.setMargins(UIUtil.dip2px(context, 15.0), 0, 0, 0)
            LogUtils.debugInfo("ididi->>${button.id}")
            textParam.gravity = Gravity.CENTER_VERTICAL
            textView.setTextColor(Color.parseColor("#000000"))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
            textView.text = s
            linearLayout.addView(textView, textParam)
        }


        return linearLayout
    }

    /**
     * Walks every button. The clicked one, matched by its letter, gets the right or error
     * background with transparent text, and every other button is reset. Example: answer "3" gives
     * rightIndex 3, so C is correct; clicking B calls op.call(0), marks B as an error and resets
     * A, C and D.
     */
    private fun judgeAnswer(btn: Button) {
        val tx = btn.text.toString()
        for (index: Int in conbtns.indices) {
            // Re-parsed on every pass; an empty answer keeps the earlier rightIndex.
            if (!TextUtils.isEmpty(data.answer)) {
                rightIndex = data.answer.toInt()
            }
            if (conbtns[index].text == tx) {
                if (index == rightIndex - 1) {
                    conbtns[index].setBackgroundResource(R.mipmap.icon_zuanze_right)
                    // 0x00000000 is fully transparent, so the letter no longer shows on the icon.
                    conbtns[index].setTextColor(0x00000000)
                    op.call(1)
                } else {
                    op.call(0)
                    conbtns[index].setBackgroundResource(R.mipmap.icon_zuanze_error)
                    conbtns[index].setTextColor(0x00000000)
                }
            } else {
                conbtns[index].setBackgroundResource(R.mipmap.icon_zuanze_nor)
                conbtns[index].setTextColor(Color.parseColor("#000000"))
            }
        }
    }

    /**
     * Maps 0 to 3 onto "A" to "D" and tags the button with a matching resource id; any other index
     * leaves the text empty.
     */
    fun indexToABCD(index: Int, btn: Button) {
        when (index) {
            0 -> {
                btn.text = "A"
                btn.tag = R.id.ex_content_btn_a
            }
            1 -> {
                btn.text = "B"
                btn.tag = R.id.ex_content_btn_b
            }
            2 -> {
                btn.text = "C"
                btn.tag = R.id.ex_content_btn_c
            }

            3 -> {
                btn.text = "D"
                btn.tag = R.id.ex_content_btn_d
            }
        }

    }

}
