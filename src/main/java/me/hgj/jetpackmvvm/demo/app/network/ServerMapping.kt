package me.hgj.jetpackmvvm.demo.app.network

import com.zennolia.xsrmservice.Config
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The setting that points every server the app and its engine reach at one base, such as a stand-in
 * server on this machine: the system property [PROPERTY], e.g. "http://localhost:8080". Unset, all
 * addresses stay as written. Set, a request to any host but this machine goes to the base with its
 * path and query kept: the API (https) through this interceptor on the app's OkHttp client, and the
 * media, pages and downloads that Glide, the video cache, the APK update and the engine fetch through
 * the proxy selector that [install] sets for the process. The engine's own addresses (Config.baseUrl,
 * Config.licenceUrl) are pointed at the base too.
 */
object ServerMapping : Interceptor {

    const val PROPERTY = "biggerteaching.server"

    private var installed = false

    /** The base every server is mapped to, or null when the setting is unset. */
    val base: HttpUrl?
        get() = System.getProperty(PROPERTY)?.toHttpUrlOrNull()

    /** The address [url] is served at under the setting. */
    fun map(url: HttpUrl): HttpUrl {
        val base = base ?: return url
        if (isLocal(url.host)) return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().url(map(request.url)).build())
    }

    /** Applies the setting to the process: the other HTTP clients and the engine's addresses. */
    fun install() {
        val base = base ?: return
        Config.baseUrl = base.toString().trimEnd('/')
        Config.licenceUrl = Config.baseUrl + "/xsrm/validate"
        if (installed) return
        installed = true
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                val to = this@ServerMapping.base
                if (to == null || uri.host == null || isLocal(uri.host)) {
                    return system?.select(uri) ?: listOf(Proxy.NO_PROXY)
                }
                return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(to.host, to.port)))
            }

            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {
                system?.connectFailed(uri, address, e)
            }
        })
    }

    private fun isLocal(host: String) =
        host == "localhost" || host.startsWith("127.") || host == "::1" || host == "[::1]"
}
