/*
 * Base for data-binding activities that registers each instance with the shared appViewModel on
 * creation, routes loading dialogs through the shared loading helpers, and turns request error
 * codes into a pass/fail answer, sending the user to login on code -1.
 */
package me.hgj.jetpackmvvm.demo.app.base

import android.os.Bundle

import androidx.databinding.ViewDataBinding

import com.sysavan.biggerteaching.app.appViewModel

import me.hgj.jetpackmvvm.base.activity.BaseVmDbActivity
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.ext.dismissLoadingExt
import me.hgj.jetpackmvvm.demo.app.ext.showLoadingExt

abstract class BaseActivity<VM : BaseViewModel, DB : ViewDataBinding> : BaseVmDbActivity<VM, DB>() {
    abstract override fun layoutId(): Int
    abstract override fun initView(savedInstanceState: Bundle?)

    override fun createObserver() {

    }

    override fun showLoading(message: String) {
        showLoadingExt(this,message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appViewModel.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed activity leaves appViewModel, which would otherwise hold it for good.
        appViewModel.activitys.remove(this)
    }

    override fun dismissLoading() {
        dismissLoadingExt(this)
    }

    /**
     * 处理网络请求的错误码
     */
    fun dealErrorCode(error: Int): Boolean {
        // Code -1 means login is needed: appViewModel.toLogin runs and false is returned; 0
        // returns true, and any other code, e.g. 5, returns false without navigating.
        if (error == -1) {
            activityToLogin()
            return false
        }
        return error == 0
    }


    fun activityToLogin() {
        appViewModel.toLogin(this)
    }

}
