/*
 * Base for data-binding fragments that loads the cached user's id and login code when the view is
 * created, or sends the host activity to login if no user is cached. It also drives loading
 * dialogs, hides the soft keyboard on pause, and maps error codes as the activity base does, but
 * reaches login via MainActivity.
 */
package me.hgj.jetpackmvvm.demo.app.base

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.databinding.ViewDataBinding

import com.sysavan.biggerteaching.MainActivity
import com.sysavan.biggerteaching.app.appViewModel

import kotlin.properties.Delegates

import me.hgj.jetpackmvvm.base.fragment.BaseVmDbFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.ext.dismissLoadingExt
import me.hgj.jetpackmvvm.demo.app.ext.hideSoftKeyboard
import me.hgj.jetpackmvvm.demo.app.ext.showLoadingExt
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil

abstract class BaseFragment<VM : BaseViewModel, DB : ViewDataBinding> : BaseVmDbFragment<VM, DB>() {
    abstract override fun layoutId(): Int
    abstract override fun initView(savedInstanceState: Bundle?)

    /**
     * Delegates.notNull means reading uid or token before onViewCreated assigns them, or after the
     * login check failed, throws IllegalStateException.
     */
    var uid by Delegates.notNull<Int>()
    var token by Delegates.notNull<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assignment happens before super.onViewCreated runs, so code reached from it can already
        // read uid and token.
        if (CacheUtil.isLogin() && CacheUtil.getUser() != null)  {
            uid = CacheUtil.getUser()!!.userId
            token = CacheUtil.getUser()!!.loginCode
        }else{
            activity?.let { appViewModel.toLogin(it) }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun createObserver() {

    }

    override fun initData() {

    }

    override fun showLoading(message: String) {
        showLoadingExt(this, message)
    }

    override fun dismissLoading() {
        dismissLoadingExt(this)
    }

    override fun onPause() {
        super.onPause()
        hideSoftKeyboard(activity)
    }

    override fun lazyLoadTime(): Long = 300

    override fun lazyLoadData() {
    }

    /**
     * 处理网络请求的错误码
     */
    fun dealErrorCode(error: Int): Boolean {
        if (error == -1) {
            // 登录的错误  特殊处理一下
            activityToLogin()
            return false
        }
        return error == 0
    }


    fun activityToLogin() {
        val intent = Intent(context, MainActivity::class.java)
        // Passes login_tag "-1" to MainActivity, then finishes the host activity so it leaves the
        // back stack.
        intent.putExtra("login_tag", "-1")  //ToLogin
        startActivity(intent)
        activity?.finish()
    }

}
