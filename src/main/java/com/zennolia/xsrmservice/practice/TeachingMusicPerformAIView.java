package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;

/**
 * Teaching variant of MusicPerformAIView. Its flags and images are set after super(activity), so
 * they replace whatever the base constructor set.
 */
public class TeachingMusicPerformAIView extends MusicPerformAIView
{
    public TeachingMusicPerformAIView(Activity activity)
    {
        super(activity);
        this.showTitle = false;
        this.useTempoLayout = false;
        this.leftLocked = true;
        this.showReplayButton = true;
        this.showHighScore = true;
        this.showMetronome = true;
        this.showSpeedButton = true;
        this.fadeOutFlag = true;
        this.showSettings = true;
        this.showLoop = true;
        this.showHelp = true;
        this.showSegment = true;
        this.btnTopStartBg = R.drawable.teacher_select_btntop_start_bg;
        this.btnTopEndBg = R.drawable.teacher_select_btntop_end_bg;
        // The failure dialog and popups share one background.
        this.failedDialogBackground = this.popupBackground = R.drawable.while_yj_15;


        // Three icons each, in a fixed order that the base screen indexes.
        this.playIconResIds = new int[]
                {
                        R.mipmap.lx_icon_ys_teacher,
                        R.mipmap.lx_icon_zs_teacher,
                        R.mipmap.lx_icon_ss_teacher
                };
        this.helpIconResIds = new int[]
                {
                        R.mipmap.sdk_icon_bz_teacher,
                        R.mipmap.sdk_icon_xsyd_nor_teacher,
                        R.mipmap.sdk_icon_yfsy_nor_teacher
                };
        this.iconResId = R.mipmap.sdk_icon_fda_teacher;

        // Each ViewMargins holds a control's normal and selected images, plus a disabled image
        // where one is set.
        this.pendingConfig = new ViewMargins();
        this.pendingConfig.normalRes = R.mipmap.lx_icon_back_teacher;
        this.pendingConfig.selectedRes = R.mipmap.lx_icon_back_sel_teacher;

        this.resetState = new ViewMargins();
        this.resetState.normalRes = R.mipmap.sdk_icon_cz_teacher;
        this.resetState.selectedRes = R.mipmap.sdk_icon_cz_sel_teacher;

        this.startState = new ViewMargins();
        this.startState.normalRes = R.mipmap.sdk_icon_ksst_teacher;
        this.startState.selectedRes = R.mipmap.sdk_icon_st_teacher;
        this.startState.disabledRes = R.mipmap.sdk_icon_st_dis;

        this.fdState = new ViewMargins();
        this.fdState.normalRes = R.mipmap.sdk_icon_fd_teacher;
        this.fdState.selectedRes = R.mipmap.sdk_icon_fdab_teacher;

        this.ssState = new ViewMargins();
        // Normal and selected use the same image, so pressing shows no visual change. The same
        // holds for fxState and bzState.
        this.ssState.selectedRes = this.ssState.normalRes = R.mipmap.lx_icon_ss_xz_teacher;

        this.tzState = new ViewMargins();
        this.tzState.normalRes = R.mipmap.sdk_icon_tz_teacher;
        this.tzState.selectedRes = R.mipmap.sdk_icon_st_teacher;
        this.tzState.disabledRes = R.mipmap.sdk_icon_st_dis;

        this.fxState = new ViewMargins();
        this.fxState.selectedRes = this.fxState.normalRes = R.mipmap.sdk_icon_fx_nor_teacher;

        this.fkState = new ViewMargins();
        this.fkState.normalRes = R.mipmap.sdk_icon_fk_teacher;
        this.fkState.selectedRes = R.mipmap.sdk_icon_fk_sel_teacher;

        this.bzState = new ViewMargins();
        this.bzState.selectedRes = this.bzState.normalRes = R.mipmap.sdk_icon_bz_teacher;
    }

    @Override
    protected  void onPracticeStart() {
        // The video is requested only when a result delegate is attached.
        if (this.resultDelegate != null)
        {
            resultDelegate.playVideo(2);
        }
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode()
    {
        return XSServiceEnums.PracticeMode.TEACHING_MUSIC_PERFORM_AI;
    }

    @Override
    protected String getPlayModeName()
    {
        return "TeachingMusicPerformAI";
    }
}
