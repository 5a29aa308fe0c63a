/*
 * Configures a free-practice score screen on top of PracticeScreen, reporting mode
 * SCORE_PLAY_SVG_20AUG under the name ScorePlaySvg21Jan. The constructor fills in the icon,
 * tempo-skin and progress styles that the base class and toggleTempoPopup read, and startPractice
 * also hands scoreView2 to XSRMService. The tempo popup is built on first use and reused
 * afterwards; when it is built, the base fields tempoText, plusButton and subtractButton are
 * pointed at the popup's own views. Finishing opens FreeCompleteAllPopup, whose result and
 * dismissal both restart the practice. sideFlag is flipped by toggleSingMode and mirrored on
 * sideImage after checkVersion.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;
import com.zennolia.xsrmservice.holy.popupdialog.FreeCompleteAllPopup;

public class TempoPracticeScreen extends PracticeScreen {
    @Override
    protected double minWidthRatio() {
        return 9.333;
    }

    @Override
    protected void computeScoreWidth() {
        super.computeScoreWidth();

        // The progress bar (tempoPad) takes 80% of the width the base class computed, e.g. 270
        // becomes 216, which leaves the buttons more room.
        this.layoutMetrics.tempoPad *= 0.8;
    }

    @Override
    protected boolean isOrientationLockEnabled() {
        return false;
    }

    @Override
    protected boolean isBasicMode() {
        return true;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.drawable.xs_ai_bg;
    }

    @Override
    protected int getIndicatorColorResId() {
        return R.drawable.xs_indicator_bar_21jan;
    }

    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_ai_bg;
    }

    @Override
    protected double getProgressMarginFactor() {
        return 0;
    }

    @Override
    protected double getProgressHeightFactor() {
        return 3.75;
    }

    @Override
    protected int getMtvDownloadingTextColor() {
        return android.graphics.Color.BLACK;
    }

    @Override
    protected double getMinTempoFactor() {
        return 0.5;
    }

    @Override
    protected ScoreView createScoreView(Activity activity, RelativeLayout p, int b, int h, int margin) {
        // These are static fields, so the values set here apply to every ScoreView2 and
        // ScoreDrawView, not just this screen. For example, a total width of 2000 gives a default
        // line width of 50.
        ScoreView2.defaultWidth = (int) (this.layoutMetrics.screenWidth / 40.0);
        ScoreDrawView.indicatorRatio = 1.0;
        // The view handed to the base class is a PracticeScoreView, wired to this screen's
        // drawingHandler before it is returned.
        PracticeScoreView v = new PracticeScoreView(activity, p, b, h, margin);
        v.setDrawingHandler(drawingHandler);
        return v;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.SCORE_PLAY_SVG_20AUG;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlaySvg21Jan";
    }

    public TempoPracticeScreen(Activity activity) {
        super(activity);

        // Each ViewMargins pairs a normal and a selected image resource for one control; singStyle
        // also carries a disabled image.
        pendingConfig = new ViewMargins();
        pendingConfig.normalRes = R.mipmap.lx_icon_back_nor;
        pendingConfig.selectedRes = R.mipmap.lx_icon_back_sel;

        prevAnimConfig = new ViewMargins();
        prevAnimConfig.normalRes = R.mipmap.sdk_icon_ks;
        prevAnimConfig.selectedRes = R.mipmap.sdk_icon_zt;
        // Only the play/pause control sets a ratio, 1.6666666666666667, which is 5/3.
        prevAnimConfig.ratio = 1.6666666666666667;

        jumpConfig = new ViewMargins();
        jumpConfig.normalRes = R.mipmap.sdk_icon_cz_nor;
        jumpConfig.selectedRes = R.mipmap.sdk_icon_cz_sel;

        singStyle = new ViewMargins();
        singStyle.normalRes = R.mipmap.sdk_icon_bgm_nor;
        singStyle.selectedRes = R.mipmap.sdk_icon_bgm_sel;
        singStyle.disabledRes = R.mipmap.sdk_icon_bgm_dis;

        metronomeStyle = new ViewMargins();
        metronomeStyle.normalRes = R.mipmap.sdk_icon_jpq_nor;
        metronomeStyle.selectedRes = R.mipmap.sdk_icon_jpq_sel;

        bianshuStyle = new ViewMargins();
        bianshuStyle.normalRes = R.mipmap.sdk_icon_bs_nor;
        bianshuStyle.selectedRes = R.mipmap.sdk_icon_bs_sel;

        // skin holds the tempo popup's look: toggleTempoPopup reads imageRes, tempoBackgroundRes,
        // tempoColor and both button styles from it.
        skin = new ButtonStyle();
        skin.backgroundRes = R.drawable.xs_change_tempo_21janbg;
        skin.selectedIndex = -1;

        skin.imageRes = R.mipmap.sdk_img_ts_h;
        skin.buttonStyle = new ViewMargins();
        skin.buttonStyle.normalRes = R.mipmap.sdk_btn_subtract_nor;
        skin.buttonStyle.selectedRes = R.mipmap.sdk_btn_subtract_sel;

        skin.tempoBackgroundRes = R.drawable.xs_tempo_21janbg;
        // argb(255, 255, 132, 77) is the same colour as the #FF844D fallback in toggleTempoPopup,
        // because 255, 132 and 77 are FF, 84 and 4D in hex.
        skin.tempoColor = Color.argb(255, 255, 132, 77);

        skin.plusButtonStyle = new ViewMargins();
        skin.plusButtonStyle.normalRes = R.mipmap.sdk_btn_plus_nor;
        skin.plusButtonStyle.selectedRes = R.mipmap.sdk_btn_plus_sel;

        progressStyle = new ProgressStyle();
        progressStyle.backgroundRes = R.drawable.xs_progress_21janbg;
        progressStyle.foregroundRes = R.drawable.xs_progress_21janfg;
        progressStyle.color = Color.argb(255, 158, 154, 148);

        // 21jan specializations
        useMetronome = false;
        // Unlike ScorePlaySvg20AugPractice, this screen turns the metronome, special mode and left
        // lock off, while tempo-text sync and singing stay on.
        useSpecialMode = false;
        leftLocked = false;
        syncTempoText = true;

        singEnabled = true;

        extraEnabled = true;
    }

    @Override
    public void startPractice() {
        super.startPractice();

        // Submission comes after the base start, so scoreView2 reaches XSRMService only once the
        // base start has run.
        XSRMService.submitSoloPiece(scoreView2);
    }

    @Override
    protected void confirmExit() {
        // Demo playback is toggled off first so that it does not go on playing behind the exit
        // question.
        if (this.player.isPlaying()) this.toggleDemoPlayback();

        formatPracticeTime(-1, false);
        // Cancel only closes the dialog; confirm closes it and then calls exitPractice.
        showQueryDialog("是否确认退出练习？", true,
                "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                    }
                },
                "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                        exitPractice();
                    }
                });
    }

    @Override
    protected void showFinishDialog() {
        Activity activity = getParentRef();
        // Without a live parent activity no popup can be built, so the finish is ignored.
        if (activity == null)
            return;
        formatPracticeTime(-1, false);
        final String msgBack = "自由练习已完成";

        // The two background drawables come from tipBackgroundRes and tempoBackgroundRes, so
        // changing those fields changes this popup.
        BasePopupWindow completePopup = new FreeCompleteAllPopup(activity, msgBack,
                activity.getDrawable(tipBackgroundRes), activity.getDrawable(tempoBackgroundRes),
                new FreeCompleteAllPopup.FreeCompleteListener() {
                    @Override
                    public void onResult(int code) {
                        // Any result code restarts the practice through againButton.
                        restartPractice(againButton);
                    }
                });

        completePopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                restartPractice(againButton);
                // Dismissal also restarts the practice and, unlike the result callback, zeroes
                // completedCount and refreshes its text.
                completedCount = 0;
                updateCountText();
            }
        });
        completePopup.setPopupGravity(Gravity.CENTER);
        // Outside taps do not close the popup.
        completePopup.setOutSideDismiss(false);
        completePopup.showPopupWindow();
    }

    @Override
    protected void onExtraClick(View v) {
        // While XSRMService reports finished, a toast asks to stop playback first; otherwise
        // resultDelegate plays video 3.
        if (XSRMService.isFinished())
            showToast("请先停止播放");
        else
            resultDelegate.playVideo(3);
    }

    @Override
    protected void checkVersion() {
        super.checkVersion();

        // After the base version check, the side image is set to match sideFlag.
        if (sideFlag)
            setViewOn(sideImage);
        else
            setViewOff(sideImage);
    }

    /**
     * Resource ids for the finish popup's two backgrounds, read in showFinishDialog.
     */
    protected int tipBackgroundRes = R.drawable.tip_pupop_bg;
    protected int tempoBackgroundRes = R.drawable.r_ff844d_90;
    /**
     * Created lazily in toggleTempoPopup and kept for later calls; tempoText2 is its speed view.
     */
    ChangeTempoSelectorPopup tempoSelectorPopup;
    TextView tempoText2;

    @Override
    protected void toggleTempoPopup() {
        // While practising, a toast is shown and the popup is neither created nor shown.
        if (isPracticing()) {
            showToast("停止播放后方可调整遍数");
            return;
        }

        // Only the first call builds and wires the popup; later calls go straight to showing it.
        if (tempoSelectorPopup == null) {
            Context context = getParentRef();
            if (context == null)
                return;
            tempoSelectorPopup = new ChangeTempoSelectorPopup(context);

            // These defaults apply only when skin is null; the constructor sets skin, so its
            // values win unless skin is replaced.
            int bgId = R.mipmap.sdk_img_ts_h;
            int tempoBgResId = R.drawable.xs_tempo_21janbg;
            int tempoColor = Color.parseColor("#FF844D");
            if (skin != null) {
                bgId = skin.imageRes;
                tempoBgResId = skin.tempoBackgroundRes;
                tempoColor = skin.tempoColor;
            }
            tempoSelectorPopup.setBgResource(bgId);
            tempoSelectorPopup.setSpeedStyle(
                    context.getDrawable(tempoBgResId),
                    tempoColor);

            // Plus and minus each get a click, a long-press and a touch listener, all bound to
            // this screen.
            tempoSelectorPopup.setAddListeners(
                    new IncreaseClickListener(this),
                    new TempoLongPressListener(this),
                    new ScoreTouchListener(this)
            );
            tempoSelectorPopup.setSubListeners(
                    new ScoreClickListener(this),
                    new LongClickHandler(this),
                    new ScoreTouchListener2(this)
            );
            tempoText2 = tempoSelectorPopup.getSpeedView();
            tempoSelectorPopup.setBackground(0);
            // The speed view starts with the current tempoBpm.
            tempoText2.setText(String.valueOf(tempoBpm));
            tempoSelectorPopup.setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // From here on, tempoText, plusButton and subtractButton refer to the popup's views,
            // so any code using these fields works on the popup.
            tempoText = tempoText2;

            plusButton = tempoSelectorPopup.getAddView();
            subtractButton = tempoSelectorPopup.getSubView();
            setViewState(plusButton, skin.plusButtonStyle);
            setViewState(subtractButton, skin.buttonStyle);

            // The popup gets a PanelAnimationListener and a PopupDismissListener, both bound to
            // this screen.
            tempoSelectorPopup.listener = new PanelAnimationListener(this);
            tempoSelectorPopup.setOnDismissListener(new PopupDismissListener(this));
        }

        // The popup is anchored to contentLayout each time it is shown.
        tempoSelectorPopup.showPopupWindow(contentLayout);
    }

    @Override
    protected void toggleSingMode() {
        // The sing toggle is refused while XSRMService reports finished. Otherwise it flips
        // sideFlag and updates the side image to match.
        if (XSRMService.isFinished()) {
            showToast("停止播放后方可改变背景音乐设置");
        } else {
            sideFlag = !sideFlag;
            if (sideFlag)
                setViewOn(sideImage);
            else
                setViewOff(sideImage);
        }
    }
}
