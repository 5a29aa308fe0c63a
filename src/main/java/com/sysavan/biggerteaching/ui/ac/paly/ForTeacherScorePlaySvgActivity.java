/*
 * Shows a teacher-facing score view for one lesson practice, built by XSRMService from the
 * practice passed in the launching intent. onCreate builds that view inside the rl_sdk layout and
 * registers this activity as its result delegate. Rotation, pause, resume, back and destroy events
 * are then each passed on to the view whenever it exists.
 */
package com.sysavan.biggerteaching.ui.ac.paly;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.data.sdk.LessonPracticeInfo;
import com.sysavan.biggerteaching.data.sdk.XSServiceEnums;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

public class ForTeacherScorePlaySvgActivity extends Activity implements XSRMPracticeResultDelegate {

    XSRMPracticeViewInterface xsrmPracticeView;
    LessonPracticeInfo currentPractice = null;
    RelativeLayout topLayout;

    // 屏幕旋转的特殊处理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (xsrmPracticeView != null) {
            xsrmPracticeView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.to_sdk_layout);

        // The intent must carry extras with a LessonPracticeInfo under "practice_info"; without
        // them this line or the book and piece lookups below throw, because nothing here checks
        // for null.
        currentPractice = getIntent().getExtras().getParcelable("practice_info");
        topLayout = (RelativeLayout)this.findViewById(R.id.rl_sdk);

        // Low memory mode is switched on before the view is created, so it is in force when the
        // view is built.
        XSRMService.setLowMemoryMode(true);
        xsrmPracticeView = XSRMService.createScorePlaySvgForTeachingView(this, topLayout, currentPractice.book_id, currentPractice.piece_id);

        xsrmPracticeView.setTitle(currentPractice.title);
        xsrmPracticeView.setResultDelegate(this);
    }

    protected void creatXsView() {
        xsrmPracticeView = XSRMService.createScorePlaySvgForTeachingView(this, topLayout, currentPractice.book_id, currentPractice.piece_id);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (xsrmPracticeView != null) {
            xsrmPracticeView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (xsrmPracticeView != null) {
            xsrmPracticeView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // While the view exists, back is handed to it and super is not called, so the activity
        // does not finish by itself here.
        if (xsrmPracticeView != null) {
            xsrmPracticeView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (xsrmPracticeView != null) {
            xsrmPracticeView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPracticeStatus(XSPracticeStatus status) {


    }

    @Override
    public boolean onPracticeAction(int act) {
        // The incoming int is matched against an enum ordinal, so the order of XSPracticeAction
        // constants must agree with the codes the service sends. True is returned for every action
        // code.
        if (act == XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP.ordinal()) {
            // 用户选择了 升级App
            Log.e("SDKDemo", "用户选择了升级软件");

        }
        return true;
    }

    // 全曲评测结果
    @Override
    public void onPracticeResult(XSRMPracticeResult result) {


    }


}
