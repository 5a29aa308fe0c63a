/*
 * Shows a reward screen with the names and coin count taken from the launching intent, spins a
 * view and plays particle gift effects in a libGDX fragment. initView copies the gift images to
 * external storage, builds a SoundPool and registers two broadcast receivers before it looks up
 * the fragment. Once the AHSJBID sample loads, a coroutine runs six particle plays 300 ms apart
 * and advances playIndex. The particle-over broadcast compares playIndex with playNum to close the
 * screen after the last effect. A separate back-key broadcast needs two presses within two seconds
 * to exit.
 */
package com.sysavan.biggerteaching.ui.ac.gdx

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.Toast

import com.badlogic.gdx.backends.android.AndroidFragmentApplication
import com.badoo.mobile.util.WeakHandler
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.databinding.GdxPlayLayoutBinding
import com.sysavan.biggerteaching.gdx.GDXutils
import com.sysavan.biggerteaching.gdx.GiftParticleEffectView
import com.sysavan.biggerteaching.gdx.GiftParticleFragment
import com.sysavan.biggerteaching.util.UI_Utility

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.util.LogUtils

class GdxPlayActivity : BaseActivity<BaseViewModel, GdxPlayLayoutBinding>(),
        AndroidFragmentApplication.Callbacks {

    /**
     * Sample ids stay -1 until soundPool.load returns them; sondpoolIsLoad turns true only after
     * the AHSJBID sample reports a successful load.
     */
    lateinit var soundPool: SoundPool
    var sondpoolIsLoad: Boolean = false
    var comeInId: Int = -1
    var SJBID: Int = -1
    var AHSJBID: Int = -1
    var names:String=""
    var coinsNum=0

    override fun onCreate(savedInstanceState: Bundle?) {
        UI_Utility.setFullScreen(this, false)
        super.onCreate(savedInstanceState)
    }

    override fun layoutId(): Int {
        return R.layout.gdx_play_layout

    }

    override fun exit() {

    }

    /**
     * Time of the last back-key press that showed the toast; 0 means no press yet, so the first
     * press always shows the toast.
     */
    private var m_exitTime: Long = 0
    private val m_weakHandler = WeakHandler()
    lateinit var m_libgdxFgm: GiftParticleFragment
    lateinit var m_receiveBroadCast: ReceiveBroadCast
    lateinit var m_systemreceiveBroadCast: SystemReceiveBroadCast

    lateinit var imageFileDirctoryPath: String
    /**
     * Order matters here: setAssetes must assign imageFileDirctoryPath before any getRandomGift
     * call. The fragment can be looked up after initSoundPool because the load listener only
     * reaches it after a load plus a 2000 ms delay. A missing "stus" extra shows as the text
     * "null", since toString on a null String gives that.
     */
    override fun initView(savedInstanceState: Bundle?) {
        names = intent.getStringExtra("stus").toString()
        coinsNum = intent.getIntExtra("glodnum", 0)
        mDatabind.names.text = names
        mDatabind.jbNum.text = "+ "+coinsNum+" 个金币"
        setAssetes()
        initSoundPool()
        initBroadCastReceiver()
        m_libgdxFgm = supportFragmentManager.findFragmentById(R.id.libgdxFrag) as GiftParticleFragment
        // 动画效果
        startAnimator()


    }

    /**
     * Builds a pool with one stream on the music stream type, so only one clip plays at a time,
     * and loads three raw clips into it.
     */
    fun initSoundPool(){
        val  builder = SoundPool.Builder()
        //传入音频数量
        builder.setMaxStreams(1)
        //AudioAttributes是一个封装音频各种属性的方法
        val  attrBuilder = AudioAttributes.Builder()
        //设置音频流的合适的属性
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        //加载一个AudioAttributes
        builder.setAudioAttributes(attrBuilder.build())
        soundPool = builder.build()
        //通过load方法加载指定音频
        comeInId = soundPool.load(this, R.raw.come_in, 0)
        SJBID = soundPool.load(this, R.raw.sjb, 0)
        AHSJBID = soundPool.load(this, R.raw.an_bbb, 0)
        //当音频加载完成时每将会响应该方法
        soundPool.setOnLoadCompleteListener { pool, sampleId, status ->
            //status：加载成功=0; the celebration starts once, when its own sample has loaded
            if(0 == status && sampleId == AHSJBID) {
                // Only a successful load (status 0) of AHSJBID starts the sequence; the other two
                // samples finishing load, or a failed load, leave it off.
                sondpoolIsLoad = true
                // Waits 2000 ms, posted on the spinning view, before the sound and the particles
                // start.
                mDatabind.sg.postDelayed({
                    soundPool.play(AHSJBID, 1f, 1f, 0, 0, 1f);
                    // startNum runs from 0 to 5 inclusive, so play() is called six times, each
                    // after a 300 ms delay.
                    GlobalScope.async {
                       var  startNum=0
                        val endNum=playNum
                        while (startNum<=endNum){
                            delay(300)
                            play()
                            // playIndex is set after play(), so it equals playNum (5) only once
                            // the sixth effect has been queued.
                            playIndex=startNum
                            if (startNum==endNum){
                                return@async
                            }
                            startNum += 1
                        }

                    }
                },2000)
            }
        }
    }
    var linecount = 0

    /**
     * Shared between the coroutine and ReceiveBroadCast; its match with playNum decides when the
     * screen closes.
     */
    var playIndex=0
    suspend fun play() {
        m_libgdxFgm.PlayAdd(0, getRandomGift(), 0, 200)
    }
    val playNum=5

    private lateinit var ani: ObjectAnimator
    /**
     * Rotates sg from 0 to -360 degrees every 2000 ms at constant speed and repeats forever; the
     * field keeps the animator so onDestroy can cancel it.
     */
    private fun startAnimator(){
        ani = ObjectAnimator.ofFloat(mDatabind.sg, "rotation",0f, -360f)
        ani.duration = 2000
        ani.repeatCount = ObjectAnimator.INFINITE
        ani.interpolator = LinearInterpolator()
        ani.start()
    }

    /**
     * The isInitialized checks cover a destroy that happens before initView has assigned the
     * animator or the pool.
     */
    override fun onDestroy() {
        if (::ani.isInitialized) ani.cancel()
        if (::soundPool.isInitialized) soundPool.release()
        super.onDestroy()
    }
    private fun initBroadCastReceiver() {
        m_receiveBroadCast = ReceiveBroadCast()
        val recFilter = IntentFilter()
        // Priority 800 only affects the order among receivers when the broadcast is sent as
        // ordered.
        recFilter.priority = 800
        recFilter.addAction("youku.laifeng.broadcast.particleover")
        recFilter.addAction("youku.laifeng.broadcast.particlebegin")
        registerReceiver(m_receiveBroadCast, recFilter)
        m_systemreceiveBroadCast = SystemReceiveBroadCast()
        val recFilter1 = IntentFilter()
        recFilter1.priority = 800
        recFilter1.addAction("youku.laifeng.broadcast.giftparticle.backkey")

        registerReceiver(m_systemreceiveBroadCast, recFilter1)
    }

    inner class ReceiveBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Counts every broadcast received; the count is used only as a prefix in the debug
            // log.
            linecount++
            if (intent.action == "youku.laifeng.broadcast.particleover") {
                LogUtils.debugInfo("line:" + linecount + "    broadcast_particle_OVER" + "\n")
                // Closes 1000 ms after a particle ends, but only once the last step is reached;
                // earlier particle-over events only log.
                if (playIndex==playNum){
                    mDatabind.names.postDelayed(Runnable {
                        finish()
                    },1000)
                }
            } else if (intent.action == "youku.laifeng.broadcast.particlebegin") {
                LogUtils.debugInfo("line:" + linecount + "    broadcast_particle_BEGIN" + "\n")
            }
            m_weakHandler.post(Runnable {
            })
        }
    }

    inner class SystemReceiveBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "youku.laifeng.broadcast.giftparticle.backkey") {
                checkquit()
            }

        }
    }

    private fun checkquit(): Boolean {
        // For example, with m_exitTime at 0 the first press shows the toast and stores the current
        // time. A second press 1500 ms later is within 2000 ms and finishes; one 2500 ms later
        // shows the toast again.
        if (System.currentTimeMillis() - m_exitTime > 2000) {
            Toast.makeText(this, "再次点击退出", Toast.LENGTH_SHORT).show()
            m_exitTime = System.currentTimeMillis()
        } else {
            finish()
        }
        return true
    }

    /**
     * Builds the path of the gift image named 25 inside the copied directory and logs when that
     * file is missing; the caller gets the path either way.
     */
    private fun getRandomGift(): String {
        val index = (Math.random() * 23).toInt() + 1
        Log.d("MainActivity", "gift index:$index")

        val newPath = imageFileDirctoryPath + "/25"

        Log.i("wytings", "permission -------------> 0$newPath")
        if (!GiftParticleEffectView.fileIsExist(newPath)) {
            LogUtils.debugInfo("图片资源文件不存在或者路径不正确，请查看测试代码:")
        }
        return newPath
    }

    /**
     * Copies asset entries particle/gifts/1 through 25 into libgdxDemo/particle.gifts under the
     * app's external pictures directory. It copies on every launch when the directory already
     * exists and creates it first when it does not. If mkdirs fails, nothing is copied and only a
     * log line is written.
     */
    private fun setAssetes() {
        var i = 1
        val externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        val file = File(externalFilesDir.toString() + "/libgdxDemo/particle.gifts")
        imageFileDirctoryPath = file.absolutePath
        Log.i("wytings", "permission -------------> 0$imageFileDirctoryPath")
        if (file.exists()) {
            Log.i("wytings", "permission -------------> 1" + file.absolutePath)
            while (i <= 25) {
                GDXutils.copy("particle/gifts/$i", file.toString() + "/" + i)
                ++i
            }
        } else {
            if (file.mkdirs()) {
                Log.i("wytings", "permission -------------> 2" + file.absolutePath)

                while (i <= 25) {
                    GDXutils.copy("particle/gifts/$i", file.toString() + "/" + i)
                    ++i
                }
            } else {
                Log.i("wytings", "permission -------------fail to make file ")
            }
        }
    }
}
