/*
 * Adapts a server reply to BaseResponse, exposing error, message and resultData as its code,
 * message and payload.
 */
package com.sysavan.biggerteaching.data.model

import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import me.hgj.jetpackmvvm.network.BaseResponse

data class ApiResponse<T>(
    val error: Int,
    val message: String,
    val resultData: T
) : BaseResponse<T>() {
    /**
     * An error of -1 clears the cached login flag before failing; only 0 counts as success.
     */
    override fun isSucces() = if (error == -1) {
        CacheUtil.setIsLogin(false)
        false
    } else {
        error == 0
    }

    override fun getResponseCode() = error

    override fun getResponseData() = resultData

    override fun getResponseMsg() = message
}
