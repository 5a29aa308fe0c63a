package me.hgj.jetpackmvvm.demo.app.weight.loadCallBack

import com.kingja.loadsir.callback.Callback
import com.sysavan.biggerteaching.R

/**
 * 错误状态页: a tap on it reloads.
 */
class ErrorCallback : Callback() {

    override fun onCreateView(): Int = R.layout.layout_error
}
