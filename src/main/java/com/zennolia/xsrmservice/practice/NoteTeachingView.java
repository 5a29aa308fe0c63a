/*
 * Drives a note-teaching practice screen built on PracticeScreen3. The constructor only fills in
 * icon resources, style objects and feature flags. buildLayout then turns the layout metrics into
 * a toolbar, a right-aligned progress bar and an inset score area. Each view is created once and
 * only resized on later calls. Play is toggled by checking XSRMService.isListening(). A beat range
 * is picked through selectMode, stepping 0→1→2→3 via onRangeClick, onRangeChanged,
 * setSelectionMode and applyRangeSelection. Finished runs raise completedCount until it reaches
 * totalPlayCount, and then a completion popup replaces the automatic restart.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartConfig;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteAllPopup;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteOnePopup;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.view.RoundCornerImageView;
import com.zennolia.xsrmservice.animation.ViewAnimations;
import com.zennolia.xsrmservice.widget.model.HandModeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nearly all behaviour here overrides base-class hooks, and the fields it touches, such as
 * phraseIndex, selectMode and allowedHands, are shared with that base class.
 */
public class NoteTeachingView extends PracticeScreen3 {

    /**
     * Stays null until showFinishDialog sees every requested run completed; onResume dismisses it
     * so it is not left up on return.
     */
    CompleteAllPopup completeAllPopup;

    /**
     * Creates no views; it only records resource ids and flags that buildLayout and the base class
     * read later. Each ViewMargins pairs a normal image with a selected-state image.
     */
    public NoteTeachingView(Activity context) {
        super(context);
        this.countLabel = "遍数";
        this.playIconResIds = new int[]{R.mipmap.lx_icon_ys_teacher, R.mipmap.lx_icon_zs_teacher, R.mipmap.lx_icon_ss_teacher};
        ViewMargins backIcons = new ViewMargins();
        this.backButtonIcons = backIcons;
        backIcons.normalRes = R.mipmap.lx_icon_back_teacher;
        backIcons.selectedRes = R.mipmap.lx_icon_back_sel_teacher;
        ViewMargins startIcons = new ViewMargins();
        this.startButtonIcons = startIcons;
        startIcons.normalRes = R.mipmap.sdk_icon_ks_teacher;
        startIcons.selectedRes = R.mipmap.sdk_icon_zt;
        // Width-to-height proportion for the start icon only; the other icon sets keep their
        // default ratio.
        startIcons.ratio = 5.0 / 3.0;
        ViewMargins resetIcons = new ViewMargins();
        this.resetButtonIcons = resetIcons;
        resetIcons.normalRes = R.mipmap.sdk_icon_cz_teacher;
        resetIcons.selectedRes = R.mipmap.sdk_icon_cz_sel_teacher;
        ViewMargins segmentIcons = new ViewMargins();
        this.segmentButtonIcons = segmentIcons;
        segmentIcons.normalRes = R.mipmap.sdk_icon_fd_teacher;
        segmentIcons.selectedRes = R.mipmap.sdk_icon_fd_sel_teacher;
        ViewMargins switchHandIcons = new ViewMargins();
        this.switchHandIcons = switchHandIcons;
        // The chained assignment gives both states the same image, so the switch-hand button looks
        // the same when selected.
        switchHandIcons.selectedRes = switchHandIcons.normalRes = R.mipmap.sdk_icon_ss_nor_teacher;
        ViewMargins tempoIcons = new ViewMargins();
        this.tempoButtonIcons = tempoIcons;
        tempoIcons.normalRes = R.mipmap.sdk_icon_bs_nor_teacher;
        tempoIcons.selectedRes = R.mipmap.sdk_icon_bs_nor_sel_teacher;
        ButtonStyle style = new ButtonStyle();
        this.themeStyle = style;
        style.backgroundRes = R.drawable.xs_change_tempo_21janbg;
        style.tintColor = 0xFFFFFFFF;
        style.imageRes = R.mipmap.sdk_img_ts_h;
        style.confirmBackground = R.drawable.teacher_dialog_okbtn_bg;
        style.countTextBackground = R.drawable.teacher_setpaly_count_text_bg;
        style.textColorHex = "#0087FF";
        ViewMargins minusIcons = new ViewMargins();
        style.buttonStyle = minusIcons;
        minusIcons.normalRes = R.mipmap.moshi_btn_subtract_nor_teacher;
        minusIcons.selectedRes = R.mipmap.moshi_btn_subtract_nor_sel_teacher;
        style.tempoBackgroundRes = R.drawable.xs_tempo_21janbg;
        style.tempoColor = Color.argb(255, 255, 132, 77);
        // Reads back the ButtonStyle assigned a few lines above, so the plus icons land on the
        // same object as the minus icons.
        ButtonStyle themeStyle = this.themeStyle;
        ViewMargins plusIcons = new ViewMargins();
        themeStyle.plusButtonStyle = plusIcons;
        plusIcons.normalRes = R.mipmap.moshi_btn_plus_nor_teacher;
        plusIcons.selectedRes = R.mipmap.moshi_btn_plus_nor_sel_teacher;
        ViewMargins feedbackIcons = new ViewMargins();
        this.feedbackButtonIcons = feedbackIcons;
        feedbackIcons.normalRes = R.mipmap.sdk_icon_fk_teacher;
        feedbackIcons.selectedRes = R.mipmap.sdk_icon_fk_sel_teacher;
        ViewMargins guideIcons = new ViewMargins();
        this.guideButtonIcons = guideIcons;
        guideIcons.normalRes = R.mipmap.sdk_icon_xsyd_nor_teacher;
        guideIcons.selectedRes = R.mipmap.sdk_icon_xsyd_nor_sel_teacher;
        ProgressStyle progress = new ProgressStyle();
        this.progressStyle = progress;
        progress.backgroundRes = R.drawable.xs_progress_21janbg;
        progress.foregroundRes = R.drawable.xs_progress_21janfg;
        progress.color = Color.argb(255, 158, 154, 148);
        // These flags decide which toolbar buttons buildLayout adds and which hint and progress
        // views it creates.
        this.showStartButton = true;
        this.showResetButton = true;
        this.singMode = false;
        this.showSwitchHandButton = true;
        this.showSegmentButton = true;
        this.showLoopButton = true;
        this.showFeedbackButton = true;
        this.showHelpButton = true;
        this.showNoRepeatHint = true;
        this.showProgress = true;
        this.repeatEnabled = false;
        this.pieceScoreEnabled = true;
        this.keepScreenOn = false;
        this.allowPause = false;
        this.keepButtonsEnabled = false;
        this.againIconRes = R.drawable.while_yj_15;
        this.exitIconRes = R.drawable.teacher_dialog_okbtn_bg;
    }

