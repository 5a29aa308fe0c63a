// Stand-in for the JetpackMvvm library's LogUtils (the library is not served here).
package me.hgj.jetpackmvvm.util

import android.util.Log
import me.hgj.jetpackmvvm.ext.util.isJetpackMvvmLog

/** Debug logging that setJetpackMvvmLog turns off. */
object LogUtils {
    private const val DEFAULT_TAG = "JetpackMvvm"

    fun debugInfo(msg: String?) = debugInfo(DEFAULT_TAG, msg)

    fun debugInfo(tag: String?, msg: String?) {
        if (isJetpackMvvmLog() && msg != null) Log.d(tag ?: DEFAULT_TAG, msg)
    }
}
