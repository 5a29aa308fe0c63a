/*
 * Exposes two ApiService proxies from the shared NetworkApi, each built on first use: apiService
 * targets SERVER_URL and apiBugService targets BUG_URL.
 */
@file:JvmName("NetworkApiKt")

package me.hgj.jetpackmvvm.demo.app.network

import kotlin.LazyThreadSafetyMode

val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    NetworkApi.INSTANCE.getApi(ApiService::class.java, ApiService.SERVER_URL)

}

val apiBugService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    NetworkApi.INSTANCE.getApi(ApiService::class.java, ApiService.BUG_URL)

}
