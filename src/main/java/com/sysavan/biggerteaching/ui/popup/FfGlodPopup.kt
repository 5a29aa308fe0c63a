/*
 * Popup for handing out coins to a set of students: a horizontal list shows each student's avatar
 * and nickname, a label shows how many students were passed in, and minus and plus icons adjust a
 * shared counter. The counter lives in ffNum, and the confirm button reads it only after
 * setOnClick has wired it, so callers must call setOnClick for confirming to do anything.
 */
package com.sysavan.biggerteaching.ui.popup

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.util.DoubleClickHelper
import razerdp.basepopup.BasePopupWindow

class FfGlodPopup(context: Context,data:List<GlodRankStudentBean>):BasePopupWindow(context) {
    init { setContentView(onCreateContentView()) }
    val rec = findViewById<RecyclerView>(R.id.rec)
    val num = findViewById<TextView>(R.id.num)
    val img_sub = findViewById<ImageView>(R.id.img_sub)
    val close = findViewById<ImageView>(R.id.close)
    val rb_num = findViewById<TextView>(R.id.rb_num)
    val img_plus = findViewById<ImageView>(R.id.img_plus)
    val ff = findViewById<Button>(R.id.ff)

    /**
     * Counter kept between 0 and 5 by the two icon handlers; starting at 0, six plus presses leave
     * it at 5, and a minus press at 0 keeps it at 0.
     */
    var ffNum=0
    init {
        rec.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        rec.adapter = Adapter(data)
        // Shows the number of students in data, not the coin count.
        num.text=data.size.toString()
        img_sub.setOnClickListener {
            ffNum -= 1
            if (ffNum < 0) {
                ffNum = 0
            }
            rb_num.text = ffNum.toString()

        }
        img_plus.setOnClickListener {
            ffNum += 1
            if (ffNum > 5) {
                ffNum = 5
            }
            rb_num.text = ffNum.toString()

        }

        close.setOnClickListener { dismiss() }
    }
    /**
     * The list is copied with toMutableList, so changes to the adapter's items do not touch the
     * caller's list.
     */
    inner class Adapter(data:List<GlodRankStudentBean>):BaseQuickAdapter<GlodRankStudentBean,BaseViewHolder>(R.layout.ff_glod_select_stu_item,data.toMutableList()){
        override fun convert(helper: BaseViewHolder, item: GlodRankStudentBean) {
            helper.setText(R.id.name,item.nickname)
            val img = helper.getView<ImageView>(R.id.tx)
            // Loads the avatar into the tx image through GlideUtil, passing 90 along with the
            // image URL.
            GlideUtil.disPlayRoundPic(context,img,90,item.avatar)
        }

    }

    /**
     * Confirm goes through DoubleClickHelper; with a count of 0 it only shows a toast and stays
     * open, otherwise it hands the count to block and then dismisses.
     */
    fun setOnClick(block:(Int)->Unit){
        DoubleClickHelper.click(ff) {
            if(ffNum==0){
                Toast.makeText(context,"\u91d1\u5e01\u6570\u91cf\u4e0d\u80fd\u4e3a0",Toast.LENGTH_SHORT).show()
            }else if(ffNum>5){
                Toast.makeText(context,"\u91d1\u5e01\u6570\u91cf\u8d85\u8fc75\u4e2a",Toast.LENGTH_SHORT).show()
            }else{
                block(ffNum)
                dismiss()
            }
        }
    }

    fun onCreateContentView(): View {
        val img = createPopupById(R.layout.ff_glod_popup)!!

        return img
    }
}
