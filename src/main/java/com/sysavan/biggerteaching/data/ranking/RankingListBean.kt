/*
 * Holds one ranking row; nickname, sumSecnd and position are required, and the other fields are
 * nullable.
 */
package com.sysavan.biggerteaching.data.ranking

data class RankingListBean(
    var nickname: String,
    var id: Int?,
    var avatar: String?,
    var countResource: Int?,
    var dayCount: Int?,
    var sumSecnd: Int,
    var expirationTime: String?,
    var position: Int,
)
