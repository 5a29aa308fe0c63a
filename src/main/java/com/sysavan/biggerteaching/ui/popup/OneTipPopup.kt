/*
 * Single-button message popup: setTip writes the text into the tip view, and the sure button only
 * dismisses it.
 */
package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sysavan.biggerteaching.R
import razerdp.basepopup.BasePopupWindow

class OneTipPopup(context: Context):BasePopupWindow(context) {
    /**
     * This runs before the findViewById initializers below, so the tip_layout views exist when
     * they are looked up.
     */
    init { setContentView(onCreateContentView()) }
    val tip = findViewById<TextView>(R.id.tip)

    val sure = findViewById<Button>(R.id.sure)

    init {
        sure.setOnClickListener { dismiss() }
    }


    fun setTip(s:String){
        tip.text=s
    }
    fun onCreateContentView(): View? {
        val view = createPopupById(R.layout.tip_layout)

        return view
    }
}
