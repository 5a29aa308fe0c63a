/*
 * Opens a score-practice view from an external SDK for the lesson passed in the intent extra
 * "practice_info". initView reads the LessonPracticeInfo, checks that XSRMService is validated,
 * builds the view inside rlSdk from the book and piece ids, registers this activity as its result
 * delegate and sets its title. The lifecycle overrides forward pause, resume, back and destroy to
 * that view. They do so only once the view exists, because initView can return before creating it.
 */
package com.sysavan.biggerteaching.ui.ac.paly

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.sdk.LessonPracticeInfo
import com.sysavan.biggerteaching.data.sdk.XSServiceEnums
import com.sysavan.biggerteaching.databinding.ToSdkLayoutBinding
import com.zennolia.xsrmservice.XSPracticeStatus
import com.zennolia.xsrmservice.XSRMPracticeResult
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate
import com.zennolia.xsrmservice.XSRMPracticeViewInterface
import com.zennolia.xsrmservice.XSRMService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.util.LogUtils

/**
 * Description: 加载SDK进行展示
 */
class ToSdkActivity : BaseActivity<BaseViewModel, ToSdkLayoutBinding>(), XSRMPracticeResultDelegate {
    lateinit var currentPractice: LessonPracticeInfo
    lateinit var xsrmPracticeView:XSRMPracticeViewInterface
    override fun layoutId(): Int {
        return R.layout.to_sdk_layout
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Both `!!` throw a NullPointerException if the extras or the "practice_info" parcel are
        // missing.
        currentPractice = intent.extras!!.getParcelable("practice_info")!!
        // Returning here leaves xsrmPracticeView uninitialized, which is why every lifecycle
        // override checks isInitialized before using it.
        if (!XSRMService.isValidated()) {
            Toast.makeText(this,"SDK初始化失败",Toast.LENGTH_LONG).show()
            return
        }
        LogUtils.debugInfo("ssssss-->book_id"+currentPractice.book_id)
        LogUtils.debugInfo("ssssss-->piece_id"+currentPractice.piece_id)
        // SDK乐谱资源占用内存比较大，这里可以设置SDK加载时是否需要考虑内存的因素
        XSRMService.setLowMemoryMode(true)
        xsrmPracticeView = XSRMService.createScorePlaySvgForTeachingView(
            this, mDatabind.rlSdk , currentPractice.book_id, currentPractice.piece_id

        )
        // After this call the SDK reports back through onPracticeAction, onPracticeResult and
        // onPracticeStatus below.
        xsrmPracticeView.setResultDelegate(this) // 设置回调
        xsrmPracticeView.setTitle(currentPractice.title)
    }


    override fun onPause() {
        super.onPause()
        if (::xsrmPracticeView.isInitialized) {
            xsrmPracticeView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::xsrmPracticeView.isInitialized) {
            xsrmPracticeView.onResume()
        }
    }

    /**
     * While the view exists it handles back itself and super is not called. Without it, the
     * default back behaviour applies.
     */
    override fun onBackPressed() {
        if (::xsrmPracticeView.isInitialized) {
            xsrmPracticeView.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }
    override fun onDestroy() {
        // The view is torn down before super.onDestroy runs.
        if (::xsrmPracticeView.isInitialized) {
            xsrmPracticeView.onDestroy()
        }
        super.onDestroy()
    }

    override fun onPracticeAction(p0: Int): Boolean {
        // The SDK passes a raw int, which is matched by the enum's ordinal. The check works only
        // while the enum's declaration order matches the SDK's action codes.
        if (p0 == XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP.ordinal) {
            Log.e("SDKDemo", "用户选择了升级软件")
        }
        // Returns true for every action, the upgrade action included.
        return true
    }

    override fun onPracticeResult(p0: XSRMPracticeResult?) {

    }

    override fun onPracticeStatus(p0: XSPracticeStatus?) {

    }

}
