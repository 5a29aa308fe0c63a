/*
 * Catches uncaught exceptions for the whole process, shows a toast, gathers device, app and user
 * details, and uploads device fields with the stack trace before passing the crash on. init must
 * run first: it stores the context that the toast and package lookup use, and it installs the
 * handler as the thread default while remembering the one it replaced. On a crash,
 * uncaughtException calls handleException, which fills the shared mInfo map and then blocks in
 * saveErrorInfo until the upload coroutine ends. Afterwards it waits two seconds and hands the
 * exception to the previous handler or kills the process.
 */
package com.sysavan.biggerteaching.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.sysavan.biggerteaching.data.bean.UserToken
import java.io.PrintWriter
import java.io.StringWriter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import me.hgj.jetpackmvvm.demo.data.repository.request.getHttpRequestCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CrashHandler : Thread.UncaughtExceptionHandler {
  companion object {
    /**
     * Created lazily; getInstance locks only while this is still null and checks again inside the
     * lock, so two racing threads build one handler.
     */
    var mInstance: CrashHandler? = null
      fun getInstance(): CrashHandler? {
          if (null == mInstance) {
              synchronized(CrashHandler::class.java) {
                  if (null == mInstance) {
                      mInstance = CrashHandler()
                  }
              }
          }
          return mInstance
      }
  }

    private var mContext: Context? = null
    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    private val TAG = "CrashHandler"
    /**
     * Keeps insertion order, so the report lists keys in the order collectErrorInfo writes them;
     * the map lives as long as the handler, so a later crash overwrites the same keys.
     */
    private val mInfo: MutableMap<String, String>
    private val mDateFormat: DateFormat

    init {
        mInfo = LinkedHashMap()
        mDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }

    fun init(context: Context) {
        mContext = context
        // A second init in the same process (a new App per test under Robolectric) must not chain
        // the handler to itself, or the hand-over in uncaughtException would loop.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous !== this) mDefaultHandler = previous
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // handleException returns false only for a null throwable. Every real crash is handled
        // here first and then passed to the previous handler, or the process is ended.
        // A report that fails (no network: uploadBug throws) must not skip the hand-over.
        val handled = try { handleException(e) } catch (x: Throwable) { Log.e(TAG, "report failed", x); true }
        if (!handled && mDefaultHandler != null) {
            mDefaultHandler!!.uncaughtException(t, e)
        } else {
            try {
                // The pause keeps the process alive while the toast thread shows its message.
                Thread.sleep(2000)
            } catch (e1: InterruptedException) {
                Log.e(TAG, "error", e)
            }
            // With no earlier handler, the process kills itself instead.
            mDefaultHandler?.uncaughtException(t, e) ?: android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun handleException(e: Throwable?): Boolean {
        if (e == null) {
            return false
        }
        // The toast runs on a new thread that prepares its own Looper, because Toast needs one and
        // the crashing thread may be the main thread, whose message loop the exception has already
        // left; Looper.loop then keeps that thread running.
        object : Thread() {
            override fun run() {
                Looper.prepare()
                Toast.makeText(mContext, "很抱歉,程序出现异常！错误已经上传，工程师马上过来加班！", Toast.LENGTH_SHORT).show()
                Looper.loop()
            }
        }.start()
        collectErrorInfo()
        saveErrorInfo(e)
        return true
    }


    private fun collectErrorInfo() {
        // These fixed values are only fallbacks and are replaced from the package info below when
        // the lookup succeeds.
        mInfo["versionName"] = "1.0.5"
        mInfo["versionCode"] = "150"
        mInfo["phoneVersion"] = "android" + Build.VERSION.RELEASE
        mInfo["phoneBrand"] = Build.BRAND
        mInfo["phoneModel"] = Build.MODEL


        if (CacheUtil.isLogin()) {
            val user = CacheUtil.getUser() as UserToken
            mInfo["uid"] = "" + user.userId
            mInfo["loginCode"] = user.loginCode
            mInfo["userName"] = user.userInfo.nickname + ""
            mInfo["phone"] = user.userInfo.nickname + ""
        } else {
            mInfo["uid"] = "-1"
            mInfo["loginCode"] = "未登陆"
            mInfo["userName"] = "未登陆"
            mInfo["phone"] = "未登陆"
        }

        // mContext is set only by init, so this throws if the handler runs before init.
        val pm = this.mContext!!.packageManager
        try {
            val packageInfo = pm.getPackageInfo(this.mContext!!.packageName, PackageManager.GET_ACTIVITIES)
            packageInfo.versionName?.let { mInfo["versionName"] = it }
            mInfo["versionCode"] = packageInfo.versionCode.toString()
            // Copies every public static field of Build under its own name, reading with a null
            // receiver because the fields are static; a field that fails is logged and skipped
            // without stopping the loop.
            val fields = Build::class.java.fields
            if (fields != null && fields.isNotEmpty()) {
                val length = fields.size

                for (i in 0 until length) {
                    val field = fields[i]
                    field.isAccessible = true

                    try {
                        val name = field.name
                        mInfo[name] = field[null].toString()
                    } catch (e: Exception) {
                        Log.e(TAG, "an error occured when collect crash info", e)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "an error occured when collect package info", e)
        }
    }

    private fun saveErrorInfo(e: Throwable) {
        val sb = StringBuffer()
        // Each entry becomes one key=value line, and the stack trace follows them.
        val iterator: Iterator<*> = mInfo.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next() as MutableMap.MutableEntry<*, *>
            val key = entry.key as String
            val value = entry.value as String
            sb.append("$key=$value\n")
        }
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        // Writes the trace, including each cause in turn, outermost first.
        e.printStackTrace(printWriter)
        printWriter.close()
        var result = ""
        result = "" + writer
        sb.append(result)
        val time = System.currentTimeMillis()
        val fileName = "crash-" + this.mDateFormat.format(Date()) + "-" + time + ".log"
        // uid is "-1" when no user is logged in; text that is not an integer makes parseInt throw,
        // and the catch in uncaughtException absorbs that.
        val uid = Integer.parseInt(mInfo["uid"]!!)
        val loginCode = mInfo["loginCode"]
        val userName = mInfo["userName"]
        val phone = mInfo["phone"]
        val versionName = mInfo["versionName"] as String
        val versionCode = mInfo["versionCode"]
        val phoneVersion = mInfo["phoneVersion"] as String
        val phoneBrand = mInfo["phoneBrand"] as String
        val phoneModel = mInfo["phoneModel"] as String
        // runBlocking holds the crashing thread until the launched upload finishes, and an
        // exception from uploadBug leaves through runBlocking into that same catch.
        runBlocking {
            launch {
                val uploadBug = getHttpRequestCoroutine().uploadBug(
                    phoneBrand,
                    phoneModel,
                    phoneVersion,
                    1,
                    0,
                    versionName,
                    0,
                    3,
                    result
                )
                uploadBug.error
            }
        }

    }
}
