/*
 * Student entry with nullable coin counts; only position and isSelect (false by default) can
 * change after construction.
 */
package com.sysavan.biggerteaching.data.bean.glod

data class GlodRankStudentBean(
    val nickname: String,//用户昵称
    val id: Int,
    val avatar: String,//用户头像
    val phone: String,
    val phones: String,
    val coins: Int?,
    val sumCoins: Int?,
    var position: Int,
    var isSelect: Boolean = false
)
