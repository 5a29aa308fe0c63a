/*
 * Drives an AI note-learning practice screen with two segment modes, chosen by a pair of toggle
 * texts: sentence practice ("分句") and free range selection ("自选"). Both startSentenceRange and
 * startFreeRange pass through resetPractice and updateSegmentViews, and they share the
 * freeRangeMode, selectionDone, resumeOnClick, rangeMode and startIndex fields. buildSoloRange
 * writes a whole-piece Record into the last slot of phrases. In free mode, addSelectionTestCase
 * replaces that slot with a Record built from the user's chosen beat range. The range is picked in
 * steps through onSelectRangeClick, onRangeChanged, setSelectionMode and finishSelection. The
 * start button and its label are created in updateLayout, and resetPractice and the free-mode
 * handlers dereference them afterwards.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Summary;

import java.util.ArrayList;
import java.util.List;

/**
 * 自由AI
 */
public class NoteLearningRangeAIView extends NoteLearningAiPractice {
    /**
     * Holds the start icon and its label. It is created once in updateLayout and is visible only
     * while freeRangeMode is true.
     */
    protected RelativeLayout rangeButtonLayout;

    /**
     * Registered with a start image and a pause image. It is switched on when recognition starts
     * and off whenever practice stops or resets.
     */
    protected ImageView startImage;

    /**
     * Shows "开始" while idle and "暂停" while the microphone is being recognised.
     */
    protected TextView startText;
    /**
     * Horizontal container for the two segment texts. It is built once by addSegmentButton2, which
     * does nothing on later calls.
     */
    protected LinearLayout segmentLayout;
    protected TextView sentenceSegmentText;
    protected TextView freeSegmentText;

    /**
     * Selects free-range behaviour in isNormalMode, filterPhrases, setPlayMode, skipNote,
     * showHandModeTip and the finish and next-phrase handlers.
     */
    protected boolean freeRangeMode = false;
    /**
     * Set only by addSelectionTestCase. It is cleared when either mode starts and when free mode
     * leaves range selection. showFinishDialog reads it to choose between the selection-finished
     * message and the whole-piece message.
     */
    private boolean selectionDone = false;
    /**
     * In free mode this becomes true only after the start button begins recognition, and skipNote
     * forwards only while it is true.
     */
    private boolean resumeOnClick = true;

    // 按钮开关
    protected boolean showSegmentButton = true;
    /**
     * When false, updateLayout never creates rangeButtonLayout, startImage or startText.
     */
    protected boolean showStartButton = true;

    // 颜色（字体）
    protected String textColorNormal = "#FFFFFF";
    /**
     * The active segment shows textColorNormal over the sel background, and the inactive one shows
     * textColorSelected over the nor background.
     */
    protected String textColorSelected = "#FF844D";

    /**
     * Only ratio is read in this class. It scales button widths from the toolbar-derived height.
     */
    protected ViewMargins rangeStyle;

    public NoteLearningRangeAIView(Activity activity) {
        super(activity);

        showBackButton = false;
        showPhraseSelector = true;
        showProgress = true;
        showIndicator = true;
        showRecordIcon = true;
        showCountdown = true;
        showRangeTip = true;
        failedDialogBackground = R.drawable.while_yj_15;

        rangeStyle = new ViewMargins();
        rangeStyle.normalRes = R.mipmap.sdk_icon_note_range_ks;
        rangeStyle.selectedRes = R.mipmap.sdk_icon_note_range_zt;
        // A width-to-height factor of about 1.667. A 60 px tall button becomes 100 px wide.
        rangeStyle.ratio = 50.0 / 30;
    }

    /**
     * Puts the screen back into a stopped, unselected state for the current startIndex. Hand mode
     * is reapplied before selectPhrase, so the phrase is chosen under the piece's own hand mask.
     */
    protected void resetPractice() {
        XSRMService.stopRecognize(false);
        setPlayStatus(2);
        // 重置操作上层图片
        setViewOff(startImage);
        // 重置文字
        startText.setText("开始");

        PracticeScoreView scoreView = this.scoreView;
        scoreView.onLoadingChanged(true);
        // 移除标记
        scoreView.clearAllMarks();

        setViewOff(selectButton);
        setSubMode(0);

        // 设置击弦模式
        allowedHands = handMode = scoreView.getSoloPiece().handMode;
        applyHandMode();

        ChartConfig.mode = allowedHands;
        selectPhrase(startIndex);
        refreshView();
    }

