package me.hgj.jetpackmvvm.demo.app.util

import com.google.gson.Gson
import com.sysavan.biggerteaching.data.bean.UserToken
import com.tencent.mmkv.MMKV

/**
 * What the app keeps between starts, in MMKV: the logged-in user's token, the login flag, and the
 * account and password last used to log in.
 */
object CacheUtil {

    private val kv: MMKV
        get() = MMKV.mmkvWithID("app")

    /** The cached token (with its user info), or null when nobody is logged in. */
    fun getUser(): UserToken? =
        kv.decodeString("user", null)?.let { Gson().fromJson(it, UserToken::class.java) }

    /** Caches the token; null forgets it. */
    fun setUser(userToken: UserToken?) {
        if (userToken == null) kv.removeValueForKey("user") else kv.encode("user", Gson().toJson(userToken))
    }

    fun isLogin(): Boolean = kv.decodeBool("login", false)

    fun setIsLogin(isLogin: Boolean) {
        kv.encode("login", isLogin)
    }

    fun getAccount(): String = kv.decodeString("account", "")

    fun getPassword(): String = kv.decodeString("password", "")

    fun setAccountAndPassword(account: String, password: String) {
        kv.encode("account", account)
        kv.encode("password", password)
    }
}
