package me.hgj.jetpackmvvm.demo.app.network

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.sun.net.httpserver.HttpExchange
import com.sysavan.biggerteaching.data.bean.UserInfo
import com.sysavan.biggerteaching.data.bean.UserToken
import com.sysavan.biggerteaching.viewmodel.home.RequestHomeViewModel
import com.sysavan.biggerteaching.viewmodel.home.RequestRankingViewModel
import com.sysavan.biggerteaching.viewmodel.login.RequestLoginViewModel
import com.tencent.mmkv.MMKV
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import me.hgj.jetpackmvvm.state.ResultState
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking

/** The app's requests (A2, A16, A24): login, the cached teacher on each request, the cookie and the expiry rule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    private lateinit var server: StandInServer
    private val seen = mutableListOf<String>()

    @Before
    fun setUp() {
        // what App.onCreate sets up
        val app = RuntimeEnvironment.getApplication()
        appContext = app
        MMKV.initialize("${app.filesDir.absolutePath}/mmkv")
        server = StandInServer()
        server.http().createContext("/hbjpt/dp/") { exchange -> answer(exchange) }
        server.start()
        System.setProperty("biggerteaching.server", server.baseUrl())
    }

    @After
    fun tearDown() {
        System.clearProperty("biggerteaching.server")
        server.stop()
    }

    private fun answer(exchange: HttpExchange) {
        val body = URLDecoder.decode(exchange.requestBody.readBytes().toString(Charsets.UTF_8), "UTF-8")
        synchronized(seen) {
            seen += "${exchange.requestURI} $body cookie=${exchange.requestHeaders.getFirst("Cookie")}"
        }
        val json = when {
            exchange.requestURI.path.endsWith("user/login") -> {
                exchange.responseHeaders.add("Set-Cookie", "JSESSIONID=s1; Path=/; Max-Age=3600")
                """{"error":0,"message":"ok","resultData":{"userId":7,"loginCode":"c0de"}}"""
            }
            "loginCode=c0de" in exchange.requestURI.query ->
                """{"error":0,"message":"ok","resultData":[{"nickname":"小明","id":3,"avatar":"a.png","phone":"1","phones":"1","coins":5,"sumCoins":9,"position":1}]}"""
            else -> """{"error":-1,"message":"登录已过期","resultData":null}"""
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", json.toByteArray())
    }

    private fun <T> await(data: LiveData<T>, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            data.value?.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    @Test
    fun loginAnswersTheToken() {
        val viewModel = RequestLoginViewModel()
        viewModel.loginReq("13800000000", "pw")
        val state = await(viewModel.loginResult) { it !is ResultState.Loading }

        assertEquals(7, (state as ResultState.Success).data.userId)
        assertEquals("c0de", state.data.loginCode)
        assertTrue(seen[0], seen[0].startsWith("/hbjpt/dp/user/login") && "phone=13800000000&password=pw" in seen[0])
    }

    @Test
    fun theServersCookieIsSentBackAndOutlivesTheJar() {
        val api = NetworkApi().getApi(ApiService::class.java, ApiService.SERVER_URL)
        runBlocking {
            api.login("13800000000", "pw")
            api.getUserCoinsRanking(7, "c0de")
        }

        assertTrue(seen[1], seen[1].endsWith("cookie=JSESSIONID=s1"))
        val jar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(appContext))
        assertEquals("s1", jar.loadForRequest(server.baseUrl().toHttpUrl()).single().value)
    }

    @Test
    fun requestsCarryTheCachedTeacher() {
        CacheUtil.setUser(UserToken(7, "c0de", UserInfo("王老师", "http://a/t.png")))
        val viewModel = RequestRankingViewModel()
        viewModel.getGlodRank()
        val state = await(viewModel.glodrankingData) { true }

        assertEquals("小明", (state as ResultState.Success).data.single().nickname)
        assertTrue(seen[0], seen[0].startsWith("/hbjpt/dp/coins/getUserCoinsRanking?") && "uid=7&loginCode=c0de" in seen[0])
    }

    @Test
    fun anExpiredLoginClearsTheFlagAndSendsTheScreenToLogin() {
        CacheUtil.setUser(UserToken(7, "old", UserInfo("王老师", "http://a/t.png")))
        CacheUtil.setIsLogin(true)
        val viewModel = RequestHomeViewModel()
        viewModel.getPageBookData(true, 0)
        val state = await(viewModel.bookData) { true }

        assertTrue(state.toLogin)
        assertFalse(CacheUtil.isLogin())
    }
}
