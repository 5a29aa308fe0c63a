/*
 * Shows the pictures and optional audio of one resource, which is fetched by the pid extra, in a
 * full-screen viewer. Each returned url becomes a PicBean for a horizontal thumbnail strip and a
 * full-size ImageView in the pics container, and scrolling the strip decides which full-size image
 * is visible. The strip list is padded with four empty beans at each end, so adapter position p
 * maps to image index p-4, and the counter shows p-3. Audio plays through AudioPlayer, and
 * isPlayComplete decides whether the play view starts a new player or resumes the paused one. Two
 * floating buttons open the doodle and FFGlod screens, and each pauses audio first.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.databinding.PicFullScreenLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton
import com.sysavan.biggerteaching.ui.custom.PicScrollSpeedLinearLayoutManager
import com.sysavan.biggerteaching.ui.custom.TestCycleImageView
import com.sysavan.biggerteaching.util.AnimationUtils
import com.sysavan.biggerteaching.util.AudioPlayer
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.util.TimeUtil
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.ext.parseState
import net.lucode.hackware.magicindicator.buildins.UIUtil

class PicFullScreenActivity : BaseActivity<BaseViewModel, PicFullScreenLayoutBinding>(),CustomeMoveButton.OnSpeakListener,
    TestCycleImageView.CallBack {

    /**
     * Its exData result is consumed in createObserver, which fills pis and then calls showPic and
     * initAudio.
     */
    val requestBookResourcesViewModel: RequestBookResourcesViewModel by viewModels()

    var picAdapter = PicAdapter()
    val mLineManager = PicScrollSpeedLinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
    var mScale = 1.2
    var isHideRec = false
    /**
     * Recomputed in showPic after layout as itemW + 2 * itemPind, because every thumbnail has
     * itemPind margins on both sides.
     */
    var mOnePageWidth = 200        //一页的宽度(因为设置了分割线的宽度)
    var mCurrentItemOffset = 0     //Recycle滚动的偏移量
    /**
     * This is an adapter position that counts the four leading placeholders, so the first real
     * picture is at 4, not 0.
     */
    var mCurrentItemPos = 0       //记录滚动结束后的位置
    /**
     * Once showPic has laid out the strip, this holds four empty beans, then the real pictures,
     * then four more empty beans.
     */
    var pis: MutableList<PicFullScreenActivity.PicBean> = mutableListOf()
    /**
     * Holds one full-size view per real picture in url order, so image index equals adapter
     * position minus 4.
     */
    val imags = mutableListOf<ImageView>()
    var itemW = 0
    var itemPind = 0
    var itemH = 0
    var bottomRecH = 0
    var picSize = 0
    var pid: Int = 0
    lateinit var pName: String
    lateinit var customeMovebutton: CustomeMoveButton//批注按钮
    lateinit var glodImageView: TestCycleImageView//金豆按钮
    val radiusCustomeMovebutton = 40f//半径
    val customeMovebuttonWDp = 80f//宽度
    var audioPlayer: AudioPlayer? = null//音频
    /**
     * True when no playback is in progress, so the next tap on palyImg builds a fresh AudioPlayer
     * instead of resuming.
     */
    var isPlayComplete = true

    override fun layoutId(): Int = R.layout.pic_full_screen_layout

    override fun initView(savedInstanceState: Bundle?) {
        pid = intent.getIntExtra("pid", 0)
        // A missing extra does not throw here, because calling toString on a null String? yields
        // the text "null".
        pName = intent.getStringExtra("name").toString()
        requestBookResourcesViewModel.getExaminationPaper(pid)
        initFloatButton()
    }

    private fun initFloatButton() {
        CommonTools.dip2px(this, radiusCustomeMovebutton)
        customeMovebutton = CustomeMoveButton(this)
        val params = RelativeLayout.LayoutParams(CommonTools.dip2px(this, customeMovebuttonWDp), CommonTools.dip2px(this,
            customeMovebuttonWDp))
        glodImageView = TestCycleImageView(this)
        customeMovebutton.setImageResource(R.mipmap.icon_pizhu)
        glodImageView.setImageResource(R.mipmap.bbbb)
        mDatabind.rlAll.addView(customeMovebutton, params)
        mDatabind.rlAll.addView(glodImageView)
        // Posted so the container has its measured size; both floating views then start 300px in
        // from the right and bottom edges.
        mDatabind.rlAll.post {
            customeMovebutton.translationX = mDatabind.rlAll.width.toFloat() - 300
            customeMovebutton.translationY = mDatabind.rlAll.height.toFloat() - 300
            glodImageView.translationX = mDatabind.rlAll.width.toFloat() - 300
            glodImageView.translationY = mDatabind.rlAll.height.toFloat() - 300
        }
        customeMovebutton.setOnSpeakListener(this)
        // The glod view opens FFGlodActivity through DoubleClickHelper, and its own callback also
        // reaches click() and onViewMove().
        glodImageView.let {
            DoubleClickHelper.click(it) {
                Intent(this, FFGlodActivity::class.java).run {
                    startActivity(this)
                }
            }
        }
        glodImageView.setCallBack(this)
    }

    /**
     * Callback from TestCycleImageView: playing audio is paused and the play icon is shown again
     * before FFGlodActivity opens, so sound does not continue behind it.
     */
    override fun click() {
        audioPlayer?.let {
            if(it.isPlaying){
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                audioPlayer?.pause()
            }
        }
        Intent(this, FFGlodActivity::class.java).run {
            startActivity(this)
        }
    }

    /**
     * Both floating views stay hidden while the doodle screen is open, and onActivityResult shows
     * them again for request code 666.
     */
    override fun onSpeakListener() {
        customeMovebutton.visibility = View.GONE
        glodImageView.visibility = View.GONE
        //如果正在播放音频则暂停
        audioPlayer?.let {
            if(it.isPlaying){
                mDatabind.palyImg.visibility = View.VISIBLE
                mDatabind.platAudioGif.visibility = View.GONE
                audioPlayer?.pause()
            }
        }
        Intent(this, DoodleLayoutActivity::class.java).run {
            startActivityForResult(this, 666)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The buttons come back for any resultCode, including a cancelled doodle.
        if (requestCode == 666) {
            customeMovebutton.visibility = View.VISIBLE
            glodImageView.visibility = View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The glod view follows the coordinates reported by its callback.
     */
    override fun onViewMove(x: Int, y: Int) {
        glodImageView.translationX = x.toFloat()
        glodImageView.translationY = y.toFloat()
    }

    override fun createObserver() {
        requestBookResourcesViewModel.exData.observe(this) { state ->
            //请求成功
            parseState(state, {
                // Only the first item of the result is used, and its first url is marked selected;
                // for urls [a, b, c], three beans are added and only a has isSelect true.
                val bean = it[0]
                bean.urls?.let {
                    it.forEachIndexed { index, s ->
                        if (index == 0)
                            pis.add(PicBean("http://files.example/hbjpt/" + s, true))
                        else pis.add(PicBean("http://files.example/hbjpt/" + s, false))
                    }
                }
                //展示图片
                showPic()
                //音频
                initAudio(it[0].titleUrl)
            }, {
                showMessage(it.errorMsg)
                if (it.errCode == -1)
                        appViewModel.toLogin(this)
            })
        }
    }

    fun initAudio(titleUrl: String?) {
        if(!TextUtils.isEmpty(titleUrl)){
            // This MediaPlayer only reads the duration for the "/mm:ss" label and is released once
            // prepared; playback itself uses AudioPlayer.
            val mediaPlayer = MediaPlayer()
            val url = "http://files.example/hbjpt/"+titleUrl
            mediaPlayer.setDataSource(this, Uri.parse(url))
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnPreparedListener {
                // MediaPlayer reports milliseconds, so the value is divided by 1000 before
                // formatting; 95000 ms becomes 95 seconds.
                val minTimeType00: String = TimeUtil.getMinTimeType00(mediaPlayer.duration / 1000)
                mDatabind.timeY.text = "/"+minTimeType00
                mediaPlayer.release()
            }
            mDatabind.palyImg.setOnClickListener {
                it.visibility = View.GONE
                mDatabind.platAudioGif.visibility = View.VISIBLE
                // A new player is built when none exists yet or the last one completed or was
                // stopped; otherwise the paused player resumes where it left off.
                if (audioPlayer == null || isPlayComplete){
                    audioPlayer = AudioPlayer(this)
                    audioPlayer?.setTarget(url)
                    audioPlayer?.setTextProgressCall { progress, timeStr ->
                        runOnUiThread(Runnable {
                            mDatabind.progress.setProgress(progress)
                            mDatabind.time.text = timeStr
                        })
                    }
                    // On completion the UI resets to the start state and isPlayComplete is set, so
                    // the next tap restarts from 0.
                    audioPlayer?.setOnCompletionListener {
                        it.stop()
                        isPlayComplete = true
                        mDatabind.palyImg.visibility = View.VISIBLE
                        mDatabind.platAudioGif.visibility = View.GONE
                        mDatabind.playStates.text = "开始"
                        mDatabind.progress.setProgress(0)
                        mDatabind.time.text = "00:00"
                    }
                    audioPlayer?.start(0)
                    isPlayComplete = false
                }else{
                    audioPlayer?.resume()
                }
                mDatabind.playStates.text = "暂停"
            }
            // Pausing keeps the player and leaves isPlayComplete false, so the next tap on palyImg
            // resumes.
            mDatabind.platAudioGif.setOnClickListener {
                mDatabind.palyImg.visibility = View.VISIBLE
                it.visibility = View.GONE
                if(audioPlayer!=null)
                      audioPlayer?.pause()
                mDatabind.playStates.text = "开始"
            }
        }else{
            // Without a titleUrl, the whole audio bar and its state label are hidden.
            mDatabind.llAudioView.visibility = View.GONE
            mDatabind.playStates.visibility = View.GONE
        }
    }

    /**展示图片*/
    fun showPic() {
        // With a single picture there is nothing to page to, so both arrows are hidden.
        if(pis.size==1){
           mDatabind.leftBtn.visibility = View.GONE
           mDatabind.rightBtn.visibility = View.GONE
        }
        val recycleView = mDatabind.rec.init(mLineManager, picAdapter)
        // The snap helper settles scrolling on one item, and the position of that item drives the
        // big image.
        val mLinearSnapHelper = LinearSnapHelper()
        mLinearSnapHelper.attachToRecyclerView(recycleView)

        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // getCurrentViewIndex is the first visible position plus 4. Placeholder beans have
                // empty paths and are skipped; for example, if the first visible position is 2,
                // the position becomes 6, the counter reads "3/N" and bean 6 is selected.
                val position: Int = getCurrentViewIndex()
                if (mCurrentItemPos != position && !TextUtils.isEmpty(pis.get(position).path)) {
                    mCurrentItemPos = position
                    mDatabind.tIndex.text  = "${mCurrentItemPos-3}/$picSize"
                    selectPic(mCurrentItemPos)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val firstItemStart: Int = mLineManager.findFirstCompletelyVisibleItemPosition()
                val lastItemStart: Int = mLineManager.findLastCompletelyVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Adapter position minus the four leading placeholders gives the index into
                    // imags.
                    showOnePic(mCurrentItemPos-4)
                    leftRightBtnController()
                    onScrolledChangedCallback()
                    // When a padding end is fully in view, the strip is nudged by half an item
                    // plus one margin back toward the real pictures.
                    if (firstItemStart == 0) {
                        mDatabind.rec.scrollBy(itemW/2 + itemPind!!, 0)
                    } else if (lastItemStart == pis.size - 1) {
                        mDatabind.rec.scrollBy(-(itemW/2 + itemPind!!), 0)
                    }
                }
            }
        })

        // Sizes depend on the measured RecyclerView width, so they are computed after layout.
        // Before this runs, the adapter has no data, so convert never sees zero sizes.
        recycleView?.post(Runnable {
            //初始化基本尺寸与间距
            itemPind = UIUtil.dip2px(recycleView.context, 10.0)//item之间的间距
            // Eight items with a margin on each side fill the width; for a width of 1080 and
            // itemPind 30, (1080 - 480) / 8 gives 75.
            itemW = (recycleView.width - itemPind!! * 16) / 8//8个item的宽度与间距之和=RecyclerView宽度
            // Integer division runs first, so 75 / 9 * 5 gives 8 * 5 = 40, not 41.
            itemH = (itemW / 9*5)
            mOnePageWidth = itemW + itemPind!! * 2
            // Full-size views are created before padding is added, so imags indices match only the
            // real pictures.
            pis.forEachIndexed { index, s ->
                addPicView(s.path,index)
            }
            for(i in 0..3){
                pis.add(0,PicBean(""))
            }
            for(i in 0..3){
                pis.add(PicBean(""))
            }

            mCurrentItemPos = 4//默认的选中位置
            showOnePic(0)
            picAdapter.replaceData(pis)
            // The eight placeholders are excluded, so picSize is the real picture count shown
            // after the slash.
            picSize = pis.size-8
            mDatabind.tIndex.text = "1"+"/$picSize"
            // The delay lets the adapter lay out the new data before the strip scrolls to the
            // first real picture.
            recycleView.postDelayed(Runnable {
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }, 500)
        })
        // The measured height is the distance the hide and show animation moves the bottom panel.
        mDatabind.rlBootomRec.post {
            bottomRecH = mDatabind.rlBootomRec.height
        }
        picAdapter.setOnItemClickListener { adapter, view, position ->
            mLineManager.smoothScrollToPosition(mDatabind.rec, null, position)
        }

        //点击事件
        mDatabind.btnReduce.setOnClickListener {
            onBackPressed()
        }
        mDatabind.leftBtn.setOnClickListener {
            // Position 4 is the first real picture, so the left arrow does nothing there.
            if(mCurrentItemPos > 4){
                mCurrentItemPos = mCurrentItemPos -1
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }
        }
        mDatabind.rightBtn.setOnClickListener {
            // The last real picture is at pis.size - 5, because four placeholders follow it.
            if(mCurrentItemPos<pis.size-5){
                mCurrentItemPos = mCurrentItemPos +1
                mLineManager.smoothScrollToPosition(mDatabind.rec, null, mCurrentItemPos)
            }
        }
        // The toggle flips the bottom panel, and the arrow icon switches 300 ms into the 600 ms
        // animation.
        mDatabind.hidePic.setOnClickListener {
            if(isHideRec){
                AnimationUtils.objTranslateYAni(mDatabind.rlBottom, 600, bottomRecH, 1)
                mDatabind.hidePic.postDelayed({
                    mDatabind.hidePic.setImageResource(R.mipmap.icon_xiahua)
                },300)
                isHideRec= false
            }else{
                AnimationUtils.objTranslateYAni(mDatabind.rlBottom, 600, bottomRecH, 0)
                mDatabind.hidePic.postDelayed({
                    mDatabind.hidePic.setImageResource(R.mipmap.icon_shangla)
                },300)
                isHideRec = true
            }
        }
    }

    /**控制左右显示隐藏*/
    fun leftRightBtnController() {
        // The same bounds as the arrow click handlers apply: positions 4 and pis.size - 5 are the
        // ends of the real pictures.
        if(mCurrentItemPos<=4){
            mDatabind.leftBtn.visibility = View.GONE
        }else{
            mDatabind.leftBtn.visibility = View.VISIBLE
        }
        if(mCurrentItemPos>=pis.size-5){
            mDatabind.rightBtn.visibility = View.GONE
        }else{
            mDatabind.rightBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Each view is tagged with its picture index and starts hidden; showOnePic reveals exactly one
     * of them.
     */
    fun addPicView(path: String,pos:Int) {
        val imageView = ImageView(this)
        val param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.tag = pos
        mDatabind.pics.addView(imageView,param)
        GlideUtil.disPlayRoundPic(this,imageView,UIUtil.dip2px(this,20.0),path)
        imageView.visibility = View.GONE
        imags.add(imageView)
    }
    /**
     * Item sizes come from the activity fields set in showPic's post, so every cell matches the
     * computed strip geometry.
     */
    inner class PicAdapter : BaseQuickAdapter<PicFullScreenActivity.PicBean, BaseViewHolder>(R.layout.pic_item_layout) {
        override fun convert(holder: BaseViewHolder, item: PicFullScreenActivity.PicBean) {
            val img = holder.getView<ImageView>(R.id.img)
            val rlAll = holder.getView<RelativeLayout>(R.id.rl_all)
            img.layoutParams.height = itemH
            img.layoutParams.width = itemW
            setMargins(rlAll, itemPind,0, itemPind,0)
            // Padding beans have empty paths and show the tm placeholder image instead of loading.
            if(TextUtils.isEmpty(item.path)){
                img.setImageResource(R.mipmap.tm)
            }else{
                GlideUtil.display(img,item.path)
            }

            // The background marks the bean that selectPic flagged.
            if(item.isSelect){
                rlAll.setBackgroundResource(R.drawable.pic_sel_bg)
            }else{
                rlAll.setBackgroundResource(R.drawable.pic_nor_bg)
            }
        }

    }

    /**
     * A pos outside 0 until imags.size hides every full-size image.
     */
    fun showOnePic(pos: Int) {
        imags.forEachIndexed { index, imageView ->
            if(index==pos){
                imageView.visibility = View.VISIBLE
            }else{
                imageView.visibility = View.GONE
            }
        }
    }

    /**
     * Exactly one bean is flagged, and the whole list is redrawn so the previous selection loses
     * its highlight.
     */
    fun selectPic(pos:Int) {
        pis.forEachIndexed { index, picBean ->
            picBean.isSelect = index == pos
        }
        picAdapter.notifyDataSetChanged()
    }
    /**
     * Only attached children are scaled, 1.1 wide and 1.2 tall for the current item and back to
     * 1.0 for the rest; positions without a view are skipped by the null checks.
     */
    private fun onScrolledChangedCallback() {
        val firstItemStart: Int = mLineManager.findFirstVisibleItemPosition()
        val lastItemStart: Int = mLineManager.findLastVisibleItemPosition()
        for (i in firstItemStart..lastItemStart) {
            val layoutManager: RecyclerView.LayoutManager? = mDatabind.rec.getLayoutManager()
            val child: View? = layoutManager?.findViewByPosition(i)
            if (i == mCurrentItemPos) {
                child?.scaleY = 1.2f
                child?.scaleX = 1.1f
            } else {
                child?.scaleY = 1.0f
                child?.scaleX = 1.0f
            }
        }
    }

    /**
     * 获取当前选中子View的Index(第一个可见项之后的第4项)
     */
    fun getCurrentViewIndex(): Int {
        // The result does not depend on the loop below and is always the fifth visible position,
        // firstItemStart + 4.
        var max: Int = 0
        val firstItemStart: Int = mLineManager.findFirstVisibleItemPosition()
        val lastItemStart: Int = mLineManager.findLastVisibleItemPosition()
        for (i in firstItemStart..lastItemStart) {
            val child: View = mLineManager.getChildAt(i - firstItemStart) as View
            val location = IntArray(2)
            // location[1]是view距离屏幕顶部的距离: px
            child.getLocationOnScreen(location)
            val rect: Rect = Rect()
            child.getLocalVisibleRect(rect)
            val i1: Int = rect.bottom - rect.top
            if (max < i1) {
                max = i1
            }
        }
        return firstItemStart + 4;
    }

    fun setMargins(
        v: View,
        l: Int,
        t: Int,
        r: Int,
        b: Int
    ) {
        // Margins are applied only when the parameters support them; otherwise the call leaves the
        // view unchanged.
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

    override fun onStop() {
        super.onStop()
        audioPlayer?.let {
            // Only active playback is stopped here, and the UI and isPlayComplete are reset so the
            // next tap starts a new player from the beginning.
            if(it.isPlaying) {
                  audioPlayer?.stop()
                  isPlayComplete = true
                  mDatabind.palyImg.visibility = View.VISIBLE
                  mDatabind.platAudioGif.visibility = View.GONE
                  mDatabind.playStates.text = "开始"
                  mDatabind.progress.setProgress(0)
                  mDatabind.time.text = "00:00"
            }
        }
    }

    /**
     * A paused player is not stopped by onStop, so it is released here.
     */
    override fun onDestroy() {
        audioPlayer?.stop()
        super.onDestroy()
    }
    /**
     * Placeholder beans use an empty path; isSelect only controls the thumbnail background.
     */
    data class PicBean(var path: String, var isSelect:Boolean = false)
}
