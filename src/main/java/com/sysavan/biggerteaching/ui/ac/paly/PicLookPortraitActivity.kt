/*
 * Shows the pictures of one item fetched by its pid in two linked views: a horizontal strip of
 * thumbnails and a vertical list of full-width pictures. It can also play an audio track. initView
 * starts the view model request, and the observer in createObserver fills pis and recPics from the
 * first result's urls, then calls showPic and initAudio. Once the strip is measured, pis gets four
 * blank entries at each end, so strip index 4 is the first real picture and vertical position p
 * matches strip index p + 4. Both scroll listeners write mCurrentItemPos, which drives the
 * highlight, the counter text and the arrow buttons.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.databinding.PicLookPortaitLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity
import com.sysavan.biggerteaching.ui.adapter.PicShowAapter
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton
import com.sysavan.biggerteaching.ui.custom.PicScrollSpeedLinearLayoutManager
import com.sysavan.biggerteaching.ui.custom.TestCycleImageView
import com.sysavan.biggerteaching.util.AnimationUtils
import com.sysavan.biggerteaching.util.AudioPlayer
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.util.TimeUtil
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.ext.parseState

import net.lucode.hackware.magicindicator.buildins.UIUtil

/**
 * Serves as the drag listener of the floating pen button and the callback of the floating image,
 * so both report their events back to this screen.
 */
