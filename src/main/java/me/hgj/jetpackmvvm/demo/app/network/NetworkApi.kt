/*
 * Configures the OkHttp and Retrofit builders by overriding hooks of BaseNetworkApi, and keeps one
 * shared instance in INSTANCE. setHttpClientBuilder adds a disk cache, a persistent cookie jar,
 * four interceptors and timeouts. setRetrofitBuilder adds a Gson converter. Proxies obtained
 * through INSTANCE.getApi therefore come from an instance whose hooks apply these settings.
 */
package me.hgj.jetpackmvvm.demo.app.network

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.network.BaseNetworkApi
import me.hgj.jetpackmvvm.network.interceptor.CacheInterceptor
import me.hgj.jetpackmvvm.network.interceptor.logging.LogInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络请求 RetrofitClient 单例管理器
 * 可能有多个 BaseUrl 的情况下，可在对应的仓库层中这样创建
 */
class NetworkApi : BaseNetworkApi() {

    /**
     * Created on first access and kept for the life of the instance. SetCookieCache holds cookies
     * in memory, and SharedPrefsCookiePersistor stores them in shared preferences so they survive
     * restarts. appContext must already be set when this is first read.
     */
    val cookieJar: PersistentCookieJar by lazy {
        PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(appContext))
    }

    /**
     * 伴生对象
     */
    companion object {
        /**
         * With the SYNCHRONIZED lazy mode, callers racing on first access still share one
         * NetworkApi, and so share one cookie jar.
         */
        val INSTANCE: NetworkApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetworkApi() }
    }

    /**
     * 设置 OkHttpClient.Builder
     */
    override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {

        // Responses are cached in "cxk_cache" under the app cache directory, capped at 10 * 1024 *
        // 1024 = 10,485,760 bytes; OkHttp evicts older entries past that size.
        val cache: Cache = Cache(File(appContext.cacheDir, "cxk_cache"), 10 * 1024 * 1024)

        //cookie持久化 对持久化Cookie进行自动管理
        builder.cache(cache)

        builder.cookieJar(cookieJar)

        // Application interceptors run in the order they are added. ServerMapping sees each
        // request first, then MyHeadInterceptor, then CacheInterceptor, and LogInterceptor last,
        // so the log shows the request after the others have changed it.
        builder.addInterceptor(ServerMapping)
        //添加通用请求参数拦截器
        builder.addInterceptor(MyHeadInterceptor())

        //CacheInterceptor()、控制缓存数据
        builder.addInterceptor(CacheInterceptor())

        //LogInterceptor()、 日志拦截器
        builder.addInterceptor(LogInterceptor())


        /**
         * 具体配置请看 [BaseNetworkApi.setHttpClientBuilder] 方法 ，此处可不设置，不设置则使用默认配置
         */
        builder.connectTimeout(10, TimeUnit.SECONDS)
        // A read or write that stalls longer than 5 seconds fails the call with a timeout
        // exception; connecting is allowed 10 seconds.
        builder.readTimeout(5, TimeUnit.SECONDS)
        builder.writeTimeout(5, TimeUnit.SECONDS)
        return builder
    }

    /**
     * 设置 Retrofit.Builder
     */
    override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        //TODO 在此处添加返回参数自定义解析,固定的4个参数如果不一样，那么与后台约定另外处理json
        //例如：{"data": [],"status": 0,"msg": "登录成功"}
        /**
         * 非固定4个参数处理，如果返回json字段都不一样或者木有固定字段
         * 例如：[{},{},{}] 或 {}
         * 则后面不需要追加  addConverterFactory 方法，因为里面帮我们追加了
         * 后台返回数据原文是什么，项目整体就是什么 即  builder.addConverterFactory(gsonConverterFactory)可不写
         * gsonConverterFactory 为可选参数，
         */

        builder.addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))

        // Gson with default settings maps the response JSON onto the declared return types, such
        // as ApiResponse<UserToken>.
        return builder
    }

}
