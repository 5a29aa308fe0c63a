package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;

/**
 * Teacher-themed skin of PhrasePromoteAIPage. The constructor only swaps resource ids and colours;
 * behaviour stays in the superclass apart from the three overrides below.
 */
public class TeachingPhrasePromoteAiView extends PhrasePromoteAIPage {
    /**
     * These fields are assigned after super() returns, so the superclass constructor still runs
     * with its own defaults, not these values.
     */
    public TeachingPhrasePromoteAiView(Activity screenDelegate) {
        super(screenDelegate);
        this.helpIconResIds = new int[]{R.mipmap.sdk_icon_bz_teacher, R.mipmap.sdk_icon_xsyd_nor_teacher, R.mipmap.sdk_icon_yfsy_nor_teacher};
        this.failedDialogBackground = R.drawable.while_yj_15;
        this.allCompleteBackgroundRes = R.drawable.while_yj_15;
        this.nextBackgroundRes = R.drawable.teacher_dialog_okbtn_bg;
        this.selectStartBackgroundRes = R.drawable.teacher_select_btntop_start_bg;
        this.selectEndBackgroundRes = R.drawable.teacher_select_btntop_end_bg;
        this.againBackgroundRes = R.drawable.teacher_select_btntop_end_bg;
        this.nextBackgroundRes = R.drawable.teacher_select_btntop_start_bg;
        this.changePhraseBackgroundRes = R.drawable.xs_teacher_change_phrase_bg;
        this.chooseIconRes = R.mipmap.lx_icon_xzdl_teacher;
        // Same blue as the ARGB int 0x5BACF0 used by the 21Jan teaching view, kept here as a hex
        // string.
        this.highlightColorHex = "#5BACF0";
        this.downIconRes = R.mipmap.lx_icon_down_teacher;
        this.popupIconRes = R.drawable.teacher_select_phrase_tip_bg;

        backIcons = new ViewMargins();
        backIcons.normalRes = R.mipmap.lx_icon_back_teacher;
        backIcons.selectedRes = R.mipmap.lx_icon_back_sel_teacher;

        resetIcons = new ViewMargins();
        resetIcons.normalRes = R.mipmap.sdk_icon_cz_teacher;
        resetIcons.selectedRes = R.mipmap.sdk_icon_cz_sel_teacher;

        feedbackIcons = new ViewMargins();
        feedbackIcons.normalRes = R.mipmap.sdk_icon_fk_teacher;
        feedbackIcons.selectedRes = R.mipmap.sdk_icon_fk_sel_teacher;

        annotateIcons = new ViewMargins();
        annotateIcons.normalRes = R.mipmap.sdk_icon_bz_teacher;
        annotateIcons.selectedRes = R.mipmap.sdk_icon_bz_teacher;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.TEACHING_PHRASE_PROMOTE_AI;
    }

    @Override
    protected void onPracticeStart() {
        // resultDelegate may be unset; starting practice then plays no video.
        if (resultDelegate != null) {
            resultDelegate.playVideo(1);
        }
    }

    @Override
    protected String getPlayModeName() {
        return "TeachingPhrasePromoteAIView";
    }
}