    /**
     * Static, but works entirely on the fields of the instance passed in. The first loop walks
     * phraseGroups in the map's iteration order and counts groups until one holds a Record whose
     * kind equals position. pieceNum is that group's index, or the number of groups if none match.
     * Example: with the single "整曲" group from buildPhraseList and position 0, pieceNum is 0.
     */
    static int selectPracticeItem(NoteTeachingView adapter, int position) {
        int pieceNum = 0;
        for (Map.Entry<String, List<Record>> entry : adapter.phraseGroups.entrySet()) {
            List<Record> value = entry.getValue();
            boolean flag = false;
            for(int i = 0; i<value.size(); i++){
                if(value.get(i) != null &&position == value.get(i).kind){
                    flag = true;
                    break;
                }
            }
            if(flag) break;
            pieceNum ++;
        }
        // position is also used as an index into phraseList, so it must be a valid list index as
        // well as a Record kind.
        String title = adapter.phraseList.get(position).label;
        // The substrings are checked in the order right, left, both, and the first hit wins. A
        // title with none of them keeps the previous handModeSoundId.
        if (title.contains("右手")) {
            adapter.handModeSoundId = adapter.modeSoundIds.get("right_mode");
        } else if (title.contains("左手")) {
            adapter.handModeSoundId = adapter.modeSoundIds.get("left_mode");
        } else if (title.contains("双手")) {
            adapter.handModeSoundId = adapter.modeSoundIds.get("both_mode");
        }
        adapter.modeSoundId = adapter.handModeSoundId;
        // A whole-piece title overrides the per-group sound and sets modeSoundId to -1. Example:
        // "整曲/双手练习" first picks both_mode, then takes the next_all_yj sound and -1.
        if (title.contains("整曲")){
            adapter.currentSoundId = adapter.namedSoundIds.get("next_all_yj");
            adapter.modeSoundId = -1;
        } else {
            // Indexed by group position, so soundIds needs at least pieceNum + 1 entries.
            adapter.currentSoundId = adapter.soundIds.get(pieceNum);
        }

        adapter.phraseTitle =  title;
        adapter.showHandModeTip(adapter.phraseTitle, 2);
        // All flags are cleared first so that at most one hand slot ends up selected after the
        // search below.
        for (int i = 0; i < adapter.phraseItems.size(); i++) {
            adapter.phraseItems.get(i).rightSelected = false;
            adapter.phraseItems.get(i).leftSelected = false;
            adapter.phraseItems.get(i).bothSelected = false;
        }

        // Defaults to 0, so the first item is expanded when no record matches. Within one item,
        // the right record is tested before left and both, and the loop stops at the first match.
        int highlightIndex = 0;
        for(int i = 0;i<adapter.phraseItems.size();i++){
            if(adapter.phraseItems.get(i).rightRecord != null && adapter.phraseItems.get(i).rightRecord.kind == position){
                adapter.phraseItems.get(i).rightSelected = true;
                highlightIndex = i;
                break;
            } else if(adapter.phraseItems.get(i).leftRecord != null&& adapter.phraseItems.get(i).leftRecord.kind == position){
                adapter.phraseItems.get(i).leftSelected = true;
                highlightIndex = i;
                break;
            } else if(adapter.phraseItems.get(i).bothRecord != null&& adapter.phraseItems.get(i).bothRecord.kind == position){
                adapter.phraseItems.get(i).bothSelected = true;
                highlightIndex = i;
                break;
            }
        }
        // Leaves exactly one item expanded: the matched one, or item 0.
        for (int i = 0; i < adapter.phraseItems.size(); i++) {
            HandModeItem item = adapter.phraseItems.get(i);
            item.expanded = highlightIndex == i;
        }

        // The hand-mode popup exists only once it has been opened; it is redrawn here so it shows
        // the new selection flags.
        if (null != adapter.popupHolder.handModePopup){
            adapter.popupHolder.handModePopup.refreshAdapter();
        }
        return pieceNum;
    }

