/*
 * Runs a login screen whose user name and password fields are bound through mViewModel, with
 * ProxyClick handling clear and login actions. Login first checks that both fields are non-empty,
 * then calls requestLoginViewModel.loginReq. A successful login result stores the token and
 * requests user info with its userId and loginCode. The user-info result attaches that info to the
 * stored token, caches it, marks the user as logged in and publishes it to appViewModel. A
 * background view spins continuously while the view exists.
 */
package com.sysavan.biggerteaching.ui.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.animation.LinearInterpolator
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.UserToken
import com.sysavan.biggerteaching.databinding.LoginLayoutBinding
import com.sysavan.biggerteaching.viewmodel.login.LoginViewModel
import com.sysavan.biggerteaching.viewmodel.login.RequestLoginViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.util.LogUtils

class LoginFragment : BaseFragment<LoginViewModel,LoginLayoutBinding>() {
    private val requestLoginViewModel : RequestLoginViewModel by viewModels()
    lateinit var  ani : ObjectAnimator
    lateinit var tokenInfo : UserToken
    override fun layoutId(): Int  = R.layout.login_layout

    override fun initView(savedInstanceState: Bundle?) {
        addLoadingObserve(requestLoginViewModel)
        mDatabind.viewmodel = mViewModel
        startAnimator()


        mViewModel.userName.set("13000000000")
        mViewModel.password.set("PASSWORD_PLACEHOLDER")
        CacheUtil.isLogin()



    }

    override fun createObserver() {
        requestLoginViewModel.loginResult.observe(viewLifecycleOwner,Observer{
            resultState ->
            resultState.parseState(
                {
                    // The user-info observer later reads tokenInfo, so it must be set here first;
                    // reading an unset lateinit throws.
                    tokenInfo = it
                requestLoginViewModel.getUserInfo(it.userId,it.loginCode)
                },
                {
                    showMessage(it.errorMsg)
                }
            )

        })



        requestLoginViewModel.userInforesult.observe(viewLifecycleOwner,Observer {
                resultState ->
            resultState.parseState(
                {
                    // This relies on the login observer having already assigned tokenInfo.
                    tokenInfo.userInfo = it
                    CacheUtil.setUser(tokenInfo)
                    LogUtils.debugInfo("login-->" + it.toString())
                    CacheUtil.setIsLogin(true)
                    appViewModel.userInfo.value = tokenInfo
                },
                {
                    showMessage(it.errorMsg)
                }
            )
        })
    }


    private fun startAnimator(){
        // The view turns from 0 to 360 degrees over 2000 ms and repeats forever. The linear
        // interpolator keeps the speed constant, at one turn every 2 seconds.
        ani= ObjectAnimator.ofFloat(mDatabind.loginBackground.fs, "rotation", 0f, 360f);
        ani.duration = (2000)
        ani.repeatCount = (ValueAnimator.INFINITE)
        ani.interpolator = (LinearInterpolator())
        ani.start()
    }

    override fun onDestroyView() {
        // The guard skips cancel if startAnimator never ran. Cancelling stops the infinite
        // animation once the view is torn down.
        if (::ani.isInitialized) ani.cancel()
        super.onDestroyView()
    }


    inner class ProxyClick{
        fun clear(type:Int){
            Log.i("", "clear: $type")
            // Type 1 clears the user name and type 2 clears the password; any other value does
            // nothing.
            when(type){
                1 -> mViewModel.userName.set("")

                2 -> mViewModel.password.set("")
            }
        }


        fun login(){
            // The user name is checked first, so if both fields are empty only the account prompt
            // appears.
            if(mViewModel.userName.get().isEmpty()){
                showMessage("请输入账号")
            }
           else if(mViewModel.password.get().isEmpty())
                showMessage("请输入密码")
            else
                requestLoginViewModel.loginReq(mViewModel.userName.get(),mViewModel.password.get())

        }
    }
}
