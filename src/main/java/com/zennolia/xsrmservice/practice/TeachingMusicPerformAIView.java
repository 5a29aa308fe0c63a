/*
 * Teaching-mode variant of MusicPerformAIView whose constructor only sets inherited flags and
 * image resources: which controls show, button backgrounds, icon arrays and the state images of
 * each button. Each button's images are held in a ViewMargins object with normal, selected and,
 * for some buttons, disabled resources. When practice starts, the result delegate is asked to play
 * video 2. The mode enum and mode name identify it as TeachingMusicPerformAI.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;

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
        this.showHelpButton = true;
        this.showSegmentButton = true;
        this.startButtonBackground = R.drawable.teacher_select_btntop_start_bg;
        this.stopButtonBackground = R.drawable.teacher_select_btntop_end_bg;
        // The chained assignment gives the popup and the failure dialog the same background.
        this.failedDialogBackground = this.popupBackground = R.drawable.while_yj_15;


        // Three play icons and, below, three help icons, in fixed order.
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

        this.backButtonIcons = new ViewMargins();
        this.backButtonIcons.normalRes = R.mipmap.lx_icon_back_teacher;
        this.backButtonIcons.selectedRes = R.mipmap.lx_icon_back_sel_teacher;

        this.resetButtonIcons = new ViewMargins();
        this.resetButtonIcons.normalRes = R.mipmap.sdk_icon_cz_teacher;
        this.resetButtonIcons.selectedRes = R.mipmap.sdk_icon_cz_sel_teacher;

        this.startIcons = new ViewMargins();
        this.startIcons.normalRes = R.mipmap.sdk_icon_ksst_teacher;
        this.startIcons.selectedRes = R.mipmap.sdk_icon_st_teacher;
        // Only startIcons and tzState define a disabled image, and both reuse the same selected
        // and disabled images.
        this.startIcons.disabledRes = R.mipmap.sdk_icon_st_dis;

        this.segmentButtonIcons = new ViewMargins();
        this.segmentButtonIcons.normalRes = R.mipmap.sdk_icon_fd_teacher;
        this.segmentButtonIcons.selectedRes = R.mipmap.sdk_icon_fdab_teacher;

        this.switchHandIcons = new ViewMargins();
        // Normal and selected use the same image, so pressing shows no visual change. The same
        // holds for fxState and guideButtonIcons.
        this.switchHandIcons.selectedRes = this.switchHandIcons.normalRes = R.mipmap.lx_icon_ss_xz_teacher;

        this.tzState = new ViewMargins();
        this.tzState.normalRes = R.mipmap.sdk_icon_tz_teacher;
        this.tzState.selectedRes = R.mipmap.sdk_icon_st_teacher;
        this.tzState.disabledRes = R.mipmap.sdk_icon_st_dis;

        this.fxState = new ViewMargins();
        this.fxState.selectedRes = this.fxState.normalRes = R.mipmap.sdk_icon_fx_nor_teacher;

        this.feedbackButtonIcons = new ViewMargins();
        this.feedbackButtonIcons.normalRes = R.mipmap.sdk_icon_fk_teacher;
        this.feedbackButtonIcons.selectedRes = R.mipmap.sdk_icon_fk_sel_teacher;

        this.guideButtonIcons = new ViewMargins();
        this.guideButtonIcons.selectedRes = this.guideButtonIcons.normalRes = R.mipmap.sdk_icon_bz_teacher;
    }

    @Override
    protected  void onPracticeStart() {
        // Without a delegate, starting practice plays no video.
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