    @Override
    protected void refreshHandMode() {
        super.refreshHandMode();
        if(phraseList!= null && phraseList.size()>0){
            playGroup(noteIndex);
            selectPhrase(phraseIndex);
        }
    }

    @Override
    protected void onPopupDismiss(View view) {
        if (!isResourceReady()) {
            showToast("资源下载中，请耐心等待");
            return;
        }
        super.onPopupDismiss(view);
        if (XSRMService.isListening()) {
            if (XSRMService.stopRecognize(false)) {
                setViewOff(playIcon);
                setPlayStatus(2);
            } else {
                showToast("意外错误");
            }
        } else {
            if (selectMode == 1 || selectMode == 2) {
                showToast("请完成范围选择，再开始练习");
                return;
            }
            if (XSRMService.isUsingMic()) {
                setPlayStatus(1);
                setViewOn(playIcon);
            } else {
                showToast("意外错误");
            }
        }
    }


    @Override
    protected void buildLayout(boolean dlgShowed) {
        Activity ctx = getParentRef();
        if (ctx == null) return;

        int sw = (int) this.layoutMetrics.screenWidth;
        int sh = (int) this.layoutMetrics.screenHeight;
        double widthScale = this.layoutMetrics.widthScale;
        double heightScale = this.layoutMetrics.heightScale;
        // The average of the width and height scales; it scales the progress bar height, the
        // download bar and the score border.
        double contentWidth = (widthScale + heightScale) / 2.0;
        double extW = this.layoutMetrics.toolbarHeight;
        double extH = this.layoutMetrics.toolbarTop;
        double edgeMargin = this.layoutMetrics.edgeMargin;
        double progBarH = this.layoutMetrics.progressLabelHeight / 1.2;
        double progLabelGap = this.layoutMetrics.progressGap;
        double progLabelH = this.layoutMetrics.progressTextSize / 1.2;
        // Starts the button cursor from the left each time; the keep and open buttons below move
        // it on by contentH each.
        this.layoutMetrics.buttonX = this.layoutMetrics.buttonStartX;

        double contentH = this.layoutMetrics.buttonSpacing;
        double progBarWidth = this.layoutMetrics.progressWidth;

        layoutMetrics.anchorWidthFix = extW;
        this.layoutMetrics.buttonScale = 1.0;

        // Screen width less a margin on each side; maxContentWidth is what is left for buttons
        // beside the progress bar.
        double w = (double) sw - edgeMargin * 2.0;
        double maxContentWidth = w - progBarWidth;
        double offsetY;
        double barHeight;
        // shrink the toolbar when 7.5 buttons no longer fit beside the progress bar
        if (maxContentWidth / contentH < 7.5) {
            // Example: maxContentWidth 600 and contentH 100 give a ratio of 6, so scale = 600 /
            // 7.5 / 100 = 0.8. With extW 100, barHeight becomes 80 and offsetY becomes 10. extH
            // grows by 10 to keep the smaller bar vertically centred, and contentH becomes 80.
            double scale = maxContentWidth / 7.5 / contentH;
            barHeight = extW * scale;
            this.layoutMetrics.buttonScale = scale;
            offsetY = (extW - barHeight) / 2.0;
            extH += offsetY;
            contentH *= scale;
        } else {
            offsetY = 0.0;
            barHeight = extW;
        }

        double iconWidth = barHeight / 1.2;
        double iconHeight = contentH / 1.1;
        // Resets the shown and hidden view lists only on the first build, so later relayouts keep
        // the views already registered.
        if (toolBarLayout == null) {
            visibleViews.clear();
            hiddenViews.clear();
        }

        if (toolBarLayout == null) {
            // Toolbar height: its top offset, the icon, the centring offset and two label gaps.
            // The same sum sets playAreaTopY, so the score area starts right where the toolbar
            // ends.
            int containerH = (int) (extH + iconWidth + offsetY + progLabelGap + progLabelGap);
            RelativeLayout.LayoutParams rlParead;
            toolBarLayout = new RelativeLayout(ctx);

            rlParead = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerH);
            toolBarLayout.setBackgroundColor(Color.parseColor("#FFFDF7"));
            toolBarLayout.setId(R.id.h_toolBarView);
            double buttonStart = layoutMetrics.buttonX;
            addBackButton(toolBarLayout, iconWidth, iconHeight);
            container.addView(toolBarLayout, rlParead);
            // The keep and open buttons go into container rather than the toolbar, with topMargin
            // containerH placing them just under it.
            if (keepButtonsEnabled && Config.verbose) {
                // 收藏
                int keepW = (int) (1.5 * barHeight);
                int keepH = (int) barHeight;
                rlParead = new RelativeLayout.LayoutParams(keepW, keepH);
                rlParead.leftMargin = (int) edgeMargin;
                rlParead.topMargin = containerH;
                if (keepButton == null) {
                    keepButton = new ImageView(ctx);
                    registerViewStates(keepButton, R.mipmap.jiangjie_btn_keep_nor, R.mipmap.jiangjie_btn_keep_sel, 0);
                    keepButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveRecording(v);
                        }
                    });
                    container.addView(keepButton, rlParead);
                } else {
                    keepButton.setLayoutParams(rlParead);
                }
                // Moves the cursor past the keep button so the open button sits contentH further
                // right.
                layoutMetrics.buttonX += contentH;
                rlParead = new RelativeLayout.LayoutParams(keepW, keepH);
                rlParead.leftMargin = (int) (edgeMargin + contentH);
                rlParead.topMargin = containerH;
                if (openButton == null) {
                    openButton = new ImageView(ctx);
                    registerViewStates(openButton, R.mipmap.jiangjie_btn_open_nor, R.mipmap.jiangjie_btn_open_sel, 0);
                    openButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRepeatDialog(v);
                        }
                    });
                    container.addView(openButton, rlParead);
                } else {
                    openButton.setLayoutParams(rlParead);
                }
                layoutMetrics.buttonX += contentH;
                visibleViews.add(openButton);
            }
            if (showStartButton)
                addStartButton(toolBarLayout, iconWidth, iconHeight);
            if (showResetButton)
                addResetButton(toolBarLayout, iconWidth, iconHeight);
            if (showSegmentButton)
                addSegmentButton(toolBarLayout, iconWidth, iconHeight);
            // refreshSwitchHand runs before handIconRes is copied, so currentHandIcon holds the
            // refreshed icon.
            if (showSwitchHandButton) {
                addSwitchHandButton(toolBarLayout, iconWidth, iconHeight);
                refreshSwitchHand();
                currentHandIcon = handIconRes;
            }
            if (showLoopButton) {
                addLoopButton(toolBarLayout, iconWidth, iconHeight);
            }
            if (showFeedbackButton) {
                addFeedbackButton(toolBarLayout, iconWidth, iconHeight);
            }
            if (showHelpButton) {
                addHelpButton(toolBarLayout, iconWidth, iconHeight);
            }
        }
        if (showProgress) {
            // Example: barHeight 80, factor 4.0 (getProgressHeightFactor) and contentWidth 1 give
            // a 20 px bar. progX right-aligns it inside the edge margin.
            double progH = barHeight / getProgressHeightFactor() * contentWidth;
            double progX = (double) sw - edgeMargin - progBarWidth;
            // Subtracting offsetY undoes the shift added when the toolbar shrinks, so the bar's
            // top stays at the original toolbar top.
            double progY = extH - offsetY;
            int progW = (int) progBarWidth;
            RelativeLayout.LayoutParams progBarLayoutData = new RelativeLayout.LayoutParams(progW, (int) progH);
            int progLeft = progBarLayoutData.leftMargin = (int) progX;
            progBarLayoutData.topMargin = (int) progY;

            if (progressBg == null) {
                progressBg = new ImageView(ctx);
                progressBg.setBackgroundResource(progressStyle != null ? progressStyle.backgroundRes : R.drawable.xs_progress_background);
                toolBarLayout.addView(progressBg, progBarLayoutData);
                visibleViews.add(progressBg);
            } else {
                progressBg.setLayoutParams(progBarLayoutData);
            }

            // The foreground starts at zero width. Its full width is kept in progressFullWidth,
            // and later progress updates size against that value.
            RelativeLayout.LayoutParams progFrontLayoutData = new RelativeLayout.LayoutParams(0, (int) (progH - 0.0));
            progFrontLayoutData.leftMargin = (int) (progX + 0.0);
            progFrontLayoutData.topMargin = (int) (progY + 0.0);
            progressFullWidth = (int) (progBarWidth - 0.0);

            if (progressFg == null) {
                progressFg = new RoundCornerImageView(ctx);
                progressFg.setRadiusDp(20.0F);
                progressFg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (progressStyle != null) {
                    progressFg.setImageResource(progressStyle.foregroundRes);
                } else {
                    progressFg.setImageResource(R.drawable.xs_progress_foreground);
                }
                toolBarLayout.addView(progressFg, progFrontLayoutData);
                visibleViews.add(progressFg);
            } else {
                progressFg.setLayoutParams(progFrontLayoutData);
            }
            fadeView(progressUpdate, 0L);

            RelativeLayout.LayoutParams progLabelLayoutData = new RelativeLayout.LayoutParams(progW, (int) progBarH);
            progLabelLayoutData.leftMargin = progLeft;
            // The text label sits one gap below the bar, left-aligned with it and as wide as it.
            progLabelLayoutData.topMargin = (int) (progY + progH + progLabelGap);
            if (progressLabel == null) {
                progressLabel = new TextView(ctx);
                progressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) progLabelH);
                progressLabel.setTextColor(progressStyle != null ? progressStyle.color : Color.WHITE);
                progressLabel.setGravity(Gravity.CENTER);
                toolBarLayout.addView(progressLabel, progLabelLayoutData);
                visibleViews.add(progressLabel);
            } else {
                progressLabel.setLayoutParams(progLabelLayoutData);
            }
            // Refreshes the text on every layout, including when the views already exist.
            updateProgressText();
        }

        double playAreaTopY = extH + iconWidth + offsetY + progLabelGap + progLabelGap;
        double playAreaHeight = sh - playAreaTopY;
        RelativeLayout.LayoutParams anchorLayoutData = new RelativeLayout.LayoutParams((int) w, (int) playAreaHeight);
        anchorLayoutData.leftMargin = (int) (edgeMargin);
        anchorLayoutData.topMargin = (int) (playAreaTopY);
        // Created once and kept invisible; it only takes the border drawable and the play-area
        // bounds.
        if (anchorView == null) {
            anchorView = new View(ctx);
            Drawable bg = ContextCompat.getDrawable(ctx, getScoreBoarderColorResId());
            if (bg != null)
                anchorView.setBackground(bg);
            container.addView(anchorView, anchorLayoutData);
            anchorView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setLayoutParams(anchorLayoutData);
        }

        // Example: barHeight 75 and contentWidth 1 give an inset of 5. The score layout is then w
        // - 10 wide and playAreaHeight - 5 tall, inset on the left, right and top.
        double border = barHeight / 15.0;
        double borderInset = border * contentWidth;
        RelativeLayout.LayoutParams scoreLayoutData = new RelativeLayout.LayoutParams((int) (w - 2.0 * border * contentWidth), (int) (playAreaHeight - borderInset));
        scoreLayoutData.leftMargin = (int) (edgeMargin + borderInset);
        scoreLayoutData.topMargin = (int) (playAreaTopY + borderInset);
        // Added as GONE; it stays hidden until something else makes it visible.
        if (scoreLayout == null) {
            scoreLayout = new RelativeLayout(ctx);
            container.addView(scoreLayout, scoreLayoutData);
            scoreLayout.setVisibility(View.GONE);
            scoreLayout.setBackgroundColor(Color.parseColor("#FFFCF7"));
        } else {
            scoreLayout.setLayoutParams(scoreLayoutData);
        }

        layoutMetrics.widthScale = widthScale;
        scoreLayoutData = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Orientation 2 is set only on first creation; a relayout reapplies the stored
        // scoreOrientation and passes the current metrics to relayout.
        if (scoreView == null) {
            scoreOrientation = 2;
            scoreView = createScoreView(ctx, scoreLayout, bookId, pieceId, 2);
            scoreView.setOpenStarAnimator(false);
            scoreView.setOrientation(scoreOrientation);
            scoreView.setIndicatorColorResId(getIndicatorColorResId());
            scoreLayout.addView(scoreView, scoreLayoutData);
            // Makes this screen the score view's delegate. The mark and range colours are one blue
            // at alpha 153 and alpha 51.
            scoreView.delegate = this;
            scoreView.setIndicatorSytle(1);
            scoreView.setMarkColor(Color.argb(153, 0x5b, 0xac, 0xf0));
            scoreView.setRangeColor(Color.argb(51, 0x5b, 0xac, 0xf0));
        } else {
            scoreView.setLayoutParams(scoreLayoutData);
            scoreView.setOrientation(scoreOrientation);
            scoreView.relayout(scoreLayout, layoutMetrics);
        }

        attachContainer(container);
        updateLabels();
        // These steps use the barHeight and scales worked out above, so they must come after the
        // views exist.
        setScoreHeight((int) barHeight);
        applyScreenScale(sw, heightScale);
        createDownloadProgress(progBarWidth, barHeight / 2.5 * contentWidth, progLabelH, progBarH);

        double buttonEnd = layoutMetrics.buttonX;
        if (showNoRepeatHint) {
            // attachContainer's hint, or this view's from an earlier layout, is replaced, not piled up.
            if (noRepeatHintLabel != null)
                container.removeView(noRepeatHintLabel);
            TextView hintView = new TextView(ctx);
            hintView.setText("\uFF0A 暂不支持反复、跳跃记号");
            hintView.setTextColor(Color.parseColor("#6A6A6A"));
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // -2 is WRAP_CONTENT. The BELOW rule relies on the toolbar id set when the toolbar was
            // created, and the margins are raw pixels.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
            lp.addRule(RelativeLayout.BELOW, toolBarLayout.getId());
            lp.setMargins(50, 10, 0, 0);
            noRepeatHintLabel = hintView;
            container.addView(hintView, lp);
            noRepeatHintLabel.setVisibility(View.INVISIBLE);
        }
        checkVersion();
    }


    /**
     * 应用范围选择
     */
    protected void applyRangeSelection(boolean clickRange) {
        if (!clickRange) {
            return;
        }
        PracticeScoreView score = (PracticeScoreView) scoreView;
        int startAbsoluteIndex = score.getStartBeatIndex();
        int endAbsIndex = score.getEndBeatIndex();
        int linkCount = linkStates.size();

        int total = 0;
        int mask = 0;
        for (int i = startAbsoluteIndex; i <= endAbsIndex; ++i) {
            LinkState node = linkStates.get(i);
            boolean found = false;
            if (node.hasSide(1)) {
                mask |= 1;
                found = true;
            }
            if (node.hasSide(2)) {
                mask |= 2;
                found = true;
            }
            if (found) ++total;
        }
        // An empty range switches back to mode 0 after a short delay rather than straight away,
        // outside the current range callback.
        if (total == 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelectionMode(0);
                }
            }, 100);
            return;
        }
        addSelectionTestCase();

        // Limits practice to the hands found in the range. phraseIndex 1 then makes the group
        // replay and phrase selection use the range.
        allowedHands = mask;
        refreshPhraseState();
        phraseIndex = 1;
        playGroup(noteIndex);
        selectPhrase(phraseIndex);
    }

    /**
     * Both flags must be true; the toggle, play and action handlers check this before anything
     * else.
     */
    protected boolean isResourceReady() {
        return loaded && soundsReady;
    }

    @Override
    protected void confirmExit() {
        if (player.isPlaying()) {
            pausePlayback();
        }
        String message = ("是否确认退出练习？") + "";
        setDialogVisible(-1, false);
        showConfirmDialog(message, true, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                exitPractice();
            }
        });
    }

    @Override
    protected void onActionClick(View view) {
        if (!isResourceReady()) {
            showToast("资源下载中，请耐心等待");
            return;
        }
        if (XSRMService.isListening()) {
            if (XSRMService.stopRecognize(false)) {

                selectPhrase(phraseIndex);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onPopupDismiss(null);
                    }
                }, 100);
            } else {
                showToast("意外错误");
            }
        } else {
            selectPhrase(phraseIndex);
        }
    }

    @Override
    protected void setSelectionMode(int mode) {
        int oldMode = selectMode;
        PracticeScoreView score = (PracticeScoreView) scoreView;
        switch (mode) {
            case 0:
                setViewOff(selectIcon);
                score.setIsSelectRange(false);
                selectMode = mode;
                score.setSelectRangeMode(mode);
                setSubMode(0);
                // Leaving a range gives back the piece's own hand mode and phrase 0. The group is
                // replayed only on a real mode change, but the phrase is always reselected.
                phraseIndex = 0;
                allowedHands = score.getSoloPiece().handMode;
                refreshPhraseState();
                if (oldMode != selectMode) {
                    playGroup(noteIndex);
                }
                selectPhrase(phraseIndex);
                break;
            case 2:
            case 1:
                // Modes 1 and 2 update the icon only if it exists; selectMode and the score's
                // range mode are set either way.
                if (selectIcon != null) {
                    registerViewStates(selectIcon, R.mipmap.sdk_icon_fd_teacher, R.mipmap.sdk_icon_fda_teacher, 0);
                    setViewOn(selectIcon);
                    score.setIsSelectRange(true);
                }
                selectMode = mode;
                score.setSelectRangeMode(mode);
                break;
            case 3:
                registerViewStates(selectIcon, R.mipmap.sdk_icon_fd_teacher, R.mipmap.sdk_icon_fdab_teacher, 0);
                // Turning the icon off and then on leaves it selected with the image just
                // registered for this mode. Range selection on the score is switched off, since
                // picking has finished.
                setViewOff(selectIcon);
                setViewOn(selectIcon);
                score.setIsSelectRange(false);
                selectMode = mode;
                score.setSelectRangeMode(mode);
                if (oldMode != selectMode) {
                    playGroup(noteIndex);
                }
                break;
        }
    }


    @Override
    public boolean onRangeChanged(double startTime, double endTime) {
        if (selectMode == 1) {
            ((PracticeScoreView) scoreView).setRangeTimes(startTime, endTime);
            setSelectionMode(2);
            showTip("请选择结束音", 1000);
            return true;
        } else if (selectMode == 2) {
            PracticeScoreView score = (PracticeScoreView) scoreView;
            if (score.hasEndMark()) {
                score.updateRangeTimes(startTime, endTime);
                setSubMode(2);
                setSelectionMode(3);
                applyRangeSelection(true);
                return true;
            }
            applyRangeSelection(false);
            return false;
        }
        return true;
    }

    @Override
    protected void onVideoClick(View view) {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式");
            return;
        }
        XSRMPracticeResultDelegate delegate = this.resultDelegate;
        if (delegate != null) {
            delegate.playVideo(0);
        }
    }

    @Override
    protected void onRangeClick(View view) {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式，再选择演奏范围");
            return;
        }
        PracticeScoreView score = (PracticeScoreView) scoreView;
        if (selectMode == 0) {
            setSelectionMode(1);
            showTip("请选择开始音", 1000);
        } else {
            setSelectionMode(0);
        }
    }

    @Override
    protected void showPlayCountDialog(View anchorView) {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式");
            return;
        }
        super.showPlayCountDialog(anchorView);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (completeAllPopup != null) {
            completeAllPopup.dismiss();
        }
        if (playIcon != null) {
            setViewOff(playIcon);
            setPlayStatus(2);
        }

    }


    @Override
    protected void loadAudioTrack() {
        XSRMService.processEvent(null);
    }

    /**
     * Fixed answers the base class queries: selection and piece scoring on, countdown and loop
     * off.
     */
    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected boolean isPieceScoreEnabled() {
        return true;
    }

    @Override
    protected boolean isCountdownEnabled() {
        return false;
    }

    @Override
    protected boolean isLoopEnabled() {
        return false;
    }

    @Override
    protected boolean isSilentFrame(SessionData leftData, SessionData rightData) {
        return matchRecogResults(leftData, rightData);
    }

    @Override
    protected List<LinkState> filterPhrases(List<LinkState> nodes) {
        List<LinkState> result = new ArrayList<>();
        int count = nodes.size();
        for (int i = 0; i < count; i++) {
            LinkState node = nodes.get(i);
            if (node.hasSide(handMode)) {
                result.add(node);
            }
        }

        return result;
    }

    @Override
    protected boolean buildPhraseList() {
        phraseList.clear();
        phraseGroups.clear();
        PieceData piece = scoreView.getSoloPiece();
        Record info = new Record();
        info.startPos = piece.handMode;
        List<Record> group = new ArrayList<>();
        info.kind = 0;
        info.summary = null;

        if ((piece.handMode & 1) != 0) {
            info.label = "整曲/右手练习";
            group.add(info);
            group.add(null);
            group.add(null);
        }
        if ((piece.handMode & 2) != 0) {
            info.label = "整曲/左手练习";
            group.clear();
            group.add(null);
            group.add(info);
            group.add(null);
        }
        if (piece.handMode == 3) {
            info.label = "整曲/双手练习";
            group.clear();
            group.add(null);
            group.add(null);
            group.add(info);
        }
        // The entry has kind 0 under key "整曲", so selectPracticeItem finds it at group 0 and picks
        // the whole-piece sound.
        phraseGroups.put("整曲", group);
        phraseList.add(info);

        // One entry is always added, so phraseCount is 1 and the result is true.
        phraseCount = phraseList.size();
        return phraseCount > 0;
    }


    @Override
    protected void setPlayMode(int mode) {
        ChartConfig.mode = handMode;
    }

    @Override
    protected void setTotalPlayCount(int count) {
        totalPlayCount = count;
        updateProgressText();
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.NOTE_TEACHING;
    }

    @Override
    protected String getPlayModeName() {
        return "NoteTeaching";
    }

    @Override
    protected double getProgressHeightFactor() {
        return 4.0;
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 6.0;
    }

    @Override
    protected void togglePhraseSelector() {
        super.togglePhraseSelector();
        if (!panelExpanded) {
            ViewAnimations.slideWithOffset(slidePanel, 300, panelOffset + 10, 0);
        } else {
            ViewAnimations.slideWithOffset(slidePanel, 300, panelOffset + 10, 1);
        }
    }

    @Override
    protected void showFinishDialog() {
        setPlayStatus(2);
        ++completedCount;
        setViewOff(playIcon);
        updateProgressText();
        selectPhrase(phraseIndex);
        if (completedCount >= totalPlayCount) {
            Context context = getParentRef();
            Activity ctx = getParentRef();
            if (context != null && ctx != null) {
                String message = ("您已完成全部练习") + "";

                setDialogVisible(1, true);
                completeAllPopup = new CompleteAllPopup(ctx, message, "退出", new CompleteAllHandler(NoteTeachingView.this));
                completeAllPopup.setConBackground(context.getDrawable(againIconRes));
                completeAllPopup.setAgainBackground(context.getDrawable(exitIconRes));
                completeAllPopup.setOutSideDismiss(false);
                completeAllPopup.setPopupGravity(Gravity.CENTER);
                completeAllPopup.showPopupWindow();
            }
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPopupDismiss(null);
                }
            }, 100);
        }
    }


    /**
     * Mode 0 repeats the current phrase, refreshes the item state, and sets status 3 after 4000
     * units. Any other mode selects the phrase after phraseIndex and then refreshes the item state
     * for phraseIndex.
     */
    private void showCompletePopup(String message) {
        Activity ctx = getParentRef();
        BasePopupWindow dialog = new CompleteOnePopup(ctx, message, new CompleteOnePopup.CompleteOneListener() {
            @Override
            public void onResult(int mode) {
                if (mode == 0) {
                    selectPhrase(phraseIndex);
                    selectPracticeItem(NoteTeachingView.this,phraseIndex);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPlayStatus(3);
                        }
                    }, 4000);
                } else {
                    selectPhrase(phraseIndex + 1);
                    selectPracticeItem(NoteTeachingView.this,phraseIndex);
                }

            }
        });
        dialog.setPopupGravity(Gravity.CENTER);
        dialog.setOutSideDismiss(false);
        dialog.showPopupWindow();
    }

    @Override
    protected void showNextPhraseDialog() {
        setPlayStatus(2);
        String title = this.phraseTitle;

        setDialogVisible(1, true);
        String message = (title) + "已完成";


        if (Config.enableRecording) {
            int soundId = this.namedSoundIds.get("one_complete_one");
            soundPool.play(soundId, 1.0f, 1.0f, 0,0,1.0f);
        }

        showCompletePopup(message);
    }
}
