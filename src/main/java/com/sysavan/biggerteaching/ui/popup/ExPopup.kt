package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import com.sysavan.biggerteaching.R
import razerdp.basepopup.BasePopupWindow

class ExPopup(context: Context):BasePopupWindow(context) {
    /**
     * Only the layout is shown; there are no views or listeners to wire up.
     */
    override fun onCreateContentView(): View? {
        return createPopupById(R.layout.ex_popup)
    }
}
