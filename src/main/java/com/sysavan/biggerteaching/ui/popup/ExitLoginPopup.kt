/*
 * Confirm-or-cancel popup: cancel only dismisses, while the confirm button gets no listener until
 * setOkClick supplies an action.
 */
package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import android.widget.Button
import com.sysavan.biggerteaching.R
import razerdp.basepopup.BasePopupWindow

class ExitLoginPopup(content:Context):BasePopupWindow(content){
    init { setContentView(onCreateContentView()) }
    var sure=findViewById<Button>(R.id.sure)
    val cacel=findViewById<Button>(R.id.cancel)


    init {
        cacel.setOnClickListener { dismiss() }
    }

    /**
     * The action runs before dismiss, and calling this again replaces the earlier listener, so
     * only the last action fires.
     */
    fun setOkClick(click:()->Unit){
        sure.setOnClickListener {
            click()
            dismiss()
        }
    }
    fun onCreateContentView(): View? {
        val view = createPopupById(R.layout.exit_login_popup)
        return view
    }

}
