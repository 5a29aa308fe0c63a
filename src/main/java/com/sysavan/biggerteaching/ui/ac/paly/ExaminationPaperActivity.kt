/*
 * Shows the exam questions of one book as a swipeable pager of fragments built from a network
 * response, and plays feedback sounds and audio URLs for those fragments. initView reads the
 * intent extras, shows a loading popup and, 200 ms later, calls getDate. getDate collects
 * requestExamination, builds one ExamSelectFragment per result item into fragments, then iniVp
 * installs the adapter and page callback. The up/down buttons, changeEx and the page callback all
 * read or write pagerCurrentPos and fragments. The sound pool must be loaded before the shared
 * OpCall plays sounds.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.home.ExaminationPaperBean
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem
import com.sysavan.biggerteaching.data.model.ApiResponse
import com.sysavan.biggerteaching.databinding.ExaminationPaperLayoutBinding
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton
import com.sysavan.biggerteaching.ui.custom.TestCycleImageView
import com.sysavan.biggerteaching.ui.fragment.examination.ExamSelectFragment
import com.sysavan.biggerteaching.ui.interface_.OpCall
import com.sysavan.biggerteaching.ui.popup.ExPopup
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DoubleClickHelper

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.data.repository.request.getHttpRequestCoroutine
import me.hgj.jetpackmvvm.util.LogUtils

/**
 * Acts as the listener for both floating views: CustomeMoveButton reports onSpeakListener, and
 * TestCycleImageView reports onViewMove and the double-click.
 */
