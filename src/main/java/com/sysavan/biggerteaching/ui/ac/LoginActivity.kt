/*
 * Login screen that runs a two-step sign-in. ProxyClick.login checks the inputs and calls
 * loginReq. A successful loginResult stores the token in tokenInfo and requests the user info. A
 * successful userInforesult attaches that info, caches the user and login flag, publishes it to
 * appViewModel, saves the credentials and opens MainActivity. initView also fills in the saved
 * credentials, starts a rotating background, and skips straight to MainActivity when a cached
 * login exists.
 */
package com.sysavan.biggerteaching.ui.ac

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.animation.LinearInterpolator
import androidx.activity.viewModels
import com.sysavan.biggerteaching.MainActivity
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.UserToken
import com.sysavan.biggerteaching.databinding.LoginLayoutBinding
import com.sysavan.biggerteaching.ui.popup.OneTipPopup
import com.sysavan.biggerteaching.viewmodel.login.LoginViewModel
import com.sysavan.biggerteaching.viewmodel.login.RequestLoginViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import me.hgj.jetpackmvvm.ext.parseState

class LoginActivity : BaseActivity<LoginViewModel, LoginLayoutBinding>() {
    /**
     * Created in startAnimator and cancelled in onDestroy.
     */
    lateinit var ani: ObjectAnimator
    /**
     * Read from the "error" Intent extra, defaulting to 0; -1 shows the session-expired popup.
     */
    var error=0;

    /**
     * Must be set by the loginResult handler before userInforesult arrives, since that handler
     * writes into it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var tokenInfo: UserToken

    override fun layoutId() = R.layout.login_layout
    internal val requestLoginViewModel: RequestLoginViewModel by viewModels()



    override fun initView(savedInstanceState: Bundle?) {

        addLoadingObserve(requestLoginViewModel)

        mDatabind.viewmodel = mViewModel
        mDatabind.click = ProxyClick()
        // A caller passes -1 here to show the session-expired tip when this screen opens.
        error=intent.getIntExtra("error",0)
        if(error==-1){
            val popup = OneTipPopup(this)
            popup.setTip("登录已过期，请重新登录")
            popup.setPopupGravity(Gravity.CENTER)
            popup.showPopupWindow()
        }
        startAnimator()
        //赋值
        mViewModel.userName.set(CacheUtil.getAccount())
        mViewModel.password.set(CacheUtil.getPassword())
        // Runs after the prefill and animation start; finish() removes this screen so Back does
        // not return to it.
        if(CacheUtil.isLogin()){
            val intent =  Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun createObserver() {
        requestLoginViewModel.loginResult.observe(this){
            // The first lambda runs on success with the token; the second runs on failure with the
            // error message.
            parseState(it, {
                tokenInfo = it

                requestLoginViewModel.getUserInfo(it.userId,it.loginCode)
            },{
                showMessage(it.errorMsg)
            })
        }
        requestLoginViewModel.userInforesult.observe(this){
            parseState(it, {
                tokenInfo.userInfo = it
                CacheUtil.setUser(tokenInfo)
                CacheUtil.setIsLogin(true)
                // Saving to the cache happens before publishing to appViewModel, so cache readers
                // and observers see the same user.
                appViewModel.userInfo.value = tokenInfo
                CacheUtil.setAccountAndPassword(
                    mViewModel.userName.get(),
                    mViewModel.password.get()
                )
                // Navigation happens only after the user-info step succeeds, not after the token
                // step.
                val intent =  Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            },{
                showMessage(it.errorMsg)
            })
        }
    }


    private fun startAnimator() {
        // Turns the view from 0 to -360 degrees (counter-clockwise) in 10000 ms, one full turn
        // every 10 seconds. It repeats forever, and the linear interpolator keeps the speed steady
        // across each restart.
        ani= ObjectAnimator.ofFloat(mDatabind.loginBackground.fs, "rotation", 0f, -360f);
        ani.duration = 10000;
        ani.repeatCount = ValueAnimator.INFINITE;
        ani.interpolator = LinearInterpolator();
        ani.start();
    }

    override fun onDestroy() {
        // The check stops onDestroy from throwing if the animator was never created.
        if (::ani.isInitialized) ani.cancel()
        super.onDestroy()
    }


    inner class ProxyClick  {
        /** 清除输入的文字 */
        fun clear(type: Int) {
            Log.i("", "clear: "+type)
            if (type == 1) {
                mViewModel.userName.set("")
            } else if (type == 2) {
                mViewModel.password.set("")
            }
        }




        /**
         * Empty fields stop the request with a message; the account is checked first, so only one
         * message shows.
         */
        fun login(){
            if(mViewModel.userName.get().length==0){
                showMessage("请输入账号")
                return
            }
            if(mViewModel.password.get().length==0){
                showMessage("请输入密码")
                return
            }
            requestLoginViewModel.loginReq(
                mViewModel.userName.get(),
                mViewModel.password.get()
            )
        }



    }

    }
