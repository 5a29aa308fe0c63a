/*
 * Teacher-skinned variant of PhrasePromoteAIPage. Its constructor replaces the parent's resource
 * ids and highlight color with teacher drawables, and its overrides report the
 * TEACHING_PHRASE_PROMOTE_AI mode and its name. When practice starts, it asks the result delegate
 * to play video 1. All styling is assigned after super(...), so the parent's constructor runs with
 * its own values, and these replace them afterwards.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;

public class TeachingPhrasePromoteAiView extends PhrasePromoteAIPage {
    public TeachingPhrasePromoteAiView(Activity screenDelegate) {
        super(screenDelegate);
        // Three help icons in a fixed order; the first is the same drawable the guide button uses
        // below.
        this.helpIconResIds = new int[]{R.mipmap.sdk_icon_bz_teacher, R.mipmap.sdk_icon_xsyd_nor_teacher, R.mipmap.sdk_icon_yfsy_nor_teacher};
        this.failedDialogBackground = R.drawable.while_yj_15;
        this.allCompleteBackgroundRes = R.drawable.while_yj_15;
        this.nextBackgroundRes = R.drawable.teacher_dialog_okbtn_bg;
        this.startButtonBackground = R.drawable.teacher_select_btntop_start_bg;
        this.stopButtonBackground = R.drawable.teacher_select_btntop_end_bg;
        this.againBackgroundRes = R.drawable.teacher_select_btntop_end_bg;
        this.nextBackgroundRes = R.drawable.teacher_select_btntop_start_bg;
        this.changePhraseBackgroundRes = R.drawable.xs_teacher_change_phrase_bg;
        this.chooseIconRes = R.mipmap.lx_icon_xzdl_teacher;
        this.highlightColorHex = "#5BACF0";
        this.downIconRes = R.mipmap.lx_icon_down_teacher;
        this.popupIconRes = R.drawable.teacher_select_phrase_tip_bg;

        // Each ViewMargins pair holds a normal icon and a selected icon, and each button gets a
        // new object.
        backButtonIcons = new ViewMargins();
        backButtonIcons.normalRes = R.mipmap.lx_icon_back_teacher;
        backButtonIcons.selectedRes = R.mipmap.lx_icon_back_sel_teacher;

        resetButtonIcons = new ViewMargins();
        resetButtonIcons.normalRes = R.mipmap.sdk_icon_cz_teacher;
        resetButtonIcons.selectedRes = R.mipmap.sdk_icon_cz_sel_teacher;

        feedbackButtonIcons = new ViewMargins();
        feedbackButtonIcons.normalRes = R.mipmap.sdk_icon_fk_teacher;
        feedbackButtonIcons.selectedRes = R.mipmap.sdk_icon_fk_sel_teacher;

        guideButtonIcons = new ViewMargins();
        // The guide pair uses one drawable for both states, so its look does not change when it is
        // selected.
        guideButtonIcons.normalRes = R.mipmap.sdk_icon_bz_teacher;
        guideButtonIcons.selectedRes = R.mipmap.sdk_icon_bz_teacher;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.TEACHING_PHRASE_PROMOTE_AI;
    }

    @Override
    protected void onPracticeStart() {
        // When no result delegate is set, starting practice plays no video.
        if (resultDelegate != null) {
            resultDelegate.playVideo(1);
        }
    }

    @Override
    protected String getPlayModeName() {
        return "TeachingPhrasePromoteAIView";
    }
}
