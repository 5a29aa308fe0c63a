/*
 * Binds home book cards. Each card cycles through three background images by row position and
 * shows a rounded cover sized in dp. A status overlay depends on status and role values, and the
 * card background depends on isSelect.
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
import com.shehuan.niv.NiceImageView
import net.lucode.hackware.magicindicator.buildins.UIUtil

class HomeBookAdapter (data:MutableList<HomeBookBeanItem>?):BaseQuickAdapter<HomeBookBeanItem, BaseViewHolder>(R.layout.home_book_item_layout, data) {
    override fun convert(holder: BaseViewHolder, item: HomeBookBeanItem) {
        val classBg = holder.getView<ImageView>(R.id.class_bg)
        val bgImg = holder.getView<ImageView>(R.id.bg_img)
        val classImg = holder.getView<NiceImageView>(R.id.class_img)
        val rlSy = holder.getView<RelativeLayout>(R.id.rl_sy)
        val bookStatus = holder.getView<TextView>(R.id.book_status)
        val imgS = holder.getView<ImageView>(R.id.img_s)
        holder.setText(R.id.name, item.name)
        // The offset position picks the image: rows 0, 1 and 2 give remainders 1, 2 and 0, so they
        // get class_bg2, class_bg1 and class_bg3, and the pattern repeats every three rows.
        when ((holder.position+1)%3){
            0->{
                classBg.setImageResource(R.mipmap.class_bg3)
            }
            1->{
                classBg.setImageResource(R.mipmap.class_bg2)
            }
            2->{
                classBg.setImageResource(R.mipmap.class_bg1)
            }
        }
        // With status 0, the overlay and status label show and imgS hides. Otherwise the label
        // hides, and the overlay shows with imgS when either schoolRole or teacherRole is 0, or
        // hides entirely when neither is 0.
        if (item.status == 0){
            rlSy.visibility=View.VISIBLE
            imgS.visibility=View.GONE
            bookStatus.visibility = View.VISIBLE
        }else{
            bookStatus.visibility = View.GONE
            if (item.schoolRole == 0 || item.teacherRole == 0){
                rlSy.visibility=View.VISIBLE
                imgS.visibility=View.VISIBLE
            }else{
                rlSy.visibility=View.GONE
            }
        }
        if (item.isSelect){
            bgImg.setImageResource(R.mipmap.home_item_sel_bg)
        }else{
            bgImg.setImageResource(R.mipmap.zhuye_kecheng_bg)
        }
        if (item.cover != null){
            // The 20 dp corner radius is converted to pixels for the current screen density before
            // loading the cover from the fixed file host.
            GlideUtil.disPlayRoundPic(context, classImg,UIUtil.dip2px(context, 20.0), "http://file.example/hbjpt/" +item.cover)
        }
    }
}
