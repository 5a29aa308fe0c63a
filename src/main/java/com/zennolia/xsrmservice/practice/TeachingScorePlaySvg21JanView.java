/*
 * Teacher-skinned variant of TempoPracticeScreen. After super(...), its constructor replaces
 * dialog backgrounds, control icon pairs, the tempo skin and the progress colors with teacher
 * resources. Its overrides report the TEACHING_SCORE_PLAY_SVG_21JAN mode and its name. Each
 * control gets a new ViewMargins of normal and selected icons, and the tempo area gets a new
 * ButtonStyle.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Color;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;

public class TeachingScorePlaySvg21JanView extends TempoPracticeScreen {
    public TeachingScorePlaySvg21JanView(Activity screenDelegate) {
        super(screenDelegate);
        this.notifyBackgroundRes = R.drawable.teacher_progress_21janbg;
        this.failedDialogBackground = R.drawable.while_yj_15;
        this.tipBackgroundRes = R.drawable.while_yj_15;
        this.tempoBackgroundRes = R.drawable.teacher_progress_21janbg;

        this.pendingConfig = new ViewMargins();
        this.pendingConfig.normalRes = R.mipmap.lx_icon_back_teacher;
        this.pendingConfig.selectedRes = R.mipmap.lx_icon_back_sel_teacher;

        this.prevAnimConfig = new ViewMargins();
        this.prevAnimConfig.normalRes = R.mipmap.sdk_icon_ks_teacher;
        this.prevAnimConfig.selectedRes = R.mipmap.sdk_icon_zt;
        // Only this pair sets a ratio; floating division gives 5.0 / 3.0, about 1.667.
        this.prevAnimConfig.ratio = 5.0 / 3.0;

        this.jumpConfig = new ViewMargins();
        this.jumpConfig.normalRes = R.mipmap.sdk_icon_cz_teacher;
        this.jumpConfig.selectedRes = R.mipmap.sdk_icon_cz_sel_teacher;

        this.singStyle = new ViewMargins();
        this.singStyle.normalRes = R.mipmap.sdk_icon_bz_nor_teacher;
        this.singStyle.selectedRes = R.mipmap.sdk_icon_bz_sel_teacher;
        // Only this pair also gets a disabledRes icon.
        this.singStyle.disabledRes = R.mipmap.sdk_icon_bgm_dis;

        this.metronomeStyle = new ViewMargins();
        this.metronomeStyle.normalRes = R.mipmap.sdk_icon_jpq_nor_teacher;
        this.metronomeStyle.selectedRes = R.mipmap.sdk_icon_jpq_sel_teacher;

        this.bianshuStyle = new ViewMargins();
        this.bianshuStyle.normalRes = R.mipmap.sdk_icon_bs_nor_teacher;
        this.bianshuStyle.selectedRes = R.mipmap.sdk_icon_bs_nor_sel_teacher;

        this.skin = new ButtonStyle();
        skin.backgroundRes = R.drawable.teacher_progress_21janbg;
        // This overrides the int default of 0 that selectedIndex would otherwise keep.
        this.skin.selectedIndex = -1;
        this.skin.imageRes = R.mipmap.sdk_img_ts_h_teacher;

        // The local is reused: it is first wired as the minus button pair, then replaced by a new
        // object for the plus pair, so the two pairs never alias.
        ViewMargins buttonStyle = new ViewMargins();
        this.skin.buttonStyle = buttonStyle;
        buttonStyle.normalRes = R.mipmap.sdk_btn_subtract_nor_teacher;
        this.skin.buttonStyle.selectedRes = R.mipmap.sdk_btn_subtract_nor_sel_teacher;

        this.skin.tempoBackgroundRes = R.drawable.xs_tempo_21janbg_teacher;
        // Opaque ARGB 255, 0x5b, 0xac, 0xf0 is the same color as the #5BACF0 highlight used by the
        // teaching phrase view.
        this.skin.tempoColor = Color.argb(255, 0x5b, 0xac, 0xf0);
        buttonStyle = new ViewMargins();
        this.skin.plusButtonStyle = buttonStyle;
        buttonStyle.normalRes = R.mipmap.sdk_btn_plus_nor_teacher;
        this.skin.plusButtonStyle.selectedRes = R.mipmap.sdk_btn_plus_nor_sel_teacher;

        this.progressStyle = new ProgressStyle();
        progressStyle.backgroundRes = R.drawable.xs_progress_21janbg;
        progressStyle.foregroundRes = R.drawable.teacher_progress_21janbg;
        // Opaque gray with red 0x9e (158), green 0x9a (154) and blue 0x94 (148).
        progressStyle.color = Color.argb(255, 0x9e, 0x9a, 0x94);

        this.practiceStyle = new ViewMargins();
        // The practice pair reuses the same normal icon that the teaching phrase view lists second
        // among its help icons.
        this.practiceStyle.normalRes = R.mipmap.sdk_icon_xsyd_nor_teacher;
        this.practiceStyle.selectedRes = R.mipmap.sdk_icon_xsyd_nor_sel_teacher;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.TEACHING_SCORE_PLAY_SVG_21JAN;
    }

    @Override
    protected String getPlayModeName() {
        return "TeachingScorePlaySvg21Jan";
    }
}