    /**
     * Builds one Record covering every linkState and files it in groupMap under "整曲". The list has
     * three slots (right, left, both) and the record sits in the slot matching the piece's hand
     * bits. linkStates must be non-empty because entries.get(0) is read.
     */
    private void buildSoloRange() {
        PieceData piece = scoreView.getSoloPiece();
        Record declaration = new Record();
        declaration.startPos = piece.handMode;
        ArrayList<Record> detail = new ArrayList<>();
        declaration.kind = phraseCount - 1;
        declaration.summary = null;
        // The checks run in order and each later match clears the list. For handMode 3 the record
        // therefore ends in slot 2 labelled "双手", and for handMode 1 it stays in slot 0. With
        // handMode 0 the list stays empty.
        if ((piece.handMode & 1) != 0) {
            declaration.label = "整曲/右手练习";
            detail.add(declaration);
            detail.add(null);
            detail.add(null);
        }
        if ((piece.handMode & 2) != 0) {
            declaration.label = "整曲/左手练习";
            detail.clear();
            detail.add(null);
            detail.add(declaration);
            detail.add(null);
        }
        if (piece.handMode == 3) {
            declaration.label = "整曲/双手练习";
            detail.clear();
            detail.add(null);
            detail.add(null);
            detail.add(declaration);
        }
        groupMap.put("整曲", detail);
        declaration.entries.addAll(linkStates);
        // endPos and depth take the startIndex of the first and last link state, marking the span
        // of the whole piece.
        declaration.endPos = declaration.entries.get(0).startIndex;
        declaration.depth = declaration.entries.get(linkStates.size() - 1).startIndex;
        // Overwrites the last phrase slot, which startFreeRange targets and which a free selection
        // later replaces.
        phrases.set(phrases.size() - 1, declaration);
    }

    /**
     * Switches to sentence mode only after resources have loaded. Practice restarts from phrase 0
     * with the whole-piece slot rebuilt first, so resetPractice selects from fresh data.
     */
    protected void startSentenceRange() {
        if (!resourcesLoaded) {
            showToast("正在加载资源，请耐心等待");
            return;
        }
        freeRangeMode = false;
        selectionDone = false;
        resumeOnClick = true;
        startIndex = 0;
        buildSoloRange();
        resetPractice();
        updateSegmentViews();
        refreshRangeState();
    }

    /**
     * Switches to free mode. freeRangeMode is set before showHandModeTip, so the override shows
     * its popup tip for 5000 ms. It starts on the last phrase slot, which holds whatever
     * whole-piece or selected Record was stored there last.
     */
    protected void startFreeRange() {
        if (!resourcesLoaded) {
            showToast("正在加载资源，请耐心等待");
            return;
        }
        freeRangeMode = true;
        selectionDone = false;
        resumeOnClick = false;
        // 自由选段音效
        soundPool.play(namedSoundIds.get("note_learning_range_to_free"), 1f, 1f, 1, 0, 1f);
        showHandModeTip("自由选段", 5000);
        // 定位整曲
        startIndex = phrases.size() - 1;
        resetPractice();
        updateSegmentViews();
    }

    /**
     * Shows the range button, side bar and tip only in free mode, and the normal practice bar only
     * in sentence mode. It also swaps the colours and backgrounds of the two segment texts. It
     * does nothing while no parent activity is attached.
     */
    protected void updateSegmentViews() {
        Context context = getParentRef();
        if (context == null)
            return;
        if (freeRangeMode) {
            rangeButtonLayout.setVisibility(View.VISIBLE);
            rangeSideBar.setVisibility(View.VISIBLE);
            rangeTipView.setVisibility(View.VISIBLE);
            normalPracticeBar.setVisibility(View.GONE);
            sentenceSegmentText.setTextColor(Color.parseColor(textColorSelected));
            sentenceSegmentText.setBackground(context.getDrawable(R.drawable.note_learning_range_ai_view_segment_nor_bg));
            freeSegmentText.setTextColor(Color.parseColor(textColorNormal));
            freeSegmentText.setBackground(context.getDrawable(R.drawable.note_learning_range_ai_view_segment_sel_bg));
        } else {
            rangeButtonLayout.setVisibility(View.GONE);
            rangeSideBar.setVisibility(View.GONE);
            rangeTipView.setVisibility(View.GONE);
            normalPracticeBar.setVisibility(View.VISIBLE);
            sentenceSegmentText.setTextColor(Color.parseColor(textColorNormal));
            sentenceSegmentText.setBackground(context.getDrawable(R.drawable.note_learning_range_ai_view_segment_sel_bg));
            freeSegmentText.setTextColor(Color.parseColor(textColorSelected));
            freeSegmentText.setBackground(context.getDrawable(R.drawable.note_learning_range_ai_view_segment_nor_bg));
        }
    }

