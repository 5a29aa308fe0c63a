/*
 * Starts the main screen by requesting a fixed set of runtime permissions and asking the server
 * for the latest app version through the view model's request helper, which posts the outcome into
 * appVersion. The observer registered in createObserver parses that state. On success with a
 * version code above 150 it stores the force flag and update text, then builds and shows a centred
 * update popup whose button hands the download URL and force flag to UpdateAppUtil. On failure it
 * shows the error message. The popup reads versionContents, so that field must be set before
 * popwindowUpdate runs.
 */
package com.sysavan.biggerteaching

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import androidx.lifecycle.MutableLiveData
import com.sysavan.biggerteaching.data.bean.AppVersion
import com.sysavan.biggerteaching.databinding.ActivityMainBinding
import com.sysavan.biggerteaching.ui.popup.UpDataVersionPopup
import com.sysavan.biggerteaching.util.UpdateAppUtil
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.demo.app.network.apiService
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class MainActivity : BaseActivity<BaseViewModel, ActivityMainBinding>() {

    /**
     * Filled by mViewModel.request in initView and observed with this activity as lifecycle owner,
     * so results are handled only while the screen is active.
     */
    val appVersion = MutableLiveData<ResultState<AppVersion>>()
    /**
     * Set to this in initView before the version request starts; reading it before then throws,
     * because it is lateinit.
     */
    lateinit var activity: Activity

    private lateinit var upDataVersionPopup: UpDataVersionPopup
    var isForce: Int = 0
    var versionContents:String = ""
    /**
     * 视图
     */
    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        activity = this
        requestNecessaryPermissions()

        mViewModel.request(
            {apiService.getSsDpVersionUp()},
            appVersion
        )
    }

    override fun createObserver() {
        appVersion.observe(this) { that ->
            parseState(
                that,
                {
                    // Only a server version code above 150 leads to the popup; a code of 150 or
                    // lower leaves both fields untouched and shows nothing.
                    if (it.versionCode > 150 ) {
                        isForce = it.isForce
                        versionContents = it.contents.replace("@@", "\n")
                        if (activity != null) {
                            popwindowUpdate(it.isForce,  it.url)
                        }
                    }
                },
                {
                    showMessage(it.errorMsg)
                }
            )
        }
    }

    //升级弹框
    fun popwindowUpdate(
        isForce: Int,
        url: String
    ) {
        // A fresh popup is built on each call and replaces any earlier instance held in the field.
        upDataVersionPopup =
            UpDataVersionPopup(activity, versionContents)
        // The update button starts the download with the same URL and force flag, then closes the
        // popup.
        upDataVersionPopup.setUpVersionClickListener { v ->
            UpdateAppUtil.downLoadApk(activity, url, isForce)
            upDataVersionPopup.dismiss()
        }
        // Outside dismissal is switched off, and the force flag is passed to setCloseHideOrShow
        // before the popup is shown.
        upDataVersionPopup.setOutSideDismiss(false)
        upDataVersionPopup.setPopupGravity(Gravity.CENTER)
        upDataVersionPopup.setCloseHideOrShow(isForce)
        upDataVersionPopup.showPopupWindow()
    }

    /*
    申请权限
     */
    private val REQUEST_CODE_CONTACT = 101

    private fun requestNecessaryPermissions() {
        // 检查该权限是否已经获取
        // 如果没有获取权限，那么可以只在这里通过requestPermissions方法请求权限，弹出对话框供用户选择
        val permissions: Array<String> = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.SYSTEM_ALERT_WINDOW
        )
        // Stops at the first permission not yet granted and requests the whole array at once with
        // code 101; if every entry is already granted, nothing is requested.
        for (permission in permissions) {
            if (checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 如果没有授予该权限，就去提示用户请求
                requestPermissions(permissions, REQUEST_CODE_CONTACT)
                break
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results carrying the code sent by requestNecessaryPermissions are examined, and the
        // loop stops at the first denied entry.
        if (requestCode == REQUEST_CODE_CONTACT) {
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    break
                }
            }
        }
    }

    /****
     *
     * 没有权限就弹出对话框
     */
    private fun nomal() {
        // The positive button opens this app's settings page through getAppDetailSettingIntent;
        // the negative button finishes the activity.
        val listener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE ->                         //引导用户至设置页手动授权
                        startActivity(getAppDetailSettingIntent(this))
                    DialogInterface.BUTTON_NEGATIVE ->                         //拒绝, 退出应用
                        finish()
                }
            }
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.mipmap.ic_launcher_round)
        builder.setTitle("权限")
        builder.setMessage("版本更新· 陪练功能· 图片下载·需要开启相关权限后才能使用")
        builder.setPositiveButton("去设置", listener)
        builder.setNegativeButton("取消", listener)
        builder.create().show()
    }

    /**
     * On API 9 and above, targets the application-details settings action with a package URI built
     * from this app's name. At 8 or below, it targets the settings app's installed-app-details
     * class and passes the package name as an extra. NEW_TASK lets a non-activity context start
     * it.
     */
    fun getAppDetailSettingIntent(context: Context): Intent {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= 9) {
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", context.packageName, null)
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.action = Intent.ACTION_VIEW
            intent.setClassName(
                "com.android.settings",
                "com.android.settings.InstalledAppDetails"
            )
            intent.putExtra("com.android.settings.ApplicationPkgName", context.packageName)
        }
        return intent
    }



    companion object {
        //登陆标识
        const val LOGIN_TAG: String = "login_tag"
    }

}
