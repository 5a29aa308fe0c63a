package me.hgj.jetpackmvvm.demo.data.bindadapter

import android.view.View

/**
 * 自定义 BindingAdapter, called by the generated bindings.
 */
object CustomBindAdapter {

    /** A tap on [view] runs [onClickListener]. */
    @JvmStatic
    fun setOnClick(view: View, onClickListener: () -> Unit) {
        view.setOnClickListener { onClickListener() }
    }
}
