/*
 * A MusicPerformAIView set up only for picking a start/end range on the score: the constructor
 * turns off auto start, the countdown, the keyboard, recording and other extras, and onLayoutReady
 * adds reset and confirm buttons and a hint to the toolbar. updateRangeSelection reports a
 * selection by setting rangeSelected and recoloring the confirm button. Confirming, or pressing
 * back with an end mark, opens a query dialog whose OK action packs the beat indexes and hand mode
 * into an XSRMPracticeResult, publishes it and exits without finishing. Back without an end mark
 * exits directly.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.holy.popupdialog.TipPopup;

public class RangePracticeView extends MusicPerformAIView {

    private TextView confirmButton, resetButton, hintText;
    private boolean rangeSelected = false;

    @Override
    protected void checkVersion() {
        super.checkVersion();
        // Hidden after the base call, so whatever the base version did to the button, it ends up
        // gone.
        turnButton.setVisibility(View.GONE);
    }

    public RangePracticeView(Activity activity) {
        super(activity);
        this.autoScroll = false;
        this.showEvaluation = false;
        this.showToolbar = false;

        this.autoStart = false;
        this.showCountdown = false;
        this.showScore = true;
        this.showKeyboard = false;
        this.showMetronome = false;
        this.showSpeedControl = false;
        // Range selection is the one feature switched on; the score itself stays shown.
        this.allowRangeSelection = true;
        this.showHandSwitch = false;
        this.recordAudio = false;

        this.showTips = false;
        this.showToolbar = false;
        this.showGuide = false;
    }

    @Override
    protected void onBackButton(View dummy)
    {
        // Decides from the score view's end mark, not from the rangeSelected field.
        boolean rangeSelected = ((PracticeScoreView)scoreView).hasEndMark();
        if(rangeSelected) {
            showConfirmDialog();
        } else {
            exitPractice();
        }
    }

    private void showConfirmDialog() {

        String hint;
        // The wording depends on the end mark at the moment the dialog opens.
        if(!((PracticeScoreView)scoreView).hasEndMark()){
            hint = "是否确认不选择范围？";
        } else {
            hint = "是否确认当前选择范围？";
        }
        showQueryDialog(hint, true, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                PracticeScoreView sv = (PracticeScoreView) scoreView;
                practiceResult = new XSRMPracticeResult();
                practiceResult.has_selection = sv.hasEndMark();
                // Without an end mark both indexes are -1.
                practiceResult.start_index = practiceResult.has_selection? sv.getStartBeatIndex(): -1;
                practiceResult.end_index = practiceResult.has_selection? sv.getEndBeatIndex(): -1;
                practiceResult.hand_mode = handMode;
                publishResult();
                // Cleared before exitPractice runs, so the exit sees finishOnExit as false.
                finishOnExit = false;
                exitPractice();
            }
        });
    }

    @Override
    protected void onLayoutReady(boolean enabled) {
        super.onLayoutReady(enabled);

        Activity activity = getParentRef();
        if(activity == null)
            return;

        resetButton = new TextView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // A fixed 400-pixel left margin, since setMargins takes pixels.
        params.setMargins(400, 0, 0, 0);
        resetButton.setText("   重置   ");
        resetButton.setTextColor(Color.parseColor("#ffffff"));
        resetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        resetButton.setPadding(40, 20, 40, 20);
        resetButton.setBackgroundResource(R.drawable.r_ff844d_90);
        toolBarLayout.addView(resetButton, params);

        titleView.setVisibility(View.INVISIBLE);
        // onActionClick clears the selection mode and greys the confirm button, then
        // onRangeClick(null) runs, the same call onRangeSelected makes.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick(view);
                onRangeClick(null);
            }
        });

        confirmButton = new TextView(activity);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(0, 0, 40, 0);
        confirmButton.setText("确认范围");
        confirmButton.setTextColor(Color.parseColor("#ffffff"));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        toolBarLayout.addView(confirmButton, params);

        confirmButton.setPadding(40, 20, 40, 20);
        // Grey until updateRangeSelection reports a selection and switches it to the orange
        // background.
        confirmButton.setBackgroundResource(R.drawable.r_d8d8d8_r90);
        confirmButton.setOnClickListener(new View.OnClickListener() {  //确认范围选择
            @Override
            public void onClick(View view) {
                // Taps are ignored until a selection has been reported at least once.
                if(!rangeSelected) {
                    return;
                }
                showConfirmDialog();
            }
        });

        hintText = new TextView(activity);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        hintText.setText("点击琴谱选择开始/结束音符位置");
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hintText.setTextColor(Color.parseColor("#333333"));
        toolBarLayout.addView(hintText, params);

        // Copies the hand mode into the static ChartConfig.mode, shared with the chart code.
        ChartConfig.mode = handMode;   //当前播放手型
    }

    @Override
    protected void showDelayedTip(String tip) {
        Activity activity = getParentRef();
        if(activity == null)
            return;

        tipPopup = new TipPopup(activity, 1000,
                getResources().getDrawable(R.drawable.r_ff844d_r90_90),
                tip);

        // The tip cannot be closed by outside taps or the back key.
        tipPopup.setOutSideDismiss(false);
        tipPopup.setBackPressEnable(false);
        tipPopup.setPopupAnimationStyle(0);
        tipPopup.setPopupGravity(Gravity.CENTER);
        tipPopup.showPopupWindow();
    }

    @Override
    protected void updateRangeSelection(boolean selected) {
        // Only true is acted on; false leaves rangeSelected and the button color as they are.
        if(selected) {
            rangeSelected = true;
            confirmButton.setBackgroundResource(R.drawable.r_ff844d_90);
        }
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode()
    {
        return XSServiceEnums.PracticeMode.MUSIC_PERFORM_RANGE;
    }

    @Override
    protected String getPlayModeName()
    {
        return "MusicPerformRange";
    }

    @Override
    protected void onActionClick(View dummy) {
        ((PracticeScoreView)scoreView).setSelectRangeMode(0);
        setSelectionMode(0);
        confirmButton.setBackgroundResource(R.drawable.r_d8d8d8_r90);
    }

    /**
     * Empty and without a super call, so the base onResume behaviour does not run for this view.
     */
    @Override
    public void onResume()
    {

    }

    /**
     * Should be set before onLayoutReady, which copies handMode into ChartConfig.mode, and before
     * confirming, which copies it into the result.
     */
    public void setHandMode(int handMode) {
        this.handMode = handMode;
    }

    @Override
    protected void onRangeSelected() {
        onRangeClick(null);
    }
}
