/*
 * Displays a set of images fetched by the id passed in the intent. One large 16:9 image is shown
 * at a time, with a horizontal strip of thumbnails underneath that snaps to the current item, plus
 * an optional narration track and two floating buttons. The request result fills pis. showPic then
 * builds one hidden ImageView per image inside the pics container, and pads pis with four empty
 * entries at each end so the first and last real thumbnails can reach the selection slot.
 * Scrolling, tapping a thumbnail or pressing an arrow moves mCurrentItemPos, an index into the
 * padded list, and the large image shown after scrolling stops is the one at mCurrentItemPos minus
 * four. The adapter reads itemW, itemH and itemPind, so they are set before data is bound and
 * recomputed when the body changes size.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.databinding.PicLookLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton
import com.sysavan.biggerteaching.ui.custom.PicScrollSpeedLinearLayoutManager
import com.sysavan.biggerteaching.ui.custom.TestCycleImageView
import com.sysavan.biggerteaching.util.AnimationUtils
import com.sysavan.biggerteaching.util.ArithUtils
import com.sysavan.biggerteaching.util.AudioPlayer
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DipPxUtils
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.util.TimeUtil
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.ext.parseState

import net.lucode.hackware.magicindicator.buildins.UIUtil

class PicLookActivity : BaseActivity<BaseViewModel, PicLookLayoutBinding>(), CustomeMoveButton.OnSpeakListener,
    TestCycleImageView.CallBack {

    /**
     * Supplies exData, which createObserver turns into the picture list and the narration URL.
     */
    val requestBookResourcesViewModel: RequestBookResourcesViewModel by viewModels()

    /**
     * Index into the padded pis list, so real pictures sit at 4 through pis.size - 5; with three
     * pictures the list holds 11 entries and valid values are 4, 5 and 6.
     */
    var mCurrentItemPos = 0
    var mCurrentItemOffset = 0
    var picAdapter = PicAdapter()
    var mScale: Double = 1.2

    var pid = 0
    lateinit var pName: String

    var mOnePageWidth = 200
    val mLineManager = PicScrollSpeedLinearLayoutManager(this@PicLookActivity, RecyclerView.HORIZONTAL, false)
    /**
     * Size of the large image box in its normal layout, filled in once imageBody has been
     * measured; -1 until then.
     */
    var originWidth = -1
    var originHeight = -1
    var isFullScreen = false
    var isHideRec = false

    /**
     * Thumbnail width, height and side margin in pixels, computed from the strip width after
     * layout and read by PicAdapter.convert for every bound row.
     */
    var itemW = 0
    var itemH = 0
    var itemPind = 0
    var bottomRecH = 0
    /**
     * Number of real pictures, which is the padded list size minus the eight placeholders.
     */
    var picSize = 0

    var audioPlayer: AudioPlayer? = null

    lateinit var customeMovebutton: CustomeMoveButton
    lateinit var glodImageView: TestCycleImageView

    /**
     * Holds the real pictures first, then also the four leading and four trailing empty
     * placeholders once showPic has run.
     */
    var pis = mutableListOf<PicBean>()
    /**
     * Large image views in the order of the real pictures, so index k here matches padded index k
     * + 4 in pis.
     */
    val imags = mutableListOf<ImageView>()

    val radiusCustomeMovebutton = 40f  // 悬浮可移动按钮大小
    val customeMovebuttonWDp = 80f

    /**
     * True when no narration is in progress, meaning the next play tap builds a fresh AudioPlayer
     * and starts from zero instead of resuming.
     */
    var isPlayComplete = true

    data class PicBean(
        var path: String,    // 路径
        var isSelect: Boolean = false   // 是否选中
    )

    override fun initView(savedInstanceState: Bundle?) {
        pid = intent.getIntExtra("pid", 0)
        pName = "${intent.getStringExtra("name")}"
        mDatabind.title.text = pName
        /**
         * The picture list and audio arrive later through createObserver; nothing is drawn until
         * then.
         */
        requestBookResourcesViewModel.getExaminationPaper(pid)
        initFloatButton()
    }

    private fun initFloatButton() {
        // 绘画按钮
        val radius = CommonTools.dip2px(this@PicLookActivity, radiusCustomeMovebutton)
        customeMovebutton = CustomeMoveButton(this@PicLookActivity)
        val params = RelativeLayout.LayoutParams(
            CommonTools.dip2px(this@PicLookActivity, customeMovebuttonWDp),
            CommonTools.dip2px(this@PicLookActivity, customeMovebuttonWDp)
        )
        // 功德按钮
        glodImageView = TestCycleImageView(this@PicLookActivity)
        customeMovebutton.setImageResource(R.mipmap.icon_pizhu)
        glodImageView.setImageResource(R.mipmap.bbbb)
        mDatabind.rlAll.addView(customeMovebutton, params)
        mDatabind.rlAll.addView(glodImageView)
        //修复坐标
        mDatabind.rlAll.post {
            // Runs after layout because rlAll reports zero width and height before it has been
            // measured; both buttons start stacked 300 px in from the right and bottom edges.
            customeMovebutton.setTranslationX(mDatabind.rlAll.getWidth() - 300.toFloat())
            customeMovebutton.setTranslationY(mDatabind.rlAll.getHeight() - 300.toFloat())
            glodImageView.setTranslationX(mDatabind.rlAll.getWidth() - 300.toFloat())
            glodImageView.setTranslationY(mDatabind.rlAll.getHeight() - 300.toFloat())
        }
        customeMovebutton.setOnSpeakListener(this)
        DoubleClickHelper.click(glodImageView) {
            startActivity(
                Intent(
                    this@PicLookActivity,
                    FFGlodActivity::class.java
                )
            )
        }
        glodImageView.setCallBack(this)
    }

    /**
     * Pauses narration before leaving so it does not keep playing under the opened screen, then
     * opens FFGlodActivity, the same screen the double-click handler opens.
     */
    override fun click() {
        if (audioPlayer != null) {
            if (audioPlayer!!.isPlaying) {
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                audioPlayer!!.pause()
            }
        }
        startActivity(Intent(this, FFGlodActivity::class.java))
    }

    /**
     * Both floating buttons are hidden while the drawing screen is open and are shown again in
     * onActivityResult.
     */
    override fun onSpeakListener() {
        customeMovebutton.visibility = View.GONE
        glodImageView.visibility = View.GONE
        if (audioPlayer != null) {
            if (audioPlayer!!.isPlaying) {
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                audioPlayer!!.pause()
            }
        }
        // Request code 666 is the only one onActivityResult reacts to.
        startActivityForResult(
            Intent(
                this@PicLookActivity,
                DoodleLayoutActivity::class.java
            ), 666
        )
    }

    /**
     * The buttons come back for any result code, including a cancelled drawing screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 666) {
            customeMovebutton.visibility = View.VISIBLE
            glodImageView.visibility = View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 功德按钮跟随移动
     *
     * @param x
     * @param y
     */
    override fun onViewMove(x: Int, y: Int) {
        // Copies the other button's position so both floating buttons move together.
        glodImageView.setTranslationX(x.toFloat())
        glodImageView.setTranslationY(y.toFloat())
    }


    /**
     * Only the first element of the response is used; a response with no elements makes resp[0]
     * throw.
     */
    override fun createObserver() {
        requestBookResourcesViewModel.exData.observe(this) { ex ->
            parseState(ex, { resp ->
                val item = resp[0]
                // The first picture starts selected so its thumbnail is highlighted before any
                // scroll happens.
                item.urls?.forEachIndexed { index, it ->
                    if (index == 0) {
                        pis.add(
                            PicBean(
                               "http://file.example/hbjpt/" + it, true
                            )
                        )
                    } else {
                        pis.add(
                            PicBean(
                                "http://file.example/hbjpt/" + it, false
                            )
                        )
                    }
                }
                // showPic must run before initAudio finishes nothing in particular, but it needs
                // pis filled, which is why it comes after the loop.
                showPic()
                initAudio(item.titleUrl)

            }, { error ->
                showMessage(error.errorMsg)
                // An error code of -1 sends the user to the login flow after the message is shown.
                if (error.errCode == -1) {
                    appViewModel.toLogin(this)
                }
            })
        }
    }

    /**
     * An empty or null titleUrl hides the whole audio bar; otherwise the play and pause images get
     * their click handlers here.
     */
    fun initAudio(titleUrl: String?) {
        if (!TextUtils.isEmpty(titleUrl)) {
            // This player exists only to read the track length for the total-time label and is
            // released as soon as it is prepared; playback uses a separate AudioPlayer.
            val mediaPlayer = MediaPlayer()
            val url = "http://file.example/hbjpt/" + titleUrl
            mediaPlayer.setDataSource(this@PicLookActivity, Uri.parse(url))
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnPreparedListener {
                // duration is in milliseconds, so 95000 becomes 95 seconds before formatting.
                mDatabind.timeY.text = "/" + TimeUtil.getMinTimeType00(mediaPlayer.duration / 1000)
                mediaPlayer.release()
            }
            mDatabind.palyImg.setOnClickListener { v ->
                v.visibility = View.GONE
                mDatabind.platAudioGif.visibility = View.VISIBLE
                // A paused track resumes from where it stopped; after completion or onStop,
                // isPlayComplete is true and a new player is built instead.
                if (audioPlayer != null && !isPlayComplete) {
                    audioPlayer?.resume()

                } else {
                    audioPlayer = AudioPlayer(this@PicLookActivity)
                    audioPlayer?.setTarget(url)
                    audioPlayer?.setTextProgressCall { progress, timeText ->
                        runOnUiThread {
                            // Progress callbacks may arrive off the main thread, so view updates
                            // are posted through runOnUiThread.
                            mDatabind.progress.progress = progress
                            mDatabind.time.text = timeText
                        }
                    }
                    // On completion the controls, progress bar and time label return to their
                    // starting state and the next tap starts from zero.
                    audioPlayer?.setOnCompletionListener { player ->
                        player.stop()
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
            // Pausing leaves isPlayComplete false, so the next tap on the play image takes the
            // resume branch.
            mDatabind.platAudioGif.setOnClickListener { v ->
                mDatabind.palyImg.visibility = View.VISIBLE
                v.visibility = View.GONE
                audioPlayer?.pause()
                mDatabind.playStates.text = "开始"
            }
        } else {
            mDatabind.llAudioView.visibility = View.GONE
            mDatabind.playStates.visibility = View.GONE
        }
    }

    fun showPic() {

        // With a single picture there is nowhere to move, so both arrows are hidden.
        if (pis.size == 1) {
            mDatabind.leftBtn.visibility = View.GONE
            mDatabind.rightBtn.visibility = View.GONE
        }

        mDatabind.imageBody.post {
            val wed = mDatabind.imageBody.width
            val WVH = (16.0 / 9).toDouble()
            // Height of a 16:9 box for the measured width; a width of 1280 gives 720.
            val `co$as$ceil` = ArithUtils.div(wed.toDouble(), WVH)
            LogUtils.i("holy-->", "setBodyInitStyle->", `co$as$ceil`)
            originWidth = mDatabind.imageBody.width
            originHeight = `co$as$ceil`.toInt()
            setBodyInitStyle()
        }

        // LinearSnapHelper settles the strip so one thumbnail ends in the centre after each fling.
        val rec = mDatabind.rec.init(mLineManager, picAdapter)
        val linear = LinearSnapHelper()
        linear.attachToRecyclerView(rec)
        rec.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val pos = getCurrentViewIndex()
                // Placeholder entries have empty paths, so the selection never moves onto padding.
                if (mCurrentItemPos != pos && !TextUtils.isEmpty(pis[pos].path)) {
                    mCurrentItemPos = pos
                    // Converts the padded index to a one-based counter: position 4 shows 1,
                    // position 6 shows 3.
                    val p = mCurrentItemPos - 3
                    mDatabind.tIndex.text = "$p/$picSize"
                    selectPic(mCurrentItemPos)

                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val firstCompletelyPosition = mLineManager.findFirstCompletelyVisibleItemPosition()
                val lastCompletelyPosition = mLineManager.findLastCompletelyVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The large image is switched only once scrolling stops, using the real index
                    // (padded index minus four).
                    showOnePic(mCurrentItemPos - 4)
                    leftRightBtnController()
                    onScrolledChangedCallback()
                    // If a placeholder at either end is fully in view, the strip is nudged by half
                    // a thumbnail plus a margin back toward the real items.
                    if (firstCompletelyPosition == 0) {
                        //滑动到顶部
                        mDatabind.rec.scrollBy(itemW / 2 + itemPind, 0)
                    } else if (lastCompletelyPosition == pis.size - 1) {
                        //滑动到底部
                        mDatabind.rec.scrollBy(-(itemW / 2 + itemPind), 0)
                    }
                }
            }
        })

        // Sizes depend on the strip width, which is only known after layout.
        rec.post {
            itemPind = UIUtil.dip2px(
                rec.context, 10.0
            )
            // Eight thumbnails per strip width, each with itemPind on both sides; a 1600 px strip
            // with 20 px margins gives (1600 - 320) / 8 = 160.
            itemW = (rec.width - (itemPind) * 16) / 8
            // Integer division runs first, so 160 / 9 * 5 = 17 * 5 = 85.
            itemH = itemW / 9 * 5
            mOnePageWidth = itemW + (itemPind) * 2
            //这里动态添加图纸
            val size = pis.size
            // Large views are added before padding, so the imags index equals the real picture
            // index.
            if (size > 0) {
                var i = 0
                while (i < size) {
                    addPicView(pis[i].path, i)
                    i++
                }
            }
            // Four placeholders are inserted at the front and four appended at the end, so the
            // first real picture sits at padded index 4.
            var i = 0
            while (i <= 3) {
                val picBean = PicBean("", false)
                pis.add(0, picBean)
                i++
            }
            run {
                i = 0
                while (i <= 3) {
                    val picBean = PicBean("", false)
                    pis.add(picBean)
                    i++
                }
            }
            // Points at the first real picture, matching the large image shown by showOnePic(0).
            mCurrentItemPos = 4
            showOnePic(0)
            picAdapter.replaceData(pis)
            // Eight placeholders were added, so three real pictures give 11 - 8 = 3.
            picSize = pis.size - 8
            mDatabind.tIndex.text = "1/$picSize"
            // 延迟滚动到第一张图片
            rec.postDelayed({
                mLineManager.smoothScrollToPosition(
                    mDatabind.rec, null, this@PicLookActivity.mCurrentItemPos
                )
            }, 500)
        }
        // Height used as the travel distance when the bottom panel is hidden or shown.
        mDatabind.rlBootomRec.post { bottomRecH = mDatabind.rlBootomRec.height }
        // The snap helper and onScrolled handler update the selection once the tapped item
        // settles.
        picAdapter.setOnItemClickListener { _, _, i ->
            mLineManager.smoothScrollToPosition(mDatabind.rec, null, i)
        }
        mDatabind.back.setOnClickListener {
            onBackPressed()
        }
        // Leaving full screen restores the saved normal size and recomputes thumbnail sizes;
        // entering full screen recomputes them inside setBodyFullScreen.
        mDatabind.fullscreen.setOnClickListener {
            if (isFullScreen) {
                setBodyInitStyle()
                reInitAdapter()
                mDatabind.fullscreen.setBackgroundResource(R.mipmap.icon_enlarge_image)
                mDatabind.title.visibility = View.VISIBLE
                mDatabind.imageMarkout.visibility = View.GONE
            } else {
                setBodyFullScreen()
                mDatabind.fullscreen.setBackgroundResource(R.mipmap.icon_reduce_image)
                mDatabind.title.visibility = View.GONE
                mDatabind.imageMarkout.visibility = View.VISIBLE
            }
            isFullScreen = !isFullScreen
        }
        mDatabind.leftBtn.setOnClickListener {
            // Stops at index 4 so the selection never lands on a leading placeholder.
            if (mCurrentItemPos > 4) {
                mCurrentItemPos--
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }
        }
        mDatabind.rightBtn.setOnClickListener {
            // With 11 entries, taps are accepted while the index is below 6.
            if (mCurrentItemPos < pis.size - 5) {
                mCurrentItemPos++
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }
        }
        // AnimationUtils.objTranslateYAni is called with 1 when showing the panel and 0 when
        // hiding it; the arrow icon changes 300 ms later.
        mDatabind.hidePic.setOnClickListener {
            if (isHideRec) {
                AnimationUtils.objTranslateYAni(mDatabind.rlBottom, 600, bottomRecH, 1)
                mDatabind.hidePic.postDelayed({
                    mDatabind.hidePic.setImageResource(R.mipmap.icon_xiahua)
                }, 300)
                isHideRec = false
            } else {
                AnimationUtils.objTranslateYAni(mDatabind.rlBottom, 600, bottomRecH, 0)
                mDatabind.hidePic.postDelayed({
                    mDatabind.hidePic.setImageResource(R.mipmap.icon_shangla)
                }, 300)
                isHideRec = true
            }
        }
    }

    /**
     * Hides an arrow when the current index is at that end of the real range, using the same
     * bounds as the arrow click handlers.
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
     * Binds every entry of the padded list, drawing a placeholder image for empty paths and a
     * highlighted frame for the selected entry.
     */
    inner class PicAdapter : BaseQuickAdapter<PicBean, BaseViewHolder>(R.layout.pic_item_layout) {
        override fun convert(holder: BaseViewHolder, item: PicBean) {
            val img = holder.getView<ImageView>(R.id.img)
            val alls = holder.getView<RelativeLayout>(R.id.rl_all)
            // Sizes are set on each bind so rows pick up new values after reInitAdapter.
            img.layoutParams.height = itemH
            img.layoutParams.width = itemW
            setMargins(alls, itemPind, 0, itemPind, 0)
            if (TextUtils.isEmpty(item.path)) {
                img.setImageResource(R.mipmap.tm)
            } else {
                GlideUtil.display(img, item.path)
            }
            if (item.isSelect){
                alls.setBackgroundResource(R.drawable.pic_sel_bg)
            }else{
                alls.setBackgroundResource(R.drawable.pic_nor_bg)
            }
        }

    }


    /**
     * Adds one full-size, hidden image to the pics container and records it in imags; showOnePic
     * later makes exactly one visible.
     */
    fun addPicView(path: String, pos: Int) {
        val img = ImageView(this@PicLookActivity)
        val paramsPic = FrameLayout.LayoutParams(-1, -1)
        img.scaleType = ImageView.ScaleType.FIT_XY
        // The tag holds the real picture index.
        img.tag = pos
        mDatabind.pics.addView(img, paramsPic)
        GlideUtil.disPlayRoundPic(
            this@PicLookActivity,
            img,
            UIUtil.dip2px(this@PicLookActivity, 20.0),
            path
        )
        img.visibility = View.GONE
        imags.add(img)
    }

    /**
     * Restores the box to the 16:9 size measured in showPic, centred horizontally 90 dp below the
     * top.
     */
    fun setBodyInitStyle() {
        val maxHeight = DipPxUtils.dip2px(this@PicLookActivity, 90f)
        val params = RelativeLayout.LayoutParams(originWidth, originHeight)
        params.topMargin = maxHeight
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        mDatabind.imageBody.layoutParams = params
    }

    /**
     * Makes a 16:9 box that covers the whole screen, extending past one edge when the screen ratio
     * differs.
     */
    fun setBodyFullScreen() {
        val deres: Resources = resources
        val metrics = deres.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        val wed = ArithUtils.div(16.0, 9.0)
        val wp = ArithUtils.div(screenWidth.toDouble(), screenHeight.toDouble())
        // On a 2400 x 1080 screen the ratio 2.22 exceeds 1.78, so the width is kept and the height
        // becomes 2400 / 1.78, about 1350.
        if (wp > wed) {
            val len =
                ArithUtils.div(screenWidth.toDouble(), wed).toInt()
            val params = RelativeLayout.LayoutParams(screenWidth, len)
            params.topMargin = 0
            mDatabind.imageBody.layoutParams = params
        } else {
            // On a 1280 x 800 screen the ratio 1.6 is lower, so the height is kept and the width
            // becomes 800 * 1.78, about 1422.
            val len =
                ArithUtils.mul(screenHeight.toDouble(), wed).toInt()
            val params = RelativeLayout.LayoutParams(len, screenHeight)
            params.topMargin = 0
            mDatabind.imageBody.layoutParams = params
        }
        reInitAdapter()
    }

    /**
     * Posted so the strip width is read after the new body size has been laid out; rebinding makes
     * every row use the new sizes.
     */
    fun reInitAdapter() {
        val rec = mDatabind.rec
        rec.post {
            itemPind = UIUtil.dip2px(
                rec.context, 10.0
            )
            itemW = (rec.width - (itemPind) * 16) / 8
            itemH = itemW / 9 * 5
            mOnePageWidth = itemW + (itemPind) * 2
            picAdapter.replaceData(pis)
        }
    }

    /**
     * 只显示第几个图片
     *
     * @param pos
     */
    fun showOnePic(pos: Int) {
        // A negative or too large index hides every image.
        imags.forEachIndexed { index: Int, imgp: ImageView? ->
            if (index == pos) {
                imgp?.visibility = View.VISIBLE
            } else {
                imgp?.visibility = View.GONE
            }
        }
    }

    /**
     * Keeps exactly one entry marked selected and redraws the whole strip to move the highlight.
     */
    fun selectPic(pos: Int) {
        pis.forEachIndexed { index, picBean ->
            if (index == pos) {
                picBean.isSelect = true
            } else {
                picBean.isSelect = false
            }
        }
        picAdapter.notifyDataSetChanged()
    }

    /**
     * 滑动过程中回调缩放设置
     */
    private fun onScrolledChangedCallback() {
        //修改左右缩放比例
        val first = mLineManager.findFirstVisibleItemPosition()
        // Scale is set on every visible view, not only the current one, because recycled views can
        // keep an earlier enlargement.
        val last = mLineManager.findLastVisibleItemPosition()
        for (i in first..last) {
            val layoutManager: RecyclerView.LayoutManager? = mDatabind.rec.layoutManager
            var currentView: View? = null
            if (layoutManager != null) {
                currentView = layoutManager.findViewByPosition(i)
            }
            // The selected thumbnail is drawn 1.1 times wider and 1.2 times taller than the rest.
            if (i == mCurrentItemPos) {
                currentView?.setScaleY(1.2f)
                currentView?.setScaleX(1.1.toFloat())
            } else {
                currentView?.setScaleY(1.0f)
                currentView?.setScaleX(1.0f)
            }
        }
    }

    /**
     * 获取当前视图下的position
     *
     * @return int
     */
    fun getCurrentViewIndex(): Int {
        //可见的显示的第一个 position
        val firstPosition: Int = mLineManager.findFirstVisibleItemPosition()
        var rtn = firstPosition
        val lastPosition: Int = mLineManager.findLastVisibleItemPosition()

        //获得当前显示的最大占比
        var bottomMax = 0
        for (i in firstPosition..lastPosition) {
            val childView = mLineManager.getChildAt(i - firstPosition)
            // Throws if a visible position has no attached child view.
            childView!!.getLocationOnScreen(IntArray(2))
            val rect = Rect()
            childView.getLocalVisibleRect(rect)
            val showHeight: Int = (rect.bottom - rect.top)
            if (showHeight > bottomMax) {
                bottomMax = showHeight
            }
        }
        // The centred thumbnail is taken to be four positions after the first visible one: with
        // position 2 first visible, the result is 6.
        rtn += 4
        return rtn
    }

    /**
     * Does nothing when the view's layout params do not support margins.
     */
    fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

    /**
     * Stopping here sets isPlayComplete so returning to the screen and tapping play starts the
     * track from zero.
     */
    override fun onStop() {
        super.onStop()
        if (audioPlayer != null) {
            if (audioPlayer!!.isPlaying) {
                audioPlayer!!.stop()
                isPlayComplete = true
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                mDatabind.playStates.text = "开始"
            }
        }
    }

    override fun onDestroy() {
        // A paused narration is not stopped by onStop, so it is released here.
        audioPlayer?.stop()
        super.onDestroy()
    }

    /**
     * Layout inflated by BaseActivity and exposed as mDatabind.
     */
    override fun layoutId(): Int {
        return R.layout.pic_look_layout
    }
}
