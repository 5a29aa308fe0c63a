/*
 * Shows a listening question that uses the single-choice layout but builds no options. Here
 * data.url is the audio and data.titleUrl the picture, the reverse of ExamSelectFragment.
 * setExamBean must run before the view is created. The play button hides itself, shows the GIF
 * view and starts playback through palyMp3. Tapping the GIF pauses and swaps the views back. The
 * MediaPlayer is created lazily, reused between plays and released in onStop.
 */
package com.sysavan.biggerteaching.ui.fragment.examination

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.home.ExaminationPaperBean
import com.sysavan.biggerteaching.databinding.ExamSelectLayoutBinding
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.interface_.OpCall

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.util.LogUtils

import net.lucode.hackware.magicindicator.buildins.UIUtil

/**
 * 功能：听觉Fragment
 */
class VisionHearingFragment(var op: OpCall) :
    BaseFragment<BaseViewModel, ExamSelectLayoutBinding>() {
    lateinit var data: ExaminationPaperBean
    var index = 0
    /**
     * Null until the first play and again after onStop.
     */
    var mediaPlayer: MediaPlayer? = null
    val contentArray: MutableList<String> = arrayListOf()
    var hasUrl = true
    fun setExamBean(data: ExaminationPaperBean, index: Int) {
        this.data = data
        this.index = index + 1
    }

    override fun layoutId(): Int = R.layout.exam_select_layout

    override fun initView(savedInstanceState: Bundle?) {
        GlideUtil.disPlayRoundPic(
            context,
            mDatabind.imgBg,
            UIUtil.dip2px(context, 20.0),
            R.mipmap.ex_bg
        )
        createExView()

        mDatabind.palyAudio.setOnClickListener {
            it.visibility = View.GONE
            mDatabind.platAudioGif.visibility = View.VISIBLE
            palyMp3("http://files.example/media/" + data.url)
        }
        mDatabind.platAudioGif.setOnClickListener {
            mDatabind.palyAudio.visibility = View.VISIBLE
            it.visibility = View.GONE
            // Pausing keeps the player's position, but the next play calls palyMp3, which resets
            // and restarts from the beginning.
            mediaPlayer?.pause()
        }
    }

    private fun createExView() {
        data.title?.let { mDatabind.title.text = it }
        // Here url controls the audio button and titleUrl the picture.
        if (!TextUtils.isEmpty(data.url)) {
            mDatabind.palyAudio.visibility = View.VISIBLE
        } else {
            mDatabind.palyAudio.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(data.titleUrl)) {
            GlideUtil.loadImgByImgUrl(
                context,
                "http://files.example/media/${data.titleUrl}",
                mDatabind.exImg
            )
            mDatabind.exImg.visibility = View.VISIBLE
            hasUrl = true
        } else {
            hasUrl = false
            mDatabind.exImg.visibility = View.INVISIBLE
        }
    }

    /**
     * Both branches reset the player, set the source and call prepareAsync; playback starts only
     * in the prepared listener. The source is set only while the fragment has an activity.
     */
    private fun palyMp3(path: String) {
        val uri = Uri.parse(path)
        LogUtils.debugInfo("holy-->", path)
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.reset()
            activity?.apply {
                mediaPlayer?.setDataSource(this, uri)
            }
            mediaPlayer?.prepareAsync() // 同步(mediaplayer.prepare())会阻塞UI主线程,建议采用异步方式
        } else {
            mediaPlayer?.reset()
            activity?.apply {
                mediaPlayer?.setDataSource(this, uri)
            }
            mediaPlayer?.prepareAsync()
        }
        /**
         * mediaPlayer.prepare方法是同步操作，播放本地音频采用同步方法可以很快就准备就绪并开始播放。
         * 但如果面对的是网络音频，建议使用异步方式mediaplayer.prepareAsync()，否则在prepare方法上有可能被阻塞几十秒的时间
         * 当准备就绪后会自动调用OnPreparedListener监听器
         */
        mediaPlayer?.setOnPreparedListener {
            mediaPlayer?.start()
        }
        // 监听播放完毕事件
        mediaPlayer?.setOnCompletionListener {
            // reset returns the player to idle so the next palyMp3 can set a new source, and the
            // play button comes back.
            mediaPlayer?.reset()
            mDatabind.palyAudio.visibility = View.VISIBLE
            mDatabind.platAudioGif.visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // The player is stopped if playing and then released; palyMp3 creates a new one on the next play.
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }


    }

}
