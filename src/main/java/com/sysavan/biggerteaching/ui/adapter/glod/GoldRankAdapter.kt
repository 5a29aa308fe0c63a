/*
 * Fills each rank_item row from a GlodRankStudentBean; the class is open so FfGoldAdapter can add
 * selection marks on top of the same row.
 */
package com.sysavan.biggerteaching.ui.adapter.glod

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.glide.GlideUtil

/**
 * The gold-coin ranking: rank, avatar, nickname and the student's coins.
 */
open class GoldRankAdapter : BaseQuickAdapter<GlodRankStudentBean, BaseViewHolder>(R.layout.rank_item) {
    override fun convert(holder: BaseViewHolder, item: GlodRankStudentBean) {
        holder.setText(R.id.tv_position, item.position.toString())
        holder.setText(R.id.name, item.nickname)
        // Shows sumCoins, else coins, else 0: sumCoins null and coins 35 gives "35 金币".
        holder.setText(R.id.tv_value, "${item.sumCoins ?: item.coins ?: 0} 金币")
        GlideUtil.disPlayRoundPic(context, holder.getView<ImageView>(R.id.tx), 90, item.avatar)
    }
}
