package me.hgj.jetpackmvvm.demo.app.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The server setting: when the system property "biggerteaching.server" names a server (for example
 * http://127.0.0.1:8080, the stand-in server on this machine), every request goes to it, keeping
 * its path and query; otherwise requests go where ApiService says.
 */
class ServerUrlInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val server = System.getProperty("biggerteaching.server")?.toHttpUrlOrNull()
            ?: return chain.proceed(chain.request())
        val url = chain.request().url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