    /**
     * After the superclass applies a hand change, the current group is replayed and startIndex is
     * reselected. This happens only once phrases holds at least one entry.
     */
    @Override
    protected void refreshHandMode() {
        super.refreshHandMode();
        if (phrases != null && phrases.size() > 0) {
            playGroup(noteIndex);
            selectPhrase(startIndex);
        }
    }

    @Override
    protected void loadAudioTrack() {
        // Sends a null DetectionConfig to the service instead of loading an audio track.
        XSRMService.processEvent((DetectionConfig) null);
    }

    /**
     * Ignores both parameters and sizes everything from layoutMetrics. For example, toolbarHeight
     * 72 gives a 60 px button height, which the 50/30 ratio widens to 100 px. The views are
     * created on the first call, and later calls only reapply the layout params.
     */
    @Override
    protected void updateLayout(LayoutInfo info, double height) {
        if (getParentRef() == null)
            return;
        LayoutInfo tmp = layoutMetrics;
        double baseFontSize = tmp.textBase / 1.2;
        double smallBtnSize = tmp.toolbarHeight / 1.2;
        if (showSegmentButton) {
            addSegmentButton2(rootLayout, smallBtnSize, baseFontSize);
        }
        if (showStartButton) {
            RelativeLayout parent = rootLayout;
            double sizeScale = rangeStyle != null ? rangeStyle.ratio : 1;
            double buttonSize = smallBtnSize * sizeScale;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(sideMargin);
            lp.rightMargin = sideMargin;
            // Places the range button to the left of the view with id ll_h_right_btns, centred
            // vertically in rootLayout.
            lp.addRule(RelativeLayout.LEFT_OF, R.id.ll_h_right_btns);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            if (rangeButtonLayout == null) {
                rangeButtonLayout = new RelativeLayout(parent.getContext());
                RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams((int) buttonSize, (int) smallBtnSize);
                iconLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // 现在只有开始图片
                {
                    startImage = new ImageView(rangeButtonLayout.getContext());
                    // The id is needed because startText is positioned with a BELOW rule against
                    // it.
                    startImage.setId(R.id.m_right_side_img_start);
                    rangeButtonLayout.addView(startImage, iconLp);
                    registerViewStates(startImage, R.mipmap.sdk_icon_note_range_ks, R.mipmap.sdk_icon_note_range_zt, 0);
                }
                parent.addView(rangeButtonLayout, lp);
                startText = new TextView(rangeButtonLayout.getContext());
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, R.id.m_right_side_img_start);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.setMargins(0, topMargin, 0, 0);
                startText.setText("开始");
                startText.setTextColor(Color.parseColor("#9E9A94"));
                startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) baseFontSize);
                rangeButtonLayout.addView(startText, lp);

