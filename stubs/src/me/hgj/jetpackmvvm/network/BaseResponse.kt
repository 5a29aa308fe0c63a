// Stand-in for the JetpackMvvm library's BaseResponse (the library is not served here).
package me.hgj.jetpackmvvm.network

/** The envelope of a server answer: whether it succeeded, its code, message and data. */
abstract class BaseResponse<out T> {

    abstract fun isSucces(): Boolean

    abstract fun getResponseCode(): Int

    abstract fun getResponseData(): T

    abstract fun getResponseMsg(): String
}
