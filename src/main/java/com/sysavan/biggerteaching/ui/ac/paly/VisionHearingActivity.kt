/*
 * Shows exam questions as swipeable pages, one page per resource item passed in the Intent, and
 * lets the user step through them with up and down buttons. initView reads the items, the start
 * position and the book id from the extras and shows a loading popup. About 200 ms later getDate
 * requests each item in turn and wraps each accepted result in a VisionHearingFragment. iniVp then
 * attaches those fragments to the ViewPager2 and closes the popup. Every fragment shares one
 * OpCall that plays a right or wrong sound, and two floating views over the layout open a drawing
 * screen and a reward screen.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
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
import com.sysavan.biggerteaching.ui.fragment.examination.VisionHearingFragment
import com.sysavan.biggerteaching.ui.interface_.OpCall
import com.sysavan.biggerteaching.ui.popup.ExPopup
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DoubleClickHelper

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.data.repository.request.getHttpRequestCoroutine
import me.hgj.jetpackmvvm.util.LogUtils

/**
 * The activity is the listener for both floating views, so initFloatButton passes this and the
 * callbacks click, onSpeakListener and onViewMove are called from those views.
 */
class VisionHearingActivity : BaseActivity<BaseViewModel,ExaminationPaperLayoutBinding>() , CustomeMoveButton.OnSpeakListener,TestCycleImageView.CallBack{

    var sondpoolIsLoad=false
    /**
     * getDate fills this list in the order responses arrive, and the pager adapter reads it
     * directly, so its size is the page count and the bound the up and down buttons check against.
     */
    val fragments: MutableList<Fragment> = ArrayList()
    lateinit var idsArray:ArrayList<HomeBookResourceItem>
    /**
     * Page shown first once the pager is built; it is 0 when the extra is absent.
     */
    var selectEx:Int=0
    var bookId:Int=0
    lateinit var exPoup: ExPopup
    lateinit var context:Context
    lateinit var customeMovebutton :CustomeMoveButton
    val radiusCustomeMovebutton =40f
    val customeMovebuttonWDp =80f
    lateinit var glodImageView :TestCycleImageView
    lateinit var op: OpCall
    /**
     * onPageSelected and changeEx keep this equal to the visible page, and the navigation
     * listeners compare it with 0 and with fragments.size-1.
     */
    var pagerCurrentPos=0
    lateinit var soundPool: SoundPool
    /**
     * Both ids stay -1 until initSoundPool stores the values returned by load.
     */
    var errorSoundId=-1
    var rightSoundId=-1

    companion object{
        const val EXIDSTAG="exidstag"
        const val SELECTPOSTAG="SelectPos"
        const val BOOKIDTAG="BookId"
    }
    override fun layoutId(): Int {
        return R.layout.examination_paper_layout
    }

    override fun initView(savedInstanceState: Bundle?) {
        context=this
        // Because of the !!, a missing item list throws here, before any view is set up.
        idsArray=intent.extras?.getParcelableArrayList(EXIDSTAG)!!
        selectEx=intent.getIntExtra(SELECTPOSTAG,0)
        bookId=intent.getIntExtra(BOOKIDTAG,0)
        LogUtils.debugInfo(idsArray.toString())
        mDatabind.back.setOnClickListener {
            onBackPressed()
        }
        // With fewer than two items there is nothing to move between, so the navigation bar is
        // hidden.
        if (idsArray.size<2){
            mDatabind.llBootomBtn.visibility= View.GONE
        }

        initSoundPool()
        exPoup= ExPopup(context)
        exPoup.popupGravity=Gravity.CENTER
        exPoup.showPopupWindow()
        // Requests start 200 ms later on the back button's handler, and only a non-empty item list
        // triggers them.
        mDatabind.back.postDelayed({
            if (idsArray.size>0){

                getDate()
            }
        },200)
        mDatabind.up.setOnClickListener {
            // Each button moves one page, and the guards keep the index inside
            // 0..fragments.size-1. For example, with 3 pages the down button does nothing at
            // position 2.
            if (pagerCurrentPos>0){
                changeEx(-1)
            }
        }
        mDatabind.down.setOnClickListener {
            if (pagerCurrentPos<fragments.size-1){
                changeEx(1)
            }
        }

        initFloatButton()

    }

