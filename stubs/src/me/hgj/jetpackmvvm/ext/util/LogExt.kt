// Stand-in for the JetpackMvvm library's log extensions (the library is not served here).
package me.hgj.jetpackmvvm.ext.util

import android.util.Log

private var logEnabled = true

/** Turns the library's logging on or off. */
fun setJetpackMvvmLog(enabled: Boolean) {
    logEnabled = enabled
}

fun isJetpackMvvmLog(): Boolean = logEnabled

fun String.logd(tag: String = "JetpackMvvm") {
    if (logEnabled) Log.d(tag, this)
}

fun String.loge(tag: String = "JetpackMvvm") {
    if (logEnabled) Log.e(tag, this)
}
