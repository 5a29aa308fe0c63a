// Stand-in for the JetpackMvvm library's BaseNetworkApi (the library is not served here).
package me.hgj.jetpackmvvm.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** Makes Retrofit services on one OkHttp client that the subclass configures. */
abstract class BaseNetworkApi {

    private val okHttpClient: OkHttpClient by lazy { setHttpClientBuilder(OkHttpClient.Builder()).build() }

    fun <T> getApi(serviceClass: Class<T>, baseUrl: String): T =
        setRetrofitBuilder(Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient)).build().create(serviceClass)

    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    abstract fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder
}
