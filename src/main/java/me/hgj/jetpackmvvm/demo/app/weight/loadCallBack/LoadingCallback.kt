/*
 * Gives LoadSir the loading layout; returning true from onReloadEvent marks a tap as handled, so
 * LoadSir starts no reload.
 */
package me.hgj.jetpackmvvm.demo.app.weight.loadCallBack

import android.content.Context
import android.view.View
import com.kingja.loadsir.callback.Callback
import com.sysavan.biggerteaching.R

/**
 * 加载中状态页: taps on it do not reload.
 */
class LoadingCallback : Callback() {

    override fun onCreateView(): Int = R.layout.layout_loading

    override fun onReloadEvent(context: Context?, view: View?): Boolean = true
}
