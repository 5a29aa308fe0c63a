package me.hgj.jetpackmvvm.demo.app.ext

import android.app.Activity
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.File

/** 提示消息 */
fun Activity.showMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Fragment.showMessage(message: String) {
    activity?.showMessage(message)
}

/**
 * 获取进程名: the name of process [pid], or null if it cannot be read.
 */
fun getProcessName(pid: Int): String? =
    runCatching { File("/proc/$pid/cmdline").readText().trim { it <= ' ' } }.getOrNull()?.takeIf { it.isNotEmpty() }
