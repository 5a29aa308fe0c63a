package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.util.DoubleClickHelper
import razerdp.basepopup.BasePopupWindow

/**
 * Update-notice popup that shows the given upContent text and offers an update button plus a close
 * icon. The caller wires the update action through setUpVersionClickListener, and
 * setCloseHideOrShow decides whether the close icon is visible.
 */
class UpDataVersionPopup(context: Context,upContent:String) :BasePopupWindow(context) {
    init { setContentView(onCreateContentView()) }
    /**
     * These are declared without values and assigned in the init block below, which runs after the
     * content view has been set.
     */
    var update:TextView
    var versionContentsEx:TextView
    var versionCodeExit:ImageView

    init {
        update =  findViewById(R.id.version_update)
        versionContentsEx =  findViewById(R.id.version_contentsEx)
        versionCodeExit =  findViewById(R.id.versionCode_exit)
        versionContentsEx.text=upContent
        versionCodeExit.setOnClickListener {
            dismiss()
        }
    }




    /**
     * The listener is attached through DoubleClickHelper, not set directly on the view.
     */
    fun setUpVersionClickListener(upClickListener: View.OnClickListener){
        DoubleClickHelper.click(update,upClickListener)
    }

    /**
     * An isForce of 0 shows the close icon; any other value, such as 1, hides it, so the icon can
     * no longer dismiss the popup.
     */
    fun setCloseHideOrShow(isForce:Int){
        if (isForce==0){
            versionCodeExit.visibility=ImageView.VISIBLE
        }else{
            versionCodeExit.visibility=ImageView.GONE
        }
    }
    fun onCreateContentView(): View? {
        val view =  createPopupById(R.layout.version_code)!!
        return view
    }
}
