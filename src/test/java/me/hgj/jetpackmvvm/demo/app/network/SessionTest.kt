/*
 * Runs the app's NetworkApi client against a local server with ServerMapping.PROPERTY pointed at
 * that server's base address. The handler on /hbjpt/dp/ records each request's Cookie header and
 * answers every request with a session cookie and a login result. Two calls in a row show that the
 * first one goes out without a cookie and the second carries the cookie set by the first. A fresh
 * PersistentCookieJar over the app's shared preferences then shows that the cookie was written to
 * storage and not only held in memory.
 */
package me.hgj.jetpackmvvm.demo.app.network

import android.app.Application
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.sysavan.biggerteaching.AppRun
import kotlinx.coroutines.runBlocking
import me.hgj.jetpackmvvm.base.appContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** The app's HTTP client keeps the server's session cookie: sent back on later calls, and kept across starts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    private lateinit var server: StandInServer
    /**
     * One entry per request, in arrival order; null when the request had no Cookie header.
     */
    private val cookies = mutableListOf<String?>()

    @Before
    fun setUp() {
        server = StandInServer()
        // The context matches every path under /hbjpt/dp/, so both the login call and
        // getTeacherInfo reach this handler.
        server.http().createContext("/hbjpt/dp/") { exchange ->
            cookies += exchange.requestHeaders.getFirst("Cookie")
            // Max-Age makes this a persistent cookie; PersistentCookieJar keeps session cookies in
            // memory only, so without it the final check would fail.
            exchange.responseHeaders.add("Set-Cookie", "JSESSIONID=s1; Path=/; Max-Age=3600")
            // userId 7 and loginCode c0de are the values the test passes to getTeacherInfo.
            val json = """{"error":0,"message":"ok","resultData":{"userId":7,"loginCode":"c0de"}}"""
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", json.toByteArray())
        }
        server.start()
        // Set before AppRun.setUpAsApp and before the client is built, and cleared in tearDown so
        // that later tests do not inherit it.
        System.setProperty(ServerMapping.PROPERTY, server.baseUrl())
        AppRun.setUpAsApp()
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerMapping.PROPERTY)
        server.stop()
    }

    @Test
    fun theServersCookieIsSentBackAndOutlivesTheJar() {
        val api = NetworkApi().getApi(ApiService::class.java, ApiService.SERVER_URL)
        runBlocking {
            // This handler ignores the phone and password and gives the same answer to any
            // request.
            api.login("13800000000", "pw")
            api.getTeacherInfo(7, "c0de")
        }

        // Null comes first because no cookie was stored when the login went out.
        assertEquals(listOf(null, "JSESSIONID=s1"), cookies)
        // The new jar starts with an empty cache and loads its cookies from the persistor, so this
        // checks what was saved rather than the client's own jar.
        val jar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(appContext))
        // single() fails unless exactly one unexpired cookie matches the server's address.
        assertEquals("s1", jar.loadForRequest(server.baseUrl().toHttpUrl()).single().value)
    }
}