    private fun initFloatButton() {
        // 小球按钮的尺寸

        val r = CommonTools.dip2px(this,radiusCustomeMovebutton)
        customeMovebutton = CustomeMoveButton(this)
        val params = RelativeLayout.LayoutParams(CommonTools.dip2px(this,customeMovebuttonWDp), CommonTools.dip2px(this,customeMovebuttonWDp))

        // One instance is given to every fragment. Type 1 plays the right sound and any other type
        // plays the error sound, both at full volume with no loop.
        op= object :OpCall{
            override fun call(type: Int) {
                if (type==1){
                    soundPool.play(rightSoundId,1f,1f,0,0,1f)
                }else{
                    soundPool.play(errorSoundId,1f,1f,0,0,1f)
                }

            }

            override fun callUrlPlay(url: String) {
            }

        }
        glodImageView=TestCycleImageView(this)
        customeMovebutton.setImageResource(R.mipmap.icon_pizhu)
        glodImageView.setImageResource(R.mipmap.bbbb)
        mDatabind.rlAll.addView(customeMovebutton,params)
        mDatabind.rlAll.addView(glodImageView)
        // The offsets are set after layout because the container's width and height are 0 before
        // it. Both views start 300 px in from its right and bottom edges.
        mDatabind.rlAll.post {
            customeMovebutton.translationX=(mDatabind.rlAll.width-300).toFloat()
            customeMovebutton.translationY=(mDatabind.rlAll.height-300).toFloat()
            glodImageView.translationX=(mDatabind.rlAll.width-300).toFloat()
            glodImageView.translationY=(mDatabind.rlAll.height-300).toFloat()
        }
        customeMovebutton.setOnSpeakListener(this)
        glodImageView.let {
            // A double tap on the second view and the click() callback below open the same reward
            // screen.
            DoubleClickHelper.click(it) {

                var intent = Intent(this, FFGlodActivity::class.java)
                startActivity(intent)
            }
        }
        glodImageView.setCallBack(this)
    }

    override fun click() {
        var intent = Intent(this, FFGlodActivity::class.java)
        startActivity(intent)
    }

