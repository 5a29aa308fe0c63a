/*
 * Holds one student's homework ranking row; only ph and position can be reassigned.
 */
package com.sysavan.biggerteaching.data.ranking

data class StudentDoHomeworkRankBean(
    val avatar: String,
    val complete: Int,
    val count: Int,
    val id: Int,
    val nickname: String,
    val phone: String,
    var ph: Int,
    var position: Int
)
