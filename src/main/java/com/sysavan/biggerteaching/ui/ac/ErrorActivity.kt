/*
 * Shows the crash report that CustomActivityOnCrash passes in the launching Intent and sends it to
 * the server. initView gathers app, device and, depending on the cached login state, user fields
 * into a map. It reads the device and app fields back out, shows the error text in the layout, and
 * hands both to addBug on the activity-scoped request view model.
 */
package com.sysavan.biggerteaching.ui.ac

import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.UserToken
import com.sysavan.biggerteaching.databinding.ErrorLayoutBinding
import com.sysavan.biggerteaching.viewmodel.home.RequestRankingViewModel
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil

class ErrorActivity: BaseActivity<BaseViewModel, ErrorLayoutBinding>() {

    /**
     * Insertion-ordered map of report fields. initView fills it with the same keys on every call,
     * so later runs overwrite earlier values.
     */
    private val mInfo = LinkedHashMap<String, String>()

    val requsetModel: RequestRankingViewModel by viewModels()


    override fun layoutId() :Int {
        return  R.layout.error_layout
    }

    override fun initView(savedInstanceState: Bundle?) {

        // Full error text rebuilt from the Intent extras; the same string is shown on screen and
        // sent in the report.
        var errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        mInfo["versionName"] = "1.0.5"
        mInfo["versionCode"] = "150"
        mInfo["phoneVersion"] = "android" + Build.VERSION.RELEASE
        mInfo["phoneBrand"] = Build.BRAND
        mInfo["phoneModel"] = Build.MODEL
        if (CacheUtil.isLogin()) {
            //已登陆
            var userInfo = CacheUtil.getUser() as UserToken
            // Concatenating with an empty string turns the numeric id into a String for the map.
            mInfo["uid"] = "" + userInfo.userId
            mInfo["loginCode"] = userInfo.loginCode
            mInfo["userName"] = userInfo.userInfo.nickname + ""
            mInfo["phone"] = userInfo.userInfo.nickname + ""
        } else {
            //未登录
            mInfo["uid"]= "-1"
            mInfo["loginCode"]= "未登陆"
            mInfo["userName"]= "未登陆"
            mInfo["phone"]= "未登陆"
        }
        val loginCode = mInfo["loginCode"]
        val userName = mInfo["userName"]
        val phone = mInfo["phone"]
        // These non-null casts hold because the four keys are always written above, whatever the
        // login branch.
        val phoneVersion = mInfo["phoneVersion"] as String
        val versionName = mInfo["versionName"] as String
        val versionCode = mInfo["versionCode"]
        val phoneModel = mInfo["phoneModel"] as String
        val phoneBrand = mInfo["phoneBrand"] as String



        mDatabind.errorContent.text=errorInformation

        // Device fields, versionName and the error text travel with the fixed numeric arguments in
        // the order addBug declares.
        requsetModel.addBug(
            phoneBrand,
            phoneModel,
            phoneVersion,
            1,
            0,
            versionName,
            0,
            3,
            errorInformation

        )
    }




}
