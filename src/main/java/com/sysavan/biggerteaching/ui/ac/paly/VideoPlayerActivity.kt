/*
 * Plays a video whose location comes from the "path" extra, with two floating image views laid
 * over it. One is an annotation button that opens DoodleLayoutActivity; the other is a gold-coin
 * image that opens FFGlodActivity. The path has its spaces escaped and is routed through App's
 * proxy, and the resulting proxyUrl feeds both the player and a background thread. That thread
 * grabs the first frame and hands it to mHandler, which shows it as the poster. Both floats are
 * hidden while the doodle screen (request 666) is open and shown again when it returns. The
 * player's clickcall codes toggle the loading overlay or trigger back.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.App
import com.sysavan.biggerteaching.databinding.VideoPlayerLayoutBinding
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton
import com.sysavan.biggerteaching.ui.custom.TestCycleImageView
import com.sysavan.biggerteaching.util.CommonTools
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.example.videomodule.video.BigTeacherVideoPlayer
import com.example.videomodule.video.Jzvd
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.util.LogUtils

class VideoPlayerActivity : BaseActivity<BaseViewModel, VideoPlayerLayoutBinding>(),
    BigTeacherVideoPlayer.ClickCall ,CustomeMoveButton.OnSpeakListener, TestCycleImageView.CallBack {

    private var mPath = ""
    private var mTitle = ""
    var proxyUrl:String = ""
    private var firstFrame: Bitmap? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there. Every message, whatever its content, copies the current firstFrame
     * into the poster; the worker thread writes firstFrame before sending.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            mDatabind.player.posterImageView.setImageBitmap(firstFrame)
        }
    }

    lateinit var customeMovebutton:CustomeMoveButton
    val radiusCustomeMovebutton = 40f

    lateinit var glodImageView:TestCycleImageView
    val customeMovebuttonWDp = 80f

    override fun layoutId(): Int {
        return R.layout.video_player_layout
    }

    override fun initView(savedInstanceState: Bundle?) {
        initFloatButton()

        val path = intent.getStringExtra("path")
        // If the extra is missing, toString on the null gives the text "null" as the title.
        mTitle = intent.getStringExtra("mTitle").toString()
        // On a missing path the floats have already been added, but the player is never set up.
        if (path == null) {
            Toast.makeText(this@VideoPlayerActivity, "获取资源错误", Toast.LENGTH_SHORT).show()
            return
        }
        // Only spaces are escaped. For example, "a b.mp4" becomes "a%20b.mp4".
        mPath = path.replace(" ", "%20")

        val proxy = App.getProxy(this)
        // When getProxy returns null, the safe call yields null and toString turns proxyUrl into
        // the text "null".
        proxyUrl= proxy?.getProxyUrl(mPath).toString()

        initVideo()

    }

    /**
     * 初始化批注浮层 和 金币浮层
     */
    private fun initFloatButton() {
        var radiusPx = CommonTools.dip2px(this,radiusCustomeMovebutton)

        customeMovebutton = CustomeMoveButton(this)
        // The annotation button is 80dp square, converted to pixels. The gold view is added
        // without explicit params.
        val params = RelativeLayout.LayoutParams(
            CommonTools.dip2px(this,customeMovebuttonWDp),
            CommonTools.dip2px(this,customeMovebuttonWDp))

        glodImageView = TestCycleImageView(this)

        customeMovebutton.setImageResource(R.mipmap.icon_pizhu)
        glodImageView.setImageResource(R.mipmap.bbbb)

        mDatabind.rlAll.addView(customeMovebutton,params)
        mDatabind.rlAll.addView(glodImageView)
        // Posting defers this until rlAll has been laid out, so width and height are real. Both
        // views start at the same spot, 300px in from the right and bottom edges. For example, a
        // 1920x1080 layout gives translation (1620, 780).
        mDatabind.rlAll.post(Runnable {
            customeMovebutton.setTranslationX((mDatabind.rlAll.width-300).toFloat())
            customeMovebutton.setTranslationY((mDatabind.rlAll.height-300).toFloat())

            glodImageView.setTranslationX((mDatabind.rlAll.width-300).toFloat())
            glodImageView.setTranslationY((mDatabind.rlAll.height-300).toFloat())
        })

        customeMovebutton.setOnSpeakListener(this)
        // A tap on the gold view goes through DoubleClickHelper before FFGlodActivity is started.
        DoubleClickHelper.click(glodImageView){
            startActivity(Intent(this,FFGlodActivity::class.java))
        }
        //金币浮动效果
        glodImageView.setCallBack(this)

    }
    override fun click() {
        startActivity(Intent(this,FFGlodActivity::class.java))
    }

    /**
     * 批注浮层点击事件
     */
    override fun onSpeakListener() {
        // Both floats are hidden before the doodle screen opens. The 666 request code is what
        // onActivityResult matches to show them again.
        customeMovebutton.visibility=View.GONE
        glodImageView.visibility=View.GONE


        val intent= Intent(this,DoodleLayoutActivity::class.java)
        startActivityForResult(intent,666)

        mDatabind.player.outSideClickStart()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Visibility is restored for any result code, including a cancelled doodle screen.
        if (requestCode == 666 ) {
            customeMovebutton.visibility=View.VISIBLE
            glodImageView.visibility=View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Places the gold view at the reported coordinates as its translation, in the same units the
     * callback supplies.
     */
    override fun onViewMove(x: Int, y: Int) {
        glodImageView.setTranslationX(x.toFloat())
        glodImageView.setTranslationY(y.toFloat())
    }


    // 初始化视频节点
    private fun initVideo() {
        mDatabind.player.setClickCall(this)
        LogUtils.debugInfo("videoUrl-->" + mPath)
       mDatabind.player.setUp(
           proxyUrl,
           mTitle, 1
       )
        mDatabind.player.setBtnText(mTitle)
        // 取视频首帧作为封面
        setFirstFrameDrawable(proxyUrl)
        // SAVE_PROGRESS is set on the Jzvd class rather than on this player, so it applies beyond
        // this screen.
        Jzvd.SAVE_PROGRESS = false

    }

    private fun setFirstFrameDrawable(url: String) {
        // The frame is read off the main thread because the retriever fetches from proxyUrl. Any
        // exception is only printed, and then no message is sent and the poster stays unchanged.
        Thread {
            try {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(url, HashMap())
                    // A time of 0 with OPTION_PREVIOUS_SYNC picks the sync frame at or before the
                    // start. If no frame is returned, the handler sets a null bitmap.
                    firstFrame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                } finally {
                    // The retriever is released in finally, so it is freed even when setDataSource
                    // or getFrameAtTime throws.
                    mmr.release()
                }
                mHandler.sendEmptyMessage(0)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        BigTeacherVideoPlayer.goOnPlayOnResume()
    }

    override fun onPause() {
        super.onPause()
        BigTeacherVideoPlayer.goOnPlayOnPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases all Jzvd players after super.onDestroy.
        Jzvd.releaseAllVideos()
    }

    override fun clickcall(type: Int) {
        // Code 4 hides the loading overlay, 3 shows it and 0 acts like back. Any other code is
        // ignored.
        when(type){
            4 -> {
                mDatabind.rlLoading.visibility = View.GONE
            }
            3 -> {
                mDatabind.rlLoading.visibility = View.VISIBLE
            }
            0 -> {
                onBackPressed()
            }
        }
    }




}
