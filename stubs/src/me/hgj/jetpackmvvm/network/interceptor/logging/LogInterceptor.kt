// Stand-in for the JetpackMvvm library's LogInterceptor (the library is not served here).
package me.hgj.jetpackmvvm.network.interceptor.logging

import me.hgj.jetpackmvvm.ext.util.logd
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request and the status and time of its answer (when the library's log is on). */
class LogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        "--> ${request.method} ${request.url}".logd("LogInterceptor")
        val response = chain.proceed(request)
        "<-- ${response.code} ${request.url} (${(System.nanoTime() - start) / 1_000_000} ms)".logd("LogInterceptor")
        return response
    }
}
