/*
 * Settings screen with back navigation, a logout confirmation popup, a help page opened in
 * WebActivity, and an update check. initView sends the version request into appVersion as soon as
 * the view is set up. createObserver parses the result, and only when the server's versionCode
 * exceeds 150 does it store isForce, url and the notes and set isGetNetVersion. Tapping the
 * version row opens the update popup only after that flag is set, so the popup reads the fields
 * the observer filled.
 */
package com.sysavan.biggerteaching.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import androidx.lifecycle.MutableLiveData
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.app.appViewModel
import com.sysavan.biggerteaching.data.bean.AppVersion
import com.sysavan.biggerteaching.databinding.SettingLayoutBinding
import com.sysavan.biggerteaching.ui.ac.WebActivity
import com.sysavan.biggerteaching.ui.popup.ExitLoginPopup
import com.sysavan.biggerteaching.ui.popup.UpDataVersionPopup
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.util.UpdateAppUtil
import com.sysavan.biggerteaching.viewmodel.SettingViewmodel
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.demo.app.network.apiService
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class SettingFragment : BaseFragment<SettingViewmodel, SettingLayoutBinding>() {

    private lateinit var upDataVersionPopup: UpDataVersionPopup
    /**
     * 获取版本信息
     */
    val appVersion = MutableLiveData<ResultState<AppVersion>>()
    /**
     * Copied from the server response and passed both to the popup's close control and to the
     * download call.
     */
    var isForce = 0
    var isGetNetVersion = false
    //版本更新提示
    var versionContents = ""
    var url = ""


    override fun layoutId(): Int = R.layout.setting_layout


    override fun initView(savedInstanceState: Bundle?) {

        mDatabind.back.setOnClickListener {
            nav().navigateUp()
        }
        //点击退出登录
        mDatabind.rlExit.setOnClickListener{

            context?.let {
                val loginout  = ExitLoginPopup(it)
                loginout.setOkClick {
                    // If the fragment has lost its activity, the click returns without going to
                    // login.
                    appViewModel.toLogin(activity?:return@setOkClick)
                }
                loginout.popupGravity = Gravity.CENTER
                loginout.showPopupWindow()
            }

        }
        //获取版本信息
        mViewModel.request({apiService.getSsDpVersionUp() },appVersion)
        // The 150 in this label is the same value createObserver compares the server's versionCode
        // against.
        val versionName= "1.0.5(150)"
        mDatabind.version.text = versionName

        DoubleClickHelper.click(mDatabind.rlVersion){
            if (activity!= null && isGetNetVersion){
                popwindowUpdate(isForce, url)
            }
        }
        DoubleClickHelper.click(mDatabind.rlShuoming) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("urlH5", "http://www.help.example/app/yunxiao")
            intent.putExtra("H5Title", "AI使用说明")
            startActivity(intent)
        }

    }

    override fun createObserver() {
        //获取版本信息
        appVersion.observe(this){
            parseState(it, {

                // For example, a server versionCode of 151 fills the fields and shows
                // versionName(151). A value of 150 or lower shows the up-to-date text and leaves
                // isGetNetVersion false, so the version row does nothing.
                if (it.versionCode > 150){
                    isForce = it.isForce
                    url = it.url
                    isGetNetVersion = true
                    // Each "@@" in the server notes becomes a line break in the popup text.
                    versionContents = it.contents.replace("@@","\n")
                    val versionName= it.versionName+"("+it.versionCode+")"
                    mDatabind.newVersion.text = versionName
                }else{
                    mDatabind.newVersion.text = "您已是最新版本"
                }

            }) {
                // On a failed request only the error message is shown, and the update fields keep
                // their values.
                showMessage(it.errorMsg)
            }
        }


    }

    fun popwindowUpdate(isForce: Int, url: String){
        // A new popup is built on every call and replaces the field. context!! relies on the
        // activity check in the click handler.
        upDataVersionPopup = UpDataVersionPopup(context!!,versionContents)

        upDataVersionPopup.setUpVersionClickListener {
            UpdateAppUtil.downLoadApk(activity,url,isForce)
            upDataVersionPopup.dismiss()

        }

        // Taps outside do not dismiss the popup, so it is closed through its own control, which
        // setCloseHideOrShow shows or hides according to isForce.
        upDataVersionPopup.setOutSideDismiss(false)
        upDataVersionPopup.popupGravity = Gravity.CENTER
        upDataVersionPopup.setCloseHideOrShow(isForce)

        upDataVersionPopup.showPopupWindow()
    }


}
