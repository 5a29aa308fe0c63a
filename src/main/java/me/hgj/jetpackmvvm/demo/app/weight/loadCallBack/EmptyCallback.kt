package me.hgj.jetpackmvvm.demo.app.weight.loadCallBack

import com.kingja.loadsir.callback.Callback
import com.sysavan.biggerteaching.R

/**
 * 空数据状态页: a tap on it reloads.
 */
class EmptyCallback : Callback() {

    override fun onCreateView(): Int = R.layout.layout_empty
}
