/*
 * Binds each first-level book row. It sets the name and title text, shows a status label only when
 * status is 0, loads a rounded cover from the fixed file host when a cover path exists, and picks
 * the selected or normal background from isSelect.
 */
package com.sysavan.biggerteaching.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.glide.GlideUtil

class BookLevelOneAdapter( data: MutableList<HomeBookBeanItem>?) :
    BaseQuickAdapter<HomeBookBeanItem, BaseViewHolder>(R.layout.book_one_level_item, null) {
    override fun convert(holder: BaseViewHolder, item: HomeBookBeanItem) {
        val imagePlay = holder.getView<ImageView>(R.id.image_play_one_level)
        val name = holder.getView<TextView>(R.id.name)
        val dis = holder.getView<TextView>(R.id.dis)
        val rlLayout = holder.getView<RelativeLayout>(R.id.rl_layout_one_level)
        val statusTv = holder.getView<TextView>(R.id.status)
        val book : HomeBookBeanItem = item
        name?.text = book.name
        dis.text = book.title
        // A status of 0 shows the label; any other value hides it.
        if (book.status == 0){
            statusTv.visibility = View.VISIBLE
        }else{
            statusTv.visibility = View.GONE
        }
        // A null cover skips the load call, so only rows with a cover path get an image request.
        if (book.cover != null){
            GlideUtil.disPlayRoundPic(context, imagePlay, 20, "http://file.example/hbjpt/" +book.cover)
        }
        // isSelect alone decides between the selected and normal backgrounds.
        if (book.isSelect){
            rlLayout.setBackground(context.getDrawable(R.drawable.book_resource_item_sel));
        }else{
            rlLayout.setBackground(context.getDrawable(R.drawable.book_resource_item_nor));
        }
    }


}