class PicLookPortraitActivity : BaseActivity<BaseViewModel, PicLookPortaitLayoutBinding>(),
    CustomeMoveButton.OnSpeakListener,
    TestCycleImageView.CallBack {


    /**
     * Item id read from the launching intent and passed to getExaminationPaper.
     */
    var pid = 0
    /**
     * Becomes the text "null" when the intent has no name extra, because toString is called on the
     * nullable value.
     */
    lateinit var pName: String
    /**
     * True while the bottom area is slid away; the hidePic click flips it.
     */
    var isHideRec: Boolean = false
    var itemW = 0  // 单个item 宽度
    var itemH = 0  // 单个item 高度
    var itemPind: Int = 0   // 单个item左右间距
    var bottomRecH: Int = 0   // 底部pic rec 高度
    var audioPlayer: AudioPlayer? = null
    lateinit var customeMovebutton: CustomeMoveButton
    lateinit var glodImageView: TestCycleImageView
    val requestBookResourcesViewModel: RequestBookResourcesViewModel by viewModels()

    /** 第一页长度 */
    var mOnePageWidth = 200

    /**
     * Adapter of the horizontal strip; it reads itemW, itemH and itemPind each time a cell is
     * bound, so those must be set before its data is replaced.
     */
    var picAdapter = PicAdapter()
    /**
     * Count of real pictures, which is pis.size minus the eight blank pads; shown as the
     * denominator of the counter.
     */
    var picSize: Int = 0   // 数量

    /** 放大倍数 */
    var mScale: Double = 1.2

    /** 当前item */
    var mCurrentItemPos = 0

    /** 当前item长度 */
    var mCurrentItemOffset = 0

    /** item 控制器 */
    val mLineManager = PicScrollSpeedLinearLayoutManager(
        this, LinearLayoutManager.HORIZONTAL,
        false
    )

    /** item 控制器 */
    val mLineManagerPic = LinearLayoutManager(
        this, LinearLayoutManager.VERTICAL,
        false
    )
    /**
     * Strip data. After the strip's post in showPic it holds four blank PicBeans, then the real
     * pictures, then four more blanks; selectPic leaves isSelect true only at mCurrentItemPos.
     */
    var pis: MutableList<PicBean> = mutableListOf()
    /**
     * Data of the vertical list: one entry per real picture, with no padding.
     */
    var recPics: MutableList<PicBean> = mutableListOf()
    /**
     *  @param path 图片路径
     *  @param isSelect true 选中状态
     */
    data class PicBean(var path: String, var isSelect: Boolean = false)

    /**
     * Only starts the request here; the pictures arrive later through the observer registered in
     * createObserver.
     */
    override fun initView(savedInstanceState: Bundle?) {
        pid = intent.getIntExtra("pid", 0)
        pName= intent.getStringExtra("name").toString()
        mDatabind.title.text = pName
        requestBookResourcesViewModel.getExaminationPaper(pid)

        initFloatButton()
    }


    /**
     * Binds one strip cell: sizes it to itemW by itemH with itemPind on both sides, loads the
     * path, and picks the background from isSelect.
     */
    inner class PicAdapter : BaseQuickAdapter<PicBean, BaseViewHolder>(R.layout.pic_p_item_layout) {
        override fun convert(holder: BaseViewHolder, item: PicBean) {
            val img = holder.getView<ImageView>(R.id.img)
            val rlAll = holder.getView<RelativeLayout>(R.id.rl_all)
            val bg = holder.getView<RelativeLayout>(R.id.background)
            rlAll.layoutParams.height = itemH
            rlAll.layoutParams.width = itemW
            setMargins(rlAll, itemPind, 0, itemPind, 0)
            // Blank pad entries have an empty path and get the fallback image instead.
            if (!TextUtils.isEmpty(item.path)) {
                GlideUtil.display(img, item.path)
            } else {
                img.setImageResource(R.mipmap.tm)
            }
            if (item.isSelect) {
                bg.setBackgroundResource((R.drawable.pic_sel_bg))
            } else {
                bg.setBackgroundResource((R.drawable.pic_nor_bg))
            }
        }
    }


    /**
     * Adds the pen button (80 dp square) and the floating image to rlAll, then places both 300 px
     * in from its right and bottom edges.
     */
    private fun initFloatButton() {
        CommonTools.dip2px(this, radiusCustomeMovebutton)

        customeMovebutton = CustomeMoveButton(this)
        val params = RelativeLayout.LayoutParams(
            CommonTools.dip2px(this, customeMovebuttonWDp), CommonTools.dip2px(
                this, customeMovebuttonWDp
            )
        )
        glodImageView = TestCycleImageView(this)
        customeMovebutton.setImageResource(R.mipmap.icon_pizhu)
        glodImageView.setImageResource(R.mipmap.bbbb)
        mDatabind.rlAll.addView(customeMovebutton, params)
        mDatabind.rlAll.addView(glodImageView)
        // Posted because rlAll has no width or height until it has been laid out.
        mDatabind.rlAll.post {
            customeMovebutton.translationX = (mDatabind.rlAll.width - 300).toFloat()
            customeMovebutton.translationY = (mDatabind.rlAll.height - 300).toFloat()
            glodImageView.translationX = (mDatabind.rlAll.width - 300).toFloat()
            glodImageView.translationY = (mDatabind.rlAll.height - 300).toFloat()
        }
        customeMovebutton.setOnSpeakListener(this)
        // A double click on the floating image opens FFGlodActivity.
        DoubleClickHelper.click(glodImageView) {
            startActivity(Intent(this, FFGlodActivity::class.java))
        }
        glodImageView.setCallBack(this)
    }

    override fun layoutId(): Int {
        return R.layout.pic_look_portait_layout
    }

    /**
     * Floating image callback: pauses any playing audio and shows the play icon again, then opens
     * FFGlodActivity.
     */
    override fun click() {
        audioPlayer?.let {
            if (it.isPlaying) {
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                audioPlayer?.pause()
            }
        }
        startActivity(Intent(this,FFGlodActivity::class.java))
    }

    /**
     * Pen button callback: hides both floating views and pauses audio, then starts
     * DoodleLayoutActivity with request code 666.
     */
    override fun onSpeakListener() {
        customeMovebutton.visibility = View.GONE
        glodImageView.visibility = View.GONE
        audioPlayer?.let {
            if (it.isPlaying) {
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                audioPlayer?.pause()
            }
        }
        startActivityForResult(Intent(this, DoodleLayoutActivity::class.java), 666)
    }
    /**
     * Shows the floating views again on return from request 666, whatever the result code is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 666 ){
            customeMovebutton.visibility = View.VISIBLE
            glodImageView.visibility = View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Moves the floating image to the position the pen button reports, so the two move together.
     */
    override fun onViewMove(x: Int, y: Int) {
        glodImageView.translationX = x!!.toFloat()
        glodImageView.translationY = y!!.toFloat()
    }

    /**
     * On success only the first result is used: each url gets the file host prefix, only the first
     * is marked selected in pis, and showPic runs before initAudio. On error the message is shown,
     * and errCode -1 sends the user to login.
     */
    override fun createObserver() {
        requestBookResourcesViewModel.exData.observe(this, {
            parseState(it, { it1 ->
                it1[0].urls?.forEachIndexed { index, s ->
                    if (index == 0) {
                        pis.add(PicBean("http://files.example/hbjpt/$s", true))
                        recPics.add(PicBean("http://files.example/hbjpt/$s", true))
                    } else {
                        pis.add(PicBean("http://files.example/hbjpt/$s", false))
                        recPics.add(PicBean("http://files.example/hbjpt/$s", true))
                    }
                }
                showPic()
                initAudio(it1[0].titleUrl)
            }, {
                showMessage(it.errorMsg)
                if (it.errCode == -1) { //重新登录
                    appViewModel.toLogin(this@PicLookPortraitActivity)
                }
            })
        })
    }

    /**
     * Wires both lists and the controls. Each list is set up inside post so its width is known;
     * the strip's post is where pis gets its eight pads and picSize is set.
     */
    fun showPic() {
        // A single picture needs no arrows.
        if (pis.size == 1) {
            mDatabind.leftBtn.visibility = View.GONE
            mDatabind.rightBtn.visibility = View.GONE
        }
        // The vertical adapter is given the measured width so it can size each picture.
        mDatabind.recImgs.post {
            val w = mDatabind.recImgs.width
            val aapter = PicShowAapter(recPics)
            aapter.setW(w)
            mDatabind.recImgs.init(mLineManagerPic, aapter).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Maps the top vertical item to its padded strip index. For example, vertical
                    // item 2 is strip index 6, which the counter shows as 6 - 3 = 3.
                    val position = mLineManagerPic.findFirstVisibleItemPosition() + 4
                    if (mCurrentItemPos != position && !TextUtils.isEmpty(pis[position].path)) {
                        mCurrentItemPos = position
                        mDatabind.tIndex.text = "${position - 3}/$picSize"
                        selectPic(mCurrentItemPos)
                    }
                }

                // When the vertical list settles, the strip scrolls to the same picture.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        leftRightBtnController()
                        mLineManager.smoothScrollToPosition(
                            mDatabind.rec, null, mCurrentItemPos
                        )
                    }
                }
            })
        }


        // LinearSnapHelper settles the strip with a cell centred after a fling.
        mDatabind.rec.init(mLineManager, picAdapter).let { recyclerView ->
            val linearSnapHelper = LinearSnapHelper() //实现Item居中滚动 官方提供的class
            linearSnapHelper.attachToRecyclerView(recyclerView)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // 获取中间view的item position
                    val centerItemPosition = getCurrentViewIndex()
                    // The empty-path check keeps the blank pads from ever becoming the current
                    // item.
                    if (mCurrentItemPos != centerItemPosition && !TextUtils.isEmpty(pis[centerItemPosition].path)
                    ) {
                        mCurrentItemPos = centerItemPosition
                        mDatabind.tIndex.text = "${mCurrentItemPos - 3}/$picSize"
                        selectPic(mCurrentItemPos)
                    }
                }

                // On idle, the vertical list jumps to the matching picture (strip index minus 4),
                // and the arrows and cell scaling are updated. If pad 0 is the first fully visible
                // cell, the strip moves forward by half a cell plus one margin. If the final pad
                // is the last fully visible cell, it moves back by the same amount.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val firstVisibleItemPosition = mLineManager.findFirstCompletelyVisibleItemPosition()
                    val lastVisibleItemPosition = mLineManager.findLastCompletelyVisibleItemPosition()
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        showOnePic(mCurrentItemPos - 4)
                        leftRightBtnController()
                        // 第一 和 最后一个
                        onScrolledChangedCallback()
                        if (firstVisibleItemPosition == 0) {
                            mDatabind.rec.scrollBy(itemW / 2 + itemPind, 0)
                        } else if (lastVisibleItemPosition == pis.size -1) {
                            mDatabind.rec.scrollBy(-(itemW / 2 + itemPind), 0)
                        }
                    }
                }
            })
            recyclerView.post {
                itemPind = UIUtil.dip2px(recyclerView.context, 10.0)// pic之间间距
                // Eight cells fill the width, with itemPind on each side of each cell. For
                // example, a 1600 px width and a 30 px margin give itemW = (1600 - 480) / 8 = 140
                // and itemH = 140 / 9 * 5 = 75; the integer division happens before the multiply.
                itemW = (recyclerView.width - itemPind * 16) / 8 // 屏幕共8个pic 宽度
                itemH = (itemW / 9 * 5) // 高度
                mOnePageWidth = itemW + itemPind * 2
                for (j in 0 until (pis.size)) {
                }
                // 添加 前四个数据
                for (i in 0..3) {
                    // Inserting at index 0 four times pushes the real pictures to start at index
                    // 4.
                    pis.add(0, PicBean(""))
                }
                // 添加后四个
                for (i in 0..3) {
                    pis.add(PicBean(""))
                }
                // Index 4 is the first real picture after the leading pads.
                mCurrentItemPos = 4
                picAdapter.replaceData(pis)
                // For example, 5 pictures give a pis.size of 13 and a picSize of 5.
                picSize = pis.size - 8
                mDatabind.tIndex.text = "1/$picSize"
                recyclerView.postDelayed({
                    mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
                }, 500)
            }
        }
        // This height is the slide distance used when hiding or showing the bottom area.
        mDatabind.rlBootomRec.post {
            bottomRecH = mDatabind.rlBootomRec.height
        }
        // Tapping any cell, pads included, scrolls the strip to it; the scroll listeners then
        // update the selection.
        picAdapter.setOnItemClickListener { _, _, position ->
            mLineManager.smoothScrollToPosition(mDatabind.rec, null, position)
        }


        mDatabind.back.setOnClickListener { //返回键
            onBackPressed()
        }
        mDatabind.leftBtn.setOnClickListener {
            // Index 4 is the first real picture, so the left arrow stops there.
            if (mCurrentItemPos > 4) {
                mCurrentItemPos -= 1
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }
        }
        mDatabind.rightBtn.setOnClickListener {
            // pis.size - 5 is the last real picture, because the last four entries are pads.
            if (mCurrentItemPos < pis.size - 5) {
                mCurrentItemPos += 1
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }
        }
        // Toggles the bottom area by translating it bottomRecH over 600 ms; the arrow icon changes
        // 300 ms after the animation starts.
        mDatabind.hidePic.setOnClickListener {
            if (isHideRec) {
                AnimationUtils.objTranslateYAni(
                    mDatabind.rlBottom, 600, bottomRecH, 1
                )
                mDatabind.hidePic.postDelayed({ mDatabind.hidePic.setImageResource(R.mipmap.icon_xiahua) }, 300)

                isHideRec = false
            } else {
                AnimationUtils.objTranslateYAni(
                    mDatabind.rlBottom, 600, bottomRecH, 0
                )
                mDatabind.hidePic.postDelayed({ mDatabind.hidePic.setImageResource(R.mipmap.icon_shangla) }, 300)
                isHideRec = true
            }
        }
    }

    /**
     * 自动滚动
     */
    fun showOnePic(dp: Int) {
        // Puts the given vertical item at the top edge with no offset; the strip listener passes
        // its index minus 4.
        mLineManagerPic.scrollToPositionWithOffset(dp, 0)
    }

    /**
     * Hides the left arrow on the first real picture (index 4) and the right arrow on the last one
     * (pis.size - 5).
     */
    fun leftRightBtnController() {

        if (mCurrentItemPos <= 4) {
            mDatabind.leftBtn.visibility = View.GONE
        } else {
            mDatabind.leftBtn.visibility = View.VISIBLE
        }
        if (mCurrentItemPos >= pis.size - 5) {
            mDatabind.rightBtn.visibility = View.GONE
        } else {
            mDatabind.rightBtn.visibility = View.VISIBLE
        }
    }

    /**
     * 设置选中
     *
     * @param pos 位置
     */
    fun selectPic(pos: Int) {
        // Clears every flag except the one at pos, then rebinds the whole strip. Pads stay
        // unhighlighted as long as pos is a real index.
        for (i in pis.indices) {
            pis[i].isSelect = (i == pos)
        }
        picAdapter.notifyDataSetChanged()
    }

    /**
     * Among the visible cells, stretches the current one to 1.2 times its height and resets the
     * others to normal scale; positions with no attached view give null and are skipped.
     */
    private fun onScrolledChangedCallback() {
        val firstPosition = mLineManager.findFirstVisibleItemPosition()
        val lastPosition = mLineManager.findLastVisibleItemPosition()
        for (index in firstPosition..lastPosition) {
            val item: View? = mDatabind.rec.layoutManager?.findViewByPosition(index)
            // 当前放大 缩小
            if (index == mCurrentItemPos) {
                item?.scaleY = 1.2f
                item?.scaleX = 1.0f
            } else {
                item?.scaleY = 1f
                item?.scaleX = 1f
            }
        }
    }

    /***
     * 获取当前屏幕显示的中间位置item所对应的索引
     */
    fun getCurrentViewIndex(): Int {
        var maxHeight = 0
        val firstVisibleItem = mLineManager.findFirstVisibleItemPosition()
        val lastVisibleItem = mLineManager.findLastVisibleItemPosition()
        for (index in firstVisibleItem..lastVisibleItem) {
            // getChildAt takes a child index, so the first visible adapter position is subtracted.
            val item = mLineManager.getChildAt(index - firstVisibleItem)
            val location = IntArray(2)
           item!!.getLocationOnScreen(location)
            val rect = Rect()
            item.getLocalVisibleRect(rect)

            //获取当前显示Item的高度，并获取其中最大的
            val height = rect.bottom - rect.top
            if (height > maxHeight) {
                maxHeight = height
            }
        }
        return firstVisibleItem+4
    }

    /**
     * Only views whose layout params carry margins are changed; other views keep their layout.
     */
    fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p: ViewGroup.MarginLayoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

    /**
     * Full address of the title audio, set by initAudio; each new AudioPlayer plays this URL.
     */
    var audioUrl = ""
    val radiusCustomeMovebutton = 40f
    val customeMovebuttonWDp = 80f

    /**
     * True before the first play and after completion or stop, so the play icon builds a fresh
     * AudioPlayer instead of resuming.
     */
    var isPlayComplete = true
    /**
     * Leaving the screen stops playback and resets the controls to their idle state, so the next
     * tap starts again from 0.
     */
    override fun onStop() {
        super.onStop()
        audioPlayer?.let {
            if (it.isPlaying) {
                audioPlayer?.stop()
                isPlayComplete = true
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                mDatabind.playStates.text = "开始"
                mDatabind.progress.progress = 0
                mDatabind.time.text = "00:00"
            }
        }
    }

    /**
     * Stops any player before the activity is destroyed.
     */
    override fun onDestroy() {
        audioPlayer?.stop()
        super.onDestroy()
    }

    fun initAudio(titleUrl: String?) {
        // The audio controls only work with a non-empty title path; otherwise the audio views are
        // hidden.
        if (!TextUtils.isEmpty(titleUrl)) {
            audioUrl = "http://files.example/hbjpt/$titleUrl"
            // This separate MediaPlayer only reads the duration for the total-time label and is
            // released once prepared; playback goes through AudioPlayer.
            val mPlayer = MediaPlayer()
            mPlayer.setDataSource(this, Uri.parse(audioUrl))
            mPlayer.prepareAsync()
            mPlayer.setOnPreparedListener {
                // duration is in milliseconds and is divided by 1000 to get seconds before
                // formatting.
                val min = TimeUtil.getMinTimeType00(mPlayer.duration / 1000)
                mDatabind.timeY.text = "/$min"
                mPlayer.release()
            }
            mDatabind.palyImg.setOnClickListener {
                it.visibility = View.GONE
                mDatabind.platAudioGif.visibility = View.VISIBLE
                // A second tap resumes a paused, unfinished playback. After completion the next tap
                // builds a new player that starts from 0.
                if (audioPlayer != null && !isPlayComplete) {
                    audioPlayer?.resume()
                } else {
                    audioPlayer = AudioPlayer(this)
                    audioPlayer?.setTarget(audioUrl)
                    // Progress updates go through runOnUiThread before they touch the views.
                    audioPlayer?.setTextProgressCall { p, currentTime ->
                        runOnUiThread {
                            mDatabind.progress.progress = p
                            mDatabind.time.text = currentTime
                        }
                    }
                    audioPlayer?.setOnCompletionListener {
                        it.stop()
                        isPlayComplete = true
                        mDatabind.palyImg.visibility = View.VISIBLE
                        mDatabind.platAudioGif.visibility = View.GONE
                        mDatabind.playStates.text = "开始"
                        mDatabind.progress.progress = 0
                        mDatabind.time.text = "00:00"
                    }
                    audioPlayer?.start(0)
                    isPlayComplete = false
                }
                mDatabind.playStates.text = "暂停"
            }
            // Pause tap: isPlayComplete stays false, so the next play tap resumes instead of
            // restarting.
            mDatabind.platAudioGif.setOnClickListener {
                mDatabind.palyImg.visibility = View.VISIBLE
                it.visibility = View.GONE
                audioPlayer?.pause()
                mDatabind.playStates.text = "开始"
            }
        } else {
            // With no audio path, the audio row and its label are hidden.
            mDatabind.llAudioView.visibility = View.GONE
            mDatabind.playStates.visibility = View.GONE
        }
    }


}
