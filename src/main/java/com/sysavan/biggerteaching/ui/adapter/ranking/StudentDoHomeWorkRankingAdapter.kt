/*
 * Fills each rank_item row from a StudentDoHomeworkRankBean, using the same row ids and avatar
 * call as GoldRankAdapter.
 */
package com.sysavan.biggerteaching.ui.adapter.ranking

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.ranking.StudentDoHomeworkRankBean
import com.sysavan.biggerteaching.glide.GlideUtil

/**
 * The homework ranking: rank, avatar, nickname and the homework done out of given.
 */
class StudentDoHomeWorkRankingAdapter : BaseQuickAdapter<StudentDoHomeworkRankBean, BaseViewHolder>(R.layout.rank_item) {
    override fun convert(holder: BaseViewHolder, item: StudentDoHomeworkRankBean) {
        holder.setText(R.id.tv_position, item.position.toString())
        holder.setText(R.id.name, item.nickname)
        // complete 3 and count 5 show as "3/5"; both values are shown as they are, with no
        // percentage or clamping.
        holder.setText(R.id.tv_value, "${item.complete}/${item.count}")
        GlideUtil.disPlayRoundPic(context, holder.getView<ImageView>(R.id.tx), 90, item.avatar)
    }
}