class ExaminationPaperActivity : BaseActivity<BaseViewModel, ExaminationPaperLayoutBinding>(),CustomeMoveButton.OnSpeakListener,
    TestCycleImageView.CallBack {
    /**
     * Index of the page opened first, read from the SELECTPOSTAG extra with default 0.
     */
    var selectEx: Int = 0
    /**
     * Index of the shown page, kept in step by onPageSelected and changeEx; the up/down guards
     * compare it against fragments.size.
     */
    var pagerCurrentPos: Int = 0
    lateinit var idsArray:ArrayList<HomeBookResourceItem>
    /**
     * The adapter reads this list directly, so its size is the page count and its entries are the
     * pages.
     */
    val fragments: MutableList<Fragment> = java.util.ArrayList()
    lateinit var customeMovebutton: CustomeMoveButton
    lateinit var glodImageView: TestCycleImageView
    lateinit var op:OpCall
    lateinit var context:Context
    var mediaPlayer: MediaPlayer?=null
    /**
     * Both values are in dp and are converted to pixels with dip2px.
     */
    val radiusCustomeMovebutton: Float =  40F
    val customeMovebuttonWDp = 80F
    /**
     * Stays -1 until initSoundPool stores the id returned by load.
     */
    var errorSoundId: Int = -1
    var rightSoundId: Int = -1
    var bookId = 0
    /**
     * Set to true when a load reports status 0.
     */
    var sondpoolIsLoad=false
    lateinit var soundPool: SoundPool
    lateinit var exPoup:ExPopup
    /**
     * Cancelled in onDestroy, which also stops a request that is still running.
     */
    private val mainScope = MainScope()
    override fun layoutId(): Int {
        return R.layout.examination_paper_layout
    }

    override fun initView(savedInstanceState: Bundle?) {
        context = this
        // The !! throws when the extras or the EXIDSTAG list are absent, so callers must always
        // pass the list.
        idsArray = intent.extras?.getParcelableArrayList<HomeBookResourceItem>(EXIDSTAG)!!
        selectEx = intent.getIntExtra(SELECTPOSTAG,0)
        bookId = intent.getIntExtra(BOOKIDTAG,0)
        LogUtils.debugInfo(idsArray.toString())
        mDatabind.back.setOnClickListener {
            onBackPressed()
        }
        // With fewer than two ids the bottom up/down bar is hidden.
        if (idsArray.size<2){
            mDatabind.llBootomBtn.visibility = View.GONE
        }
        // Must run after context is assigned above, because initSoundPool loads through context.
        initSoundPool()
        exPoup = ExPopup(context)
        exPoup.setPopupGravity(Gravity.CENTER)
        exPoup.showPopupWindow()
        // The request starts 200 ms after the popup is shown, and only when idsArray is non-empty.
        // The popup is dismissed once the request completes or fails.
        mDatabind.back.postDelayed({if (idsArray.size>0)getDate()}, 200)
        // Moves back only when not on the first page, so pagerCurrentPos never drops below 0.
        mDatabind.up.setOnClickListener {
            if(pagerCurrentPos>0)changeEx(-1)
        }
        // Moves forward only below the last index; with 3 fragments and pos 2 a press does
        // nothing.
        mDatabind.down.setOnClickListener {
            if(pagerCurrentPos<fragments.size-1)changeEx(1)
        }
        initFloatButton()
    }

    private fun initFloatButton() {
        val radius = CommonTools.dip2px(this,radiusCustomeMovebutton)
        customeMovebutton = CustomeMoveButton(this)
        val params = RelativeLayout.LayoutParams(
            CommonTools.dip2px(this,customeMovebuttonWDp),
            CommonTools.dip2px(this,customeMovebuttonWDp)
        )
        // Shared by every fragment: type 1 plays the right sound, any other value plays the error
        // sound, and callUrlPlay streams a URL.
        op = object :OpCall{
            override fun call(type: Int) {
                if(type==1){
                    soundPool.play(rightSoundId, 1f, 1f, 0, 0, 1f);
                }else{
                    soundPool.play(errorSoundId, 1f, 1f, 0, 0, 1f);
                }
            }

            override fun callUrlPlay(url:String) {
                palyMp3(url)
            }
        }
        glodImageView = TestCycleImageView(this)
        customeMovebutton.setImageResource(R.mipmap.icon_pizhu)
        glodImageView.setImageResource(R.mipmap.bbbb)
        mDatabind.rlAll.addView(customeMovebutton,params)
        mDatabind.rlAll.addView(glodImageView)
        // post runs after layout, so width and height are measured; both views sit 300 px in from
        // the right and bottom, e.g. width 1080 gives translationX 780.
        mDatabind.rlAll.post {
            customeMovebutton.translationX = (mDatabind.rlAll.width-300).toFloat()
            customeMovebutton.translationY = (mDatabind.rlAll.height-300).toFloat()
            glodImageView.translationX = (mDatabind.rlAll.width-300).toFloat()
            glodImageView.translationY = (mDatabind.rlAll.height-300).toFloat()
        }
        customeMovebutton.setOnSpeakListener(this)
        DoubleClickHelper.click(glodImageView,this::click)
        glodImageView.setCallBack(this)
    }

    /**
     * Reuses one MediaPlayer: reset clears the previous source, prepareAsync returns at once, and
     * playback starts in the prepared listener. Completion resets the player so the next call can
     * set a new source.
     */
    private fun palyMp3(path:String) {
        var uri = Uri.parse(path)
        if(mediaPlayer==null){
            mediaPlayer = MediaPlayer()
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(this,uri)
            mediaPlayer?.prepareAsync()
        }else{
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(this,uri)
            mediaPlayer?.prepareAsync()
        }
        mediaPlayer?.setOnPreparedListener {
            mediaPlayer?.start()
        }

        mediaPlayer?.setOnCompletionListener {
            mediaPlayer?.reset()
        }
    }

    /**
     * A double-click on the gold image view opens FFGlodActivity.
     */
    override fun click(){
        startActivity(Intent(this, FFGlodActivity::class.java))
    }
    /**
     * Hides both floating views while the drawing screen is open; request code 666 is matched in
     * onActivityResult to show them again.
     */
    override fun onSpeakListener() {
        customeMovebutton.visibility = View.GONE
        glodImageView.visibility = View.GONE
        val intent = Intent(this,DoodleLayoutActivity::class.java)
        startActivityForResult(intent,666)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The views come back for any result code, including a cancelled drawing screen.
        if(requestCode==666){
            customeMovebutton.visibility = View.VISIBLE
            glodImageView.visibility = View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The gold image view follows the coordinates that its callback reports.
     */
    override fun onViewMove(x: Int, y: Int) {
        glodImageView.translationX = x.toFloat()
        glodImageView.translationY = y.toFloat()
    }
    /**
     * The request runs on mainScope without blocking the calling thread.
     */
    fun getDate()= mainScope.launch {
        launch {
            // catch only sees errors thrown by the flow itself; it logs the error and closes the
            // popup so the screen does not stay blocked.
            requestExamination(bookId).catch {
                LogUtils.debugInfo(it.toString())
                exPoup.dismiss()
            }.collect {
                // Response items are used only when dealErrorCode accepts the error field.
                if(dealErrorCode(it.error)){
                    LogUtils.debugInfo(it.toString())
                    val oldSize = fragments.size
                    // An empty result leaves the pager without an adapter, so no pages appear.
                    if(it.resultData.size>0){
                        it.resultData.forEachIndexed { index, data ->
                            val fragment = ExamSelectFragment(op)
                            fragment.setExamBean(data,index+1)
                            fragments.add(fragment)
                        }
                        iniVp()
                    }
                }
                // Runs after each emission, whether or not pages were built.
                exPoup.dismiss()
            }
        }
    }
    /**
     * Shifts the index by type (-1 or 1) and scrolls there with animation; onPageSelected then
     * stores the same value.
     */
    fun changeEx(type: Int){
        this.pagerCurrentPos +=type
        mDatabind.vp.setCurrentItem(this.pagerCurrentPos)
    }
    /**
     * Registers a new page callback each time it runs; getDate calls it once per successful
     * response.
     */
    fun iniVp(){
        val vp = mDatabind.vp
        // Keeps up to 50 pages on each side alive, so the fragments keep their state while
        // swiping.
        vp.offscreenPageLimit = 50
        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                pagerCurrentPos = position
                // The first page gets the disabled up icon and the last page the disabled down
                // icon; with one page both are disabled.
                if(pagerCurrentPos==0) {
                    pagerCurrentPos = 0
                    mDatabind.up.setBackgroundResource(R.mipmap.icon_shangyiti_cant)
                }else{
                    mDatabind.up.setBackgroundResource(R.mipmap.icon_shangyiti)
                }
                if(pagerCurrentPos == fragments.size-1){
                    pagerCurrentPos = fragments.size-1
                    mDatabind.down.setBackgroundResource(R.mipmap.icon_shangyiti_cant)
                }else{
                    mDatabind.down.setBackgroundResource(R.mipmap.icon_xiayiti)
                }
            }
        })
        // Returns the prebuilt fragment instances instead of creating new ones.
        vp.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragments.size
            }
            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }
        // Opens the page chosen by the caller without animation.
        mDatabind.vp.setCurrentItem(selectEx,false)
    }
    suspend fun requestData(id:Int): ApiResponse<List<ExaminationPaperBean>> = getHttpRequestCoroutine().getExamination(id)
    suspend fun getExaminationData(id:Int): ApiResponse<List<ExaminationPaperBean>> = getHttpRequestCoroutine().getExaminationAllData(id)
    private  fun initSoundPool(){
        // Only one stream plays at a time, so a new feedback sound can cut off the previous one.
        soundPool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
            AudioAttributes.Builder().setLegacyStreamType(
                AudioManager.STREAM_MUSIC
            ).build()
        ).build()
        errorSoundId = soundPool.load(context, R.raw.error, 0)
        rightSoundId = soundPool.load(context,R.raw.right,0)
        soundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
            if (status==0){
                sondpoolIsLoad = true
            }
        }
    }
    /**
     * Emits a single response, and the request is sent only when the flow is collected.
     */
    fun requestExamination(id:Int) = flow<ApiResponse<List<ExaminationPaperBean>>> { emit(getHttpRequestCoroutine().getExaminationAllData(id)) }

    /**
     * The player is stopped and freed only if it is playing; an idle player is kept for the next
     * palyMp3.
     */
    override fun onStop() {
        super.onStop()
        if(mediaPlayer!=null&&mediaPlayer!!.isPlaying){
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the collection before the players are released.
        mainScope.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
        soundPool.release()
        super.onDestroy()
    }
    /**
     * Keys of the intent extras that initView reads.
     */
    companion object{
        const val EXIDSTAG:String="exidstag"
        const val SELECTPOSTAG = "SelectPos"
        const val BOOKIDTAG = "BookId"
    }
}
