/*
 * Adds token, device and isLogin headers to each request it intercepts, then passes the request
 * on. isLogin is the string form of CacheUtil.isLogin(), read on every request, so it follows
 * login changes.
 */
package me.hgj.jetpackmvvm.demo.app.network

import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import okhttp3.Interceptor
import okhttp3.Response

class MyHeadInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        //构建新的Request
        val builder = chain.request().newBuilder()
        builder.addHeader("token", "token123456")
            .build()
        builder.addHeader("device", "Android")
            .build()
        builder.addHeader("isLogin", CacheUtil.isLogin().toString())
            .build()
        return chain.proceed(builder.build())
    }

}
