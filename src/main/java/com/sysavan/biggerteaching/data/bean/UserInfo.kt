package com.sysavan.biggerteaching.data.bean

/**
 * The answer of user/getTeacherInfo: what the screens show of the teacher.
 */
data class UserInfo(
    val nickname: String,
    val avatar: String
)
