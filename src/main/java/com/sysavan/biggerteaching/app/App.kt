/*
 * Sets up process-wide services when the application starts and exposes them through a companion
 * object. onCreate registers the server mapping and MMKV storage, stores the App instance and two
 * app-level view models, installs the crash handler, registers LoadSir page states with success as
 * the default, and starts XSRM validation. The companion's lateinit fields and sDens can only be
 * read after onCreate assigns them. getProxy lazily builds one video cache proxy per App.
 */
package com.sysavan.biggerteaching.app

import android.content.Context
import android.os.Environment
import android.os.Process
import android.util.Log
import android.view.WindowManager
import androidx.multidex.MultiDex
import com.danikula.videocache.HttpProxyCacheServer
import com.sysavan.biggerteaching.util.CrashHandler
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.LoadSir
import com.tencent.bugly.crashreport.CrashReport.UserStrategy
import com.tencent.mmkv.MMKV
import com.zennolia.xsrmservice.XSRMService
import com.zennolia.xsrmservice.XSValidateListener
import java.io.File
import kotlin.properties.Delegates
import me.hgj.jetpackmvvm.base.BaseApp
import me.hgj.jetpackmvvm.demo.app.event.AppViewModel
import me.hgj.jetpackmvvm.demo.app.event.EventViewModel
import me.hgj.jetpackmvvm.demo.app.ext.getProcessName
import me.hgj.jetpackmvvm.demo.app.weight.loadCallBack.EmptyCallback
import me.hgj.jetpackmvvm.demo.app.weight.loadCallBack.ErrorCallback
import me.hgj.jetpackmvvm.demo.app.weight.loadCallBack.LoadingCallback
import me.hgj.jetpackmvvm.demo.app.network.ServerMapping
import me.hgj.jetpackmvvm.ext.util.logd
import me.hgj.jetpackmvvm.ext.util.setJetpackMvvmLog

class App : BaseApp() {
    private var proxy: HttpProxyCacheServer? = null
    override fun onCreate() {
        super.onCreate()
        ServerMapping.install()
        // MMKV keeps its files in an mmkv folder under the app's private files directory, and it
        // must be initialized before any MMKV read.
        MMKV.initialize("${this.filesDir.absolutePath}/mmkv")
        instance = this
        // These are assigned here so the companion's lateinit view model fields are set before any
        // screen reads them.
        eventViewModelInstance = getAppViewModelProvider().get(EventViewModel::class.java)
        appViewModelInstance = getAppViewModelProvider().get(AppViewModel::class.java)
        MultiDex.install(this)
        CrashHandler.getInstance()?.init(this)
        LoadSir.beginBuilder()
                .addCallback(LoadingCallback())
                .addCallback(ErrorCallback())
                .addCallback(EmptyCallback())
                .setDefaultCallback(SuccessCallback::class.java)
                .commit()

        val context: Context = this.applicationContext
        //获取当前包名
        val packageName: String = context.packageName
        //获取当前进程名
        val processName: String? = getProcessName(Process.myPid())
        //设置是否为上报进程
        val strategy: UserStrategy = UserStrategy(context)
        // A process counts as the upload process when its name is unknown or equals the package
        // name, which is the main process.
        strategy.setUploadProcess(processName == null || processName == packageName)

        "".logd()
        //是否打开调试Xlog
        setJetpackMvvmLog(false)

        XSRMService.create(this)
        // 验证
         XSRMService.validate("YOUR_XSRM_APP_KEY", object : XSValidateListener{
            override fun onSuccess(successMessage: String) {
                Log.e("BWServiceSDK", successMessage)
            }
            override fun onFailure(failureMessage: String) {
                Log.e("BWServiceSDK", failureMessage)
            }
        })
        // Screen density in dpi; reading sDens before this assignment throws.
        sDens = resources.displayMetrics.densityDpi
    }

    companion object {
        lateinit var instance: App
        /**
         * Casts the application context to App, so the context must belong to this app. The proxy
         * is built on the first call and reused after that.
         */
        fun getProxy(context: Context): HttpProxyCacheServer? {
            val app = context.applicationContext as App
            return if (app.proxy == null) {
                app.newProxy().also { app.proxy = it }
            } else {
                app.proxy
            }
        }
        lateinit var eventViewModelInstance: EventViewModel
        lateinit var appViewModelInstance: AppViewModel
        var sDens by Delegates.notNull<Int>()
    }

    private fun newProxy(): HttpProxyCacheServer {
        // The cache limit is 1024*1024*1024 = 1,073,741,824 bytes, which is 1 GiB.
        return HttpProxyCacheServer.Builder(this)
                .cacheDirectory(File(cachedDirs))
                .maxCacheSize((1024 * 1024 * 1024).toLong())
                .build()
    }

    val cachedDirs: String
        get() {
            // If getExternalFilesDir returns null, the template yields the text null, giving the
            // relative path null/cache/movies.
            return File("${getExternalFilesDir(Environment.DIRECTORY_MOVIES)}" + "/cache" +
                    "/movies").absolutePath
        }
    val mywmParams: WindowManager.LayoutParams
        get() {
            // Returns the same LayoutParams object each time, so a change made through one caller
            // is seen by all callers.
            return wmParams
        }
    private var wmParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
}