                rangeButtonLayout.setOnClickListener(new PopupDismissClickListener(this));
            } else {
                rangeButtonLayout.setLayoutParams(lp);
            }
            visibleViews.add(rangeButtonLayout);
        }
        // Applies the current mode's visibility to the views just created or repositioned.
        updateSegmentViews();
    }

    /**
     * Acts as the start/pause toggle in free mode. If the service is listening and stopping
     * succeeds, the button returns to "开始". If selection is still at rangeMode 1 or 2, starting is
     * refused. If the microphone is in use, the button enters the "暂停" state and start_time is
     * stamped. A failed stop and the no-microphone case both end at the "意外错误" toast.
     */
    @Override
    protected void onPopupDismiss(View view) {
        if (!resourcesLoaded) {
            showToast("资源下载中，请耐心等待");
            return;
        }
        super.onPopupDismiss(view);
        // 如果正在监听--停止监听
        if (XSRMService.isListening()) {
            resumeOnClick = false;
            if (XSRMService.stopRecognize(false)) {
                setViewOff(startImage);
                setPlayStatus(2);
                startText.setText("开始");
                return;
            }
        } else if (rangeMode == 1 || rangeMode == 2) {
            showToast("请完成范围选择，再开始练习");
            return;
        } else if (XSRMService.isUsingMic()) {
            setPlayStatus(1);
            setViewOn(startImage);
            startText.setText("暂停");
            currentResult.start_time = System.currentTimeMillis();
            resumeOnClick = true;
            return;
        } else {
            resumeOnClick = false;
        }
        showToast("意外错误");
    }

    /**
     * In free mode this leaves range selection: rangeMode returns to 0, the whole-piece Record is
     * rebuilt and the piece's hand mask is restored. In sentence mode it marks resumeOnClick and
     * defers to the superclass.
     */
    @Override
    protected void onActionClick(View view) {
        if (freeRangeMode) {
            resumeOnClick = false;
            // 退出范围选段
            PracticeScoreView scoreView = this.scoreView;
            setViewOff(selectButton);
            rangeMode = 0;
            scoreView.setSelectRangeMode(rangeMode);
            setSubMode(rangeMode);
            buildSoloRange();
            // 设置击弦模式
            allowedHands = handMode = scoreView.getSoloPiece().handMode;
            selectPhrase(startIndex);
            // 重置选段完成标志
            selectionDone = false;
            refreshView();
            applyHandMode();
        } else {
            resumeOnClick = true;
            super.onActionClick(view);
        }
    }

    @Override
    protected boolean isNormalMode() {
        return !freeRangeMode;
    }

    /**
     * Only resets the start button's look in free mode; it does not restart recognition.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (freeRangeMode) {
            // 重置操作上层图片
            setViewOff(startImage);
            // 重置文字
            startText.setText("开始");
        }
    }

    /**
     * Refused while listening. From rangeMode 0 it rebuilds the whole-piece slot and enters step
     * 1, waiting for a start note. From any other step it cancels back to 0.
     */
    @Override
    protected void onSelectRangeClick(View view) {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式，再选择演奏范围");
            return;
        }
        PracticeScoreView scoreView = this.scoreView;
        if (rangeMode == 0) {
            buildSoloRange();
            selectPhrase(startIndex);
            setSelectionMode(1);
            // 提示：请选择开始音
            showTip("请选择开始音", 1000);
        } else {
            setSelectionMode(0);
        }
    }

    /**
     * rangeMode steps: 0 means no selection, 1 waits for the start note, 2 waits for the end note,
     * and 3 means the range is complete. Any other value leaves every field unchanged.
     */
    @Override
    protected void setSelectionMode(int mode) {
        int tmp = rangeMode;
        PracticeScoreView scoreView = this.scoreView;

        switch (mode) {
            case 1:
                if (selectButton != null) {
                    registerViewStates(this.selectButton, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fda, 0);
                    setViewOn(selectButton);
                    scoreView.setIsSelectRange(true);
                }
                rangeMode = mode;
                scoreView.setSelectRangeMode(rangeMode);
                break;
            case 2:
                if (selectButton != null) {
                    registerViewStates(this.selectButton, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fda, 0);
                    setViewOn(selectButton);
                    scoreView.setIsSelectRange(true);
                }
                rangeMode = mode;
                scoreView.setSelectRangeMode(rangeMode);
                break;
            // Step 3 registers a different selected icon for selectButton, clears the score view's
            // selecting flag and replays the group only if the step actually changed.
            case 3:
                registerViewStates(selectButton, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fdab, 0);
                setViewOff(selectButton);
                setViewOn(selectButton);
                scoreView.setIsSelectRange(false);
                rangeMode = mode;
                scoreView.setSelectRangeMode(rangeMode);
                // 显示新模式
                if (tmp != rangeMode)
                    playGroup(noteIndex);
                break;
            // Cancelling also resets the sub mode and restores the whole-piece Record as the
            // selected phrase.
            case 0:
                setViewOff(selectButton);
                scoreView.setIsSelectRange(false);
                rangeMode = mode;
                scoreView.setSelectRangeMode(rangeMode);
                setSubMode(0);
                buildSoloRange();
                selectPhrase(startIndex);
                break;
        }
    }

    /**
     * Called by the score view as notes are tapped. In step 1 the times become the range start and
     * selection moves to step 2. In step 2 an existing end mark completes the range through
     * setSubMode(2), step 3 and finishSelection(true). Without an end mark it returns false, and
     * finishSelection(false) leaves everything unchanged. Other steps return true with no change.
     */
    @Override
    public boolean onRangeChanged(double startTime, double endTime) {
        int mode = this.rangeMode;
        if (mode == 1) {
            PracticeScoreView scoreView = this.scoreView;
            // 更新范围窗开始时间
            scoreView.setRangeTimes(startTime, endTime);
            setSelectionMode(2);
            showTip("请选择结束音", 1000);
            return true;
        } else if (mode == 2) {
            PracticeScoreView scoreView = this.scoreView;
            if (scoreView.hasEndMark()) {
                scoreView.updateRangeTimes(startTime, endTime);
                setSubMode(2);
                setSelectionMode(3);
                finishSelection(true);
                return true;
            } else {
                finishSelection(false);
                return false;
            }
        }
        return true;
    }

    /**
     * In free mode, the finish dialog is replaced by a sound and a popup tip. The tip lasts 3000
     * ms for a completed selection and 2000 ms for the whole piece. Playback stops, and startIndex
     * is reselected in a runnable posted 200 ms later.
     */
    @Override
    protected void showFinishDialog() {
        if (freeRangeMode) {
            int durationMs;
            String desc;
            if (selectionDone) {
                // 选段音符弹完了
                soundPool.play(namedSoundIds.get("note_learning_select_range"), 1f, 1f, 1, 0, 1f);
                desc = "太棒了，选段音符已弹完";
                durationMs = 3000;
            } else {
                // 整曲弹完了
                soundPool.play(namedSoundIds.get("note_learning_range_complete_all"), 1f, 1f, 1, 0, 1f);
                desc = "太棒啦！都弹完了。";
                durationMs = 2000;
            }
            showHandModeTip(desc, durationMs);
            resumeOnClick = false;
            // 重置文字
            startText.setText("开始");
            // 重置操作上层图片
            setViewOff(startImage);
            // 停止播放
            setPlayStatus(2);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 更新状态
                    selectPhrase(startIndex);
                }
            }, 200);
            return;
        }
        super.showFinishDialog();
    }

    /**
     * In free mode, no next-phrase dialog is shown. Playback stops and the same phrase is
     * reselected 200 ms later, so practice does not advance.
     */
    @Override
    protected void showNextPhraseDialog() {
        if (freeRangeMode) {
            resumeOnClick = false;
            // 重置文字
            startText.setText("开始");
            // 重置操作上层图片
            setViewOff(startImage);
            // 停止播放
            setPlayStatus(2);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 更新状态
                    selectPhrase(startIndex);
                }
            }, 200);
            return;
        }
        super.showNextPhraseDialog();
    }

    /**
     * In sentence mode skipping always reaches the superclass. In free mode it does so only while
     * recognition was started from the start button.
     */
    @Override
    protected void skipNote(View view) {
        if (!freeRangeMode || resumeOnClick) {
            super.skipNote(view);
        }
    }

    @Override
    protected boolean hasRangeMode() {
        return true;
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 6.0;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.NOTE_LEARNING_AI;
    }

    @Override
    protected String getPlayModeName() {
        return "NoteLearningRangeAIView";
    }

    /**
     * In free mode, only link states that have a side in the current handMode are kept. For
     * example, handMode 2 keeps just the states where hasSide(2) holds. Sentence mode returns the
     * given list itself.
     */
    @Override
    protected List<LinkState> filterPhrases(List<LinkState> states) {
        if (freeRangeMode) {
            ArrayList<LinkState> foundSet = new ArrayList<>();
            int total = states.size();
            for (int i = 0; i < total; i ++) {
                LinkState e = states.get(i);
                if (e.hasSide(handMode)) {
                    foundSet.add(e);
                }
            }
            return foundSet;
        }
        return states;

    }

    /**
     * Turns the selected beat range, inclusive of both ends, into a Record. The beat indices are
     * used directly as linkStates indices, so they must lie within the list. Summary keeps every
     * state in the range. The Record's entries keep only the states on the current handMode. For
     * example, beats 4 to 7 with handMode 2 give four summary items but only the states where
     * hasSide(2) holds as entries.
     */
    @Override
    protected void addSelectionTestCase() {
        PracticeScoreView scoreView = this.scoreView;
        int start = scoreView.getStartBeatIndex();
        int end = scoreView.getEndBeatIndex();
        Summary summary = new Summary();
        summary.items = new ArrayList<>();
        summary.fillCount = scoreView.getSoloPiece().handMode;
        this.linkStates.size();
        for (; start <= end; start ++) {
            LinkState state = this.linkStates.get(start);
            summary.items.add(state);
        }

        if (summary.items.size() > 0) {
            LinkState first = summary.items.get(0);
            LinkState last = summary.items.get(summary.items.size() - 1);
            summary.spanCount = first.startIndex;
            int lastStartIndex = last.startIndex;
        }

        Record record = new Record();
        record.summary = summary;
        record.kind = 1;
        record.startPos = this.handMode;
        record.entries.clear();
        for (int i = 0, count = summary.items.size(); i < count; i ++) {
            LinkState state = summary.items.get(i);
            if (state.hasSide(record.startPos)) {
                record.entries.add(state);
            }
        }

        // If no state matches the hand, endPos and depth keep the Record's initial values.
        if (record.entries.size() > 0) {
            record.endPos = record.entries.get(0).startIndex;
            record.depth = record.entries.get(record.entries.size() - 1).startIndex;
        }
        // Replaces the slot at phraseCount - 1 and marks the selection as done, so
        // showFinishDialog later reports a finished selection.
        phrases.set(phraseCount - 1, record);
        selectionDone = true;
    }

    /**
     * Does nothing when confirmed is false. Otherwise it counts the states in the range that have
     * any hand and ORs their hand bits. States with sides {1}, {1,2} and none give hands 3 and a
     * count of 2. A count of 0 cancels selection 100 ms later. Any other count stores the
     * selection and limits allowedHands to the hands found.
     */
    protected void finishSelection(boolean confirmed) {
        if (confirmed) {
            PracticeScoreView scoreView = this.scoreView;
            int start = scoreView.getStartBeatIndex();
            int end = scoreView.getEndBeatIndex();
            int stateCount = this.linkStates.size();
            int hands = 0;

            int selectedCount;
            LinkState state;
            for(selectedCount = 0; start <= end; ++start) {
                state = this.linkStates.get(start);
                boolean onHand = false;
                if (state.hasSide(1)) {
                    hands |= 1;
                    onHand = true;
                }

                if (state.hasSide(2)) {
                    hands |= 2;
                    onHand = true;
                }

                if (onHand) {
                    ++selectedCount;
                }
            }

            if (selectedCount == 0) {
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NoteLearningRangeAIView.this.setSelectionMode(0);
                    }
                }, 100L);
            } else {
                this.addSelectionTestCase();
                this.allowedHands = hands;
                this.refreshView();
                this.playGroup(this.noteIndex);
                this.selectPhrase(this.startIndex);
            }
        }
    }

    /**
     * Stops any audible playback before asking. Cancel only closes the dialog, and confirm closes
     * it and calls exitPractice.
     */
    @Override
    protected void confirmExit() {
        if (this.player.isPlaying()) {
            this.stopPlayback();
        }

        StringBuilder message = new StringBuilder();
        message.append("是否确认退出练习？");
        message.append("");
        this.setDialogVisibility(-1, false);
        this.showQueryDialog(message.toString(), true, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteLearningRangeAIView.this.dismissQueryDialog();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteLearningRangeAIView.this.dismissQueryDialog();
                NoteLearningRangeAIView.this.exitPractice();
            }
        });
    }

    /**
     * In free mode the passed mode is ignored and the chart follows the existing handMode.
     * Sentence mode copies the passed mode into both the chart and handMode.
     */
    @Override
    protected void setPlayMode(int mode) {
        if (freeRangeMode) {
            ChartConfig.mode = this.handMode;
        } else {
            ChartConfig.mode = mode;
            this.handMode = mode;
        }

    }

    /**
     * Registers the three free-mode sounds under the keys that startFreeRange and showFinishDialog
     * look up. Nothing is registered while no activity is attached.
     */
    @Override
    protected void loadSounds() {
        super.loadSounds();
        Activity activity = this.getParentRef();
        if (activity == null) {
            return;
        }
        // 自由选段中音效文件
        this.namedSoundIds.put("note_learning_range_to_free", this.soundPool.load(activity, R.raw.note_learning_range_to_free,0));
        // 整曲弹完
        this.namedSoundIds.put("note_learning_range_complete_all", this.soundPool.load(activity, R.raw.note_learning_range_complete_all,0));
        // 选段音符已弹完
        this.namedSoundIds.put("note_learning_select_range", this.soundPool.load(activity, R.raw.note_learning_select_range,0));
    }

    /**
     * Free mode shows its own popup, centred by gravity 17, that an outside touch cannot close and
     * that has background 0, for the given duration. Sentence mode uses the superclass tip.
     */
    @Override
    protected void showHandModeTip(String mode, int time) {
        if (freeRangeMode) {
            Activity activity = this.getParentRef();
            if (activity != null) {
                (new SelectHandModeTipPopup(activity, time, mode, 1)).setPopupGravity(17).setOutSideDismiss(false).setBackground(0).showPopupWindow();
            }
        } else {
            super.showHandModeTip(mode, time);
        }
    }

    @Override
    protected boolean supportsRangeSelect() {
        return true;
    }

    /**
     * bigIconSize receives the caller's small button height. Each segment text is that height
     * times the ratio in width, and the container holds two of them. For example, 60 px with ratio
     * 5/3 gives 100 px texts in a 200 × 60 container. The start margin is marginLeft plus 40, so
     * marginLeft 20 gives 60.
     */
    protected void addSegmentButton2(RelativeLayout parent, double bigIconSize, double baseFontSize) {
        double btnMargin = 40.0;
        double startMargin = layoutMetrics.marginLeft + btnMargin;
        double sizeRatio = rangeStyle != null ? rangeStyle.ratio : 1;
        double buttonSize = bigIconSize * sizeRatio;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(((int) buttonSize) * 2, (int) bigIconSize);
        lp.setMarginStart((int) startMargin);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        if (segmentLayout == null) {
            segmentLayout = new LinearLayout(parent.getContext());
            segmentLayout.setOrientation(LinearLayout.HORIZONTAL);
            segmentLayout.setBackground(parent.getContext().getDrawable(R.drawable.note_learning_range_ai_view_segment_bg));
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams((int) buttonSize, ViewGroup.LayoutParams.MATCH_PARENT);

            // The initial colours and backgrounds match updateSegmentViews for sentence mode,
            // which is the default because freeRangeMode starts false.
            sentenceSegmentText = new TextView(segmentLayout.getContext());
            sentenceSegmentText.setTextColor(Color.parseColor(textColorNormal));
            sentenceSegmentText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            sentenceSegmentText.setText("分句");
            sentenceSegmentText.setBackground(parent.getContext().getDrawable(R.drawable.note_learning_range_ai_view_segment_sel_bg));
            // Segment text size is fixed at 16 sp, unlike startText, which is sized in pixels from
            // the layout metrics.
            sentenceSegmentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            sentenceSegmentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSentenceRange();
                }
            });
            segmentLayout.addView(sentenceSegmentText, textLp);

            textLp = new LinearLayout.LayoutParams((int) buttonSize, ViewGroup.LayoutParams.MATCH_PARENT);

            freeSegmentText = new TextView(segmentLayout.getContext());
            freeSegmentText.setTextColor(Color.parseColor(textColorSelected));
            freeSegmentText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            freeSegmentText.setText("自选");
            freeSegmentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            freeSegmentText.setBackground(parent.getContext().getDrawable(R.drawable.note_learning_range_ai_view_segment_nor_bg));
            freeSegmentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startFreeRange();
                }
            });
            segmentLayout.addView(freeSegmentText, textLp);

            parent.addView(segmentLayout, lp);
        }
    }
}
