/*
 * Draws each row as GoldRankAdapter does, then shows the img_select marker and colors it and the
 * whole row by item.isSelect: an orange marker on a pale row when selected, a grey marker on white
 * otherwise. Both states are painted on every bind, so a reused row does not keep an earlier
 * item's colors.
 */
package com.sysavan.biggerteaching.ui.adapter.glod

import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean

/**
 * The students to give coins to: the ranking rows, each marked when selected.
 */
class FfGoldAdapter : GoldRankAdapter() {
    override fun convert(holder: BaseViewHolder, item: GlodRankStudentBean) {
        super.convert(holder, item)
        val select = holder.getView<View>(R.id.img_select)
        select.visibility = View.VISIBLE
        select.setBackgroundColor(if (item.isSelect) Color.parseColor("#FF844D") else Color.parseColor("#E0E0E0"))
        holder.itemView.setBackgroundColor(if (item.isSelect) Color.parseColor("#FFF3E0") else Color.WHITE)
    }
}