    /**
     * Both floating views are hidden before the drawing screen opens with request code 666.
     * onActivityResult shows them again for that code whatever result comes back.
     */
    override fun onSpeakListener() {
        customeMovebutton.visibility=View.GONE
        glodImageView.visibility=View.GONE
        val intent = Intent(this, DoodleLayoutActivity::class.java)
        startActivityForResult(intent, 666)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode==666){
            customeMovebutton.visibility=View.VISIBLE
            glodImageView.visibility=View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewMove(x: Int, y: Int) {
        glodImageView.translationX=x.toFloat()
        glodImageView.translationY=y.toFloat()
    }


    /**
     * The flow sends one request at a time. catch only logs, and the first exception ends the
     * flow, so later items are not requested after it.
     */
    fun getDate()= lifecycleScope.run {  // 在lifecycleScope中启动协程，确保在协程中调用suspend函数
        launch {
            idsArray.asFlow()
                .onEach {  }
                .map {
                    // Each request is made with the item's bookId field.
                    requestData(it.bookId)
                }
                .catch { e -> LogUtils.debugInfo(e.toString()) }
                .collect{
                    // dealErrorCode decides whether a response is used. A used response gives its
                    // first resultData element to the fragment, together with the number of
                    // fragments already built.
                    if (dealErrorCode(it.error)) {
                        LogUtils.debugInfo(it.toString())
                        val groupCount = fragments.size
                        val fragment = VisionHearingFragment(op)
                        fragment.setExamBean(it.resultData[0], groupCount)
                        fragments.add(fragment)
                        // Here the pager is built once every id has produced a fragment. Fragments
                        // are added in idsArray order because the flow handles one request at a
                        // time.
                        if (fragments.size == idsArray.size) {
                            iniVp()
                            exPoup.dismiss()
                        }
                    }
                }
                // Runs once collection ends, normally or through catch. It still builds the pager
                // when some items gave no fragment. For example, 3 items with one rejected
                // response give a pager with 2 pages.
                if (fragments.size < idsArray.size) {
                    iniVp()
                    exPoup.dismiss()
                }

        }
    }


    fun changeEx(type:Int){
        // No bounds check is made here; the click listeners check before calling.
        pagerCurrentPos+=type
        mDatabind.vp.setCurrentItem(pagerCurrentPos)


    }
    /**
     *
     * 初始化vp
     */
    fun iniVp(){
        mDatabind.vp.let {
            // A limit of 50 keeps up to 50 pages on each side attached, so each fragment keeps its
            // state while the user pages back and forth.
            it.offscreenPageLimit=50
            it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){

                // The up arrow shows the disabled image on the first page, and the down arrow
                // shows it on the last page. A single page gets both.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    //当前页码
                    pagerCurrentPos=position
                    if (pagerCurrentPos ==0){
                        pagerCurrentPos =0
                        mDatabind.up.setBackgroundResource(R.mipmap.icon_shangyiti_cant)
                    }else{
                        mDatabind.up.setBackgroundResource(R.mipmap.icon_shangyiti)
                    }
                    if (pagerCurrentPos ==fragments.size-1){
                        pagerCurrentPos = fragments.size-1
                        mDatabind.down.setBackgroundResource(R.mipmap.icon_shangyiti_cant)
                    }else{
                        mDatabind.down.setBackgroundResource(R.mipmap.icon_xiayiti)

                    }
                }
            })
            // The adapter hands back the fragment instances already built in the list instead of
            // making new ones.
            it.adapter=(object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return fragments.size
                }

                override  fun createFragment(position: Int): Fragment {
                    return fragments[position]
                }

            })
        }
        // Jumps to the requested page without animation.
        mDatabind.vp.setCurrentItem(selectEx,false)
    }

    suspend fun requestData(id:Int)= getHttpRequestCoroutine().getExamination(id)

    /**
     * Neither this nor requestExamination is called in getDate. Both fetch the full paper data
     * through getExaminationAllData.
     */
    suspend fun getExaminationData(id: Int): ApiResponse<List<ExaminationPaperBean>> {
        return getHttpRequestCoroutine().getExaminationAllData(id)
    }


    //- ===========================声音================

    private fun initSoundPool() {
        val builder: SoundPool.Builder = SoundPool.Builder()
        //传入音频数量
        builder.setMaxStreams(1)
        //AudioAttributes是一个封装音频各种属性的类
        val attrBuilder: AudioAttributes.Builder = AudioAttributes.Builder()
        //设置音频流的合适的属性
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        //加载一个AudioAttributes
        builder.setAudioAttributes(attrBuilder.build())
        soundPool = builder.build()



        // Loading is asynchronous, and load returns the ids right away, before the sounds are
        // ready to play.
        errorSoundId = soundPool.load(context, R.raw.error, 0)
        rightSoundId = soundPool.load(context, R.raw.right, 0)
        soundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
            if (status == 0) {
                sondpoolIsLoad=true
            }
        }
    }

    override fun onDestroy() {
        // Frees the loaded sounds before the activity is torn down.
        soundPool.release()
        super.onDestroy()
    }

    /**
     * The flow is cold, so every collect sends a new request and emits its single response.
     */
    fun requestExamination(id: Int): Flow<ApiResponse<List<ExaminationPaperBean>>> = flow {
        emit(getHttpRequestCoroutine().getExaminationAllData(id))
    }
}
