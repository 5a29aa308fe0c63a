package com.sysavan.biggerteaching.util

import android.os.SystemClock
import android.view.View

/**
 * Click listeners that ignore a second tap on the same view within [INTERVAL] ms, so a double tap
 * opens a screen or sends a request only once.
 */
object DoubleClickHelper {
    private const val INTERVAL = 500L

    @JvmStatic
    fun click(view: View, block: () -> Unit) {
        click(view, View.OnClickListener { block() })
    }

    @JvmStatic
    fun click(view: View, block: Runnable) {
        click(view, View.OnClickListener { block.run() })
    }

    @JvmStatic
    fun click(view: View, listener: View.OnClickListener) {
        var last = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (last == 0L || now - last >= INTERVAL) {
                last = now
                listener.onClick(it)
            }
        }
    }
}
