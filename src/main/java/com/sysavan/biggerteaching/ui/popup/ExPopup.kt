/*
 * Popup whose content is just the inflated ex_popup layout; it adds no views, text or listeners of
 * its own.
 */
package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import com.sysavan.biggerteaching.R
import razerdp.basepopup.BasePopupWindow

class ExPopup(context: Context):BasePopupWindow(context) {
    init { setContentView(onCreateContentView()) }
    fun onCreateContentView(): View? {
        return createPopupById(R.layout.ex_popup)
    }
}
