/*
 * Holds app-wide state: the logged-in user, read from CacheUtil on creation, colour and animation
 * events, and a stack of activities registered through addActivity. toLogin ties these together by
 * clearing the cached login, nulling the user, opening LoginActivity and finishing each registered
 * activity.
 */
package me.hgj.jetpackmvvm.demo.app.event

import android.app.Activity
import android.content.Intent
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.UserToken
import com.sysavan.biggerteaching.ui.ac.LoginActivity
import com.kunminx.architecture.ui.callback.UnPeekLiveData
import java.util.Stack
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.livedata.event.EventLiveData
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import me.hgj.jetpackmvvm.util.LogUtils

/**
 *  描述：应用级ViewModel
 */
class AppViewModel : BaseViewModel() {

    //application全局的ui changge 事件,需要监听类型的UI改变的事件都可以走这里，也可以自己新建新的UIChangge,建议Event都走这里
    //我这里只搞了简单的 账户改变监听和 设置颜色值的改变监听，需要什么其他需求自己加哈
    var userInfo = UnPeekLiveData.Builder<UserToken>().setAllowNullValue(true).create()
    var appColor = EventLiveData<Int>()
    var appAnimation = EventLiveData<Int>()

    var activitys = Stack<Activity>()

    init {
        // A null cached user is accepted because userInfo was built with null values allowed.
        userInfo.value = CacheUtil.getUser()
    }

    fun addActivity(activity: Activity) {
        LogUtils.debugInfo("holy-->" + activity.localClassName)
        activitys.add(activity)
    }

    fun clearActivity() {
        val iterator = activitys.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            next.finish()
        }
    }

    fun toLogin(activity: Activity) {
        CacheUtil.setIsLogin(false)
        CacheUtil.setUser(null)
        // Sets the shared appViewModel's user, not necessarily this instance's.
        appViewModel.userInfo.value = null
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra("error", -1)
        activity.startActivity(intent)
        // Runs after startActivity, so finishing activities happens once the login screen is
        // already requested.
        clearActivity()
    }
}
