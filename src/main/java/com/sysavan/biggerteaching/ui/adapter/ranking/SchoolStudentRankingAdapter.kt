/*
 * Fills each rank_item row from a RankingListBean; the value column shows sumSecnd formatted by
 * TimeUtil.getMinTimeType00.
 */
package com.sysavan.biggerteaching.ui.adapter.ranking

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.ranking.RankingListBean
import com.sysavan.biggerteaching.glide.GlideUtil
import com.sysavan.biggerteaching.util.TimeUtil

/**
 * The practice leaderboard: rank, avatar, nickname and the practice time of the period.
 */
class SchoolStudentRankingAdapter : BaseQuickAdapter<RankingListBean, BaseViewHolder>(R.layout.rank_item) {
    override fun convert(holder: BaseViewHolder, item: RankingListBean) {
        holder.setText(R.id.tv_position, item.position.toString())
        holder.setText(R.id.name, item.nickname)
        holder.setText(R.id.tv_value, TimeUtil.getMinTimeType00(item.sumSecnd))
        // Only a non-null avatar is loaded; with a null one, GlideUtil is not called and the
        // ImageView is left as it was.
        item.avatar?.let { GlideUtil.disPlayRoundPic(context, holder.getView<ImageView>(R.id.tx), 90, it) }
    }
}
