// Stand-in for the JetpackMvvm library's AppException and its error mapping (the library is not served here).
package me.hgj.jetpackmvvm.network

import com.google.gson.JsonParseException
import java.io.IOException
import retrofit2.HttpException

/** A failed request: the server's error code and message, or the cause that made it fail. */
class AppException(
    var errCode: Int,
    error: String?,
    var errorLog: String? = "",
    throwable: Throwable? = null
) : Exception(error, throwable) {

    var errorMsg: String = error ?: ""
}

/** Codes of failures that are not the server's answer (the server's own codes are 0, -1, ...). */
object ExceptionHandle {
    const val UNKNOWN = 1000
    const val PARSE_ERROR = 1001
    const val NETWORK_ERROR = 1002
    const val HTTP_ERROR = 1003

    fun handleException(e: Throwable?): AppException = when (e) {
        is AppException -> e
        is HttpException -> AppException(HTTP_ERROR, "网络连接错误", e.message(), e)
        is JsonParseException -> AppException(PARSE_ERROR, "解析错误", e.message, e)
        is IOException -> AppException(NETWORK_ERROR, "网络连接错误，请稍后重试", e.message, e)
        else -> AppException(UNKNOWN, "未知错误", e?.message, e)
    }
}
