package com.sysavan.biggerteaching.data.bean

/**
 * The answer of user/login: the teacher's id and the login code every later request sends. The
 * app fills userInfo from user/getTeacherInfo before it caches the token.
 */
data class UserToken(
    val userId: Int,
    val loginCode: String,
    var userInfo: UserInfo
)
