/*
 * Popup that inflates coin_out_popup, shows a line of student names set through setTip, and closes
 * when its single button is pressed.
 */
package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sysavan.biggerteaching.R
import razerdp.basepopup.BasePopupWindow

class CoinOutPopup(content:Context):BasePopupWindow(content) {
    /**
     * This must come before the property initializers below, since Kotlin runs them in order and
     * findViewById needs the inflated content.
     */
    init { setContentView(onCreateContentView()) }
    var sure = findViewById<Button>(R.id.btn_i_know)
    var tvNames = findViewById<TextView>(R.id.tv_students_name)
    init {
        sure.setOnClickListener {
            dismiss()
        }
    }

    fun setTip(names:String){
        tvNames.text=names
    }
    fun onCreateContentView(): View? {
        val view = createPopupById(R.layout.coin_out_popup)
        return view
    }
}
