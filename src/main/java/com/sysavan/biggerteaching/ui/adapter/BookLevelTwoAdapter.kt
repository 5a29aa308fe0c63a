/*
 * Binds each second-level book row by setting the name text and choosing the selected or normal
 * background from the item's isSelect flag.
 */
package com.sysavan.biggerteaching.ui.adapter

import android.widget.RelativeLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem

class BookLevelTwoAdapter( data: MutableList<HomeBookBeanItem>?) :
    BaseQuickAdapter<HomeBookBeanItem, BaseViewHolder>(R.layout.book_two_level_item, null) {
    override fun convert(holder: BaseViewHolder, item: HomeBookBeanItem) {
        val book : HomeBookBeanItem = item
        holder?.setText(R.id.name, book.name)
        val rlAll = holder.getView<RelativeLayout>(R.id.all)
        // Rows are recycled, so both branches set a background to replace the previous row's look.
        if (item.isSelect){
            rlAll.setBackground(context.getDrawable(R.drawable.book_resource_item_sel))
        }else{
            rlAll.setBackground(context.getDrawable(R.drawable.book_resource_item_nor))
        }

    }


}
