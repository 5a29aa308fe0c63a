package me.hgj.jetpackmvvm.demo.app.ext

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.lucode.hackware.magicindicator.buildins.UIUtil

//loading框
private var loadingDialog: AlertDialog? = null

/** 打开等待框: one loading dialog at a time, with [message] beside a spinner. */
fun showLoadingExt(activity: Activity, message: String = "请求网络中...") {
    if (activity.isFinishing || loadingDialog?.isShowing == true) return
    val padding = UIUtil.dip2px(activity, 16.0)
    val content = LinearLayout(activity).apply {
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(activity))
        addView(TextView(activity).apply { text = message; setPadding(padding, 0, 0, 0) })
    }
    loadingDialog = AlertDialog.Builder(activity).setView(content).setCancelable(true).show()
}

fun showLoadingExt(fragment: Fragment, message: String = "请求网络中...") {
    fragment.activity?.let { showLoadingExt(it, message) }
}

/** 关闭等待框 */
fun dismissLoadingExt(activity: Activity) {
    loadingDialog?.dismiss()
    loadingDialog = null
}

fun dismissLoadingExt(fragment: Fragment) {
    loadingDialog?.dismiss()
    loadingDialog = null
}
