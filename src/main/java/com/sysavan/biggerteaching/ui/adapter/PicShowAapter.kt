/*
 * Shows picture items whose width comes from setW and whose height is 1.4 times that width,
 * loading each path through GlideUtil.
 */
package com.sysavan.biggerteaching.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.ui.ac.paly.PicLookPortraitActivity

class PicShowAapter(data:MutableList<PicLookPortraitActivity.PicBean>):BaseQuickAdapter<PicLookPortraitActivity.PicBean, BaseViewHolder>(R.layout.image_show_item, data) {
    /**
     * Pixel width applied to every image, 0 until setW is called. setW only stores the value, so
     * rows already bound keep their old size until they bind again.
     */
    var ww = 0
    fun setW(w : Int){
        ww = w

    }
    override fun convert(holder: BaseViewHolder, item: PicLookPortraitActivity.PicBean) {
        val img  = holder.getView<ImageView>(R.id.img)
        img.layoutParams.width = ww
        // For example, a width of 500 gives a height of 700.
        img.layoutParams.height = (ww *1.4).toInt()
        GlideUtil.display(img, item.path)
    }
}
