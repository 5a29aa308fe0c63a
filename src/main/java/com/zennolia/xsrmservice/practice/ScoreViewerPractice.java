/*
 * Shows a score read-only, with a practice report's marks drawn over it; repeat, hint, timer and
 * auto-exit are all turned off. The constructor starts an orientation listener that releases
 * rotation to the full sensor once the device has been held near landscape for more than 200 ms,
 * then disables itself. attachBoardContainer and relayoutBoard size everything from layoutMetrics
 * and create or re-lay out the back button, the border, the board layout and a PhraseRangeView
 * score view. setReportMarks converts RM records into BeatEvents. When accept2 receives state 2,
 * it replays them through dispatchReportMarks, which sorts the marks into three lists, flags beats
 * on the score, adds measure marks and redraws the systems involved.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.MeasureState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ScoreViewerPractice extends PracticeScreen2 {
    public static final int INITIAL_VALUE = 0;
    //谱例成绩标记
    protected List<BeatEvent> reportMarks;
    //成绩标记
    protected List<BeatEvent> primaryMarks = new ArrayList<>();
    /**
     * dispatchReportMarks refills these lists on every call. primaryMarks holds types 5 and 6.
     * secondaryMarks holds type 7 and type 4 with a duration over 500. tertiaryMarks holds type 3
     * and type 4 with a duration of 500 or less.
     */
    protected List<BeatEvent> secondaryMarks = new ArrayList<>();
    protected List<BeatEvent> tertiaryMarks = new ArrayList<>();

    public ScoreViewerPractice(Activity activity) {
        super(activity);
        showTitle = false;
        showBackButton = false;
        // Once the device has been held in landscape for a moment, hand rotation back to the sensor
        orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                // The window is 30 degrees around 90 and 270. The first in-window reading stamps
                // the time, and a reading more than 200 ms later releases rotation. Any
                // out-of-window reading resets the stamp to 0, for example: in window at t=0
                // stamps, t=150 waits, t=250 releases.
                if ((degrees >= 255 && degrees <= 285) || (degrees >= 75 && degrees <= 105)) {
                    if (lastOrientationTime != 0L) {
                        if (System.currentTimeMillis() - lastOrientationTime > 200L) {
                            if (isOrientationLockEnabled()) {
                                Activity parent = getParentRef();
                                if (parent != null) {
                                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                }
                            }
                            disable();
                        }
                        // Returning here keeps the first stamp, so the 200 ms are measured from
                        // when the device entered the window.
                        return;
                    }
                    lastOrientationTime = System.currentTimeMillis();
                } else {
                    lastOrientationTime = 0L;
                }
            }
        };
        orientationListener.enable();
    }

    @Override
    public void pauseView() {
        // Width and height are swapped before recomputing the metrics, to match the rotated
        // screen. Passing null to attachBoardContainer only re-lays out a container that already
        // exists.
        onPause();
        double width = layoutMetrics.screenWidth;
        layoutMetrics.screenWidth = layoutMetrics.screenHeight;
        layoutMetrics.screenHeight = width;
        computeLayoutMetrics();
        attachBoardContainer(null);
    }

    @Override
    protected boolean canRepeat() {
        return false;
    }

    @Override
    protected boolean canShowHint() {
        return false;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.SCORE_VIEWER;
    }

    @Override
    protected String getPlayModeName() {
        return "ScoreViewer";
    }

    @Override
    protected boolean isTimerEnabled() {
        return false;
    }

    @Override
    protected int getMtvDownloadingTextColor() {
        return Color.BLACK;
    }

    @Override
    public void accept2(int state) {
        // Only state 2 does anything. If the score view can select the system, processEvent is
        // called; otherwise checkVersion runs. Report marks are reapplied afterwards when present.
        if (scoreView.canSelectSystem(state)) {
            if (state != 2) {
                return;
            }
            XSRMService.processEvent(null);
        } else {
            if (state != 2) {
                return;
            }
            checkVersion();
        }
        if (reportMarks != null) {
            dispatchReportMarks();
        }
    }

    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_score_viewer_score_border;
    }

    @Override
    protected ScoreView createBoard(Activity parent, RelativeLayout layout, int bookId, int systemIndex, int handMode) {
        // The default width is a tenth of the screen width. The board is built without labels and
        // ignores clicks.
        ScoreView2.defaultWidth = (int) (layoutMetrics.screenWidth / 10.0);
        PhraseRangeView viewer = new PhraseRangeView(parent, layout, bookId, systemIndex, handMode);
        viewer.setNeedsCreateLabel(false);
        viewer.setBoardClickable(false);
        viewer.setDrawingHandler(drawingHandler);
        return viewer;
    }

    @Override
    protected void onPracticeReset() {

    }

    @Override
    public void onBackPressed() {
        // The listener is stopped before leaving, so it cannot change the activity's orientation
        // afterwards.
        orientationListener.disable();
        exitPractice();
    }

    @Override
    public void onDestroy() {
        orientationListener.disable();
        super.onDestroy();
    }

    /**
     * 0 means no in-window reading is pending.
     */
    protected long lastOrientationTime;

    private OrientationEventListener orientationListener;

    @Override
    protected boolean isAutoExit() {
        return false;
    }

    @Override
    protected void attachBoardContainer(RelativeLayout layout){
        Activity parent = getParentRef();
        if (parent == null) return;
        // A layout must be supplied on the first call to create the container; later calls with
        // null only re-lay out.
        if (container == null && layout == null) return;
        if (container == null) {
            container = new RelativeLayout(parent);
            Drawable scoreDrawable = ContextCompat.getDrawable(parent, getBackgroundColorResId());
            if (scoreDrawable != null) {
                container.setBackground(scoreDrawable);
            }
            RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.addView(container, scoreParams);
        }
        relayoutBoard(getBuildBasicOnly());
    }

    @Override
    protected void relayoutBoard(boolean resetLayout) {
        Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        int screenWidth = (int) layoutMetrics.screenWidth;
        int screenHeight = (int) layoutMetrics.screenHeight;
        double noteScale = layoutMetrics.noteScale;
        // The board scale is the mean of noteHeight and noteScale.
        double boardScale = (layoutMetrics.noteHeight + noteScale) / 2.0;
        double scoreHeight = layoutMetrics.scoreHeight;
        double btnRightMarginBar = layoutMetrics.rightMarginBar;
        double paddingLeft = layoutMetrics.paddingLeft;
        double progressHeight = layoutMetrics.progressHeight / 1.2;
        double boarderDistance = layoutMetrics.boarderDistance;
        double btnLeftMarginProcess = layoutMetrics.rightMarginProcess / 1.2;
        double btnLeftMarginReturn = layoutMetrics.btnLeftMarginReturn = layoutMetrics.baseLeftMarginReturn;
        double btnSize = layoutMetrics.btnSize;
        double rightPaddingImage = layoutMetrics.rightPaddingX;

        ScoreView2.scoreHeight = scoreHeight;
        double adjustedPaddingLeft = 0;
        layoutMetrics.scaleRatio = 1.0;
        double boarderWidth = screenWidth - paddingLeft * 2;
        double spaceForBar = boarderWidth - rightPaddingImage;
        // Scale down when the free width holds less than 7.5 button widths
        if (spaceForBar / btnSize < 7.5) {
            double compressedRatio = spaceForBar / 7.5 / btnSize;
            double compressedHeight = scoreHeight * compressedRatio;
            btnSize *= compressedRatio;
            layoutMetrics.scaleRatio = compressedRatio;
            adjustedPaddingLeft = (scoreHeight - compressedHeight) / 2;
            btnRightMarginBar += adjustedPaddingLeft;
            scoreHeight = compressedHeight;
        }
        layoutMetrics.btnLeftMarginReturn = btnLeftMarginReturn - btnSize;
        layoutMetrics.btnLeftMarginReturn += btnSize;
        // The back button is a square whose side is scoreHeight, not btnSize.
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams((int) scoreHeight, (int) scoreHeight);
        btnParams.leftMargin = (int) layoutMetrics.btnLeftMarginReturn;
        btnParams.topMargin = (int) btnRightMarginBar;
        if (backButton == null) {
            backButton = new ImageView(parent);
            registerViewStates(backButton, R.mipmap.lx_icon_back_nor, R.mipmap.lx_icon_back_sel,0);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackButton(view);
                }
            });
            container.addView(backButton, btnParams);
        } else {
            backButton.setLayoutParams(btnParams);
        }
        // The border starts below the button row plus two boarderDistance gaps and fills the rest
        // of the screen height.
        double boarderTop = btnRightMarginBar + scoreHeight + adjustedPaddingLeft + boarderDistance + boarderDistance;
        double boarderHeight = screenHeight - boarderTop;
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) boarderWidth, (int) boarderHeight);
        containerParams.leftMargin = (int) paddingLeft;
        containerParams.topMargin = (int) boarderTop;
        if (scoreBorder == null) {
            scoreBorder = new View(parent);
            Drawable borderDrawable = ContextCompat.getDrawable(parent, getScoreBoarderColorResId());
            if (borderDrawable != null) {
                scoreBorder.setBackground(borderDrawable);
            }
            container.addView(scoreBorder, containerParams);
            scoreBorder.setVisibility(View.INVISIBLE);
        } else {
            scoreBorder.setLayoutParams(containerParams);
        }
        //谱面高度
        double childUnit = scoreHeight / 15.0;
        double scoreHeight_child = childUnit * boardScale;
        double _boderWidth = boarderWidth - 2.0 * childUnit * boardScale;
        double _boderHeight = boarderHeight - scoreHeight_child;
        RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams((int) _boderWidth, (int) _boderHeight);
        boardParams.leftMargin = (int) (paddingLeft + scoreHeight_child);
        boardParams.topMargin = (int) (boarderTop + scoreHeight_child);
        if (boardLayout == null) {
            boardLayout = new RelativeLayout(parent);
            container.addView(boardLayout, boardParams);
            boardLayout.setVisibility(View.GONE);
        } else {
            boardLayout.setLayoutParams(boardParams);
        }
        //界面
        ScoreView2.noteScale = noteScale;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (scoreView == null) {
            // On first creation the view is fixed to orientation 2 and hand mode 2; later calls
            // only reapply the stored orientation and relayout.
            orientation = 2;
            scoreView = (PracticeScoreView) createBoard(parent, boardLayout, bookId, pieceId, 2);
            scoreView.setOrientation(orientation);
            scoreView.setIndicatorColorResId(getIndicatorColorResId());
            boardLayout.addView(scoreView, layoutParams);
            scoreView.delegate = this;
            scoreView.setIndicatorSytle(2);
        } else {
            scoreView.setLayoutParams(layoutParams);
            scoreView.setOrientation(orientation);
            scoreView.relayout(boardLayout, layoutMetrics);
        }
        updateControlViews();
        createDownloadProgress(rightPaddingImage, scoreHeight / 2.5 * boardScale, btnLeftMarginProcess, progressHeight);
        checkVersion();
    }

    /**
     * Subclasses can return false to keep the requested orientation; the listener still disables
     * itself after the delay.
     */
    protected boolean isOrientationLockEnabled() {
        return true;
    }

    protected void dispatchReportMarks() {
        ((PracticeScoreView) scoreView).clearAllMarks();
        // beats holds only the active notes. Every beat index taken from a mark indexes this
        // filtered list, not notes.
        beats = new ArrayList<>();
        int loadLen = notes.size();
        for (int i = 0; i < loadLen; i++) {
            LinkState beatState = notes.get(i);
            if (beatState.isActive()) {
                beats.add(beatState);
            }
        }
        List<BeatEvent> marks = reportMarks;
        primaryMarks.clear();
        secondaryMarks.clear();
        tertiaryMarks.clear();
        int len = marks.size();
        for (int i = 0; i < len; i++) {
            BeatEvent mark = marks.get(i);
            // Types 1 and 2 match no case here; they only set the range in the next loop.
            switch (mark.type) {
                case 3: {
                    tertiaryMarks.add(mark);
                    break;
                }
                case 4: {
                    if (mark.duration <= 500) {
                        tertiaryMarks.add(mark);
                    } else {
                        secondaryMarks.add(mark);
                    }
                    break;
                }
                case 5:
                case 6: {
                    primaryMarks.add(mark);
                    break;
                }
                case 7: {
                    secondaryMarks.add(mark);
                    break;
                }
            }
        }
        marks = reportMarks;
        List<LinkState> beatList = beats;
        int startIndex = 0;
        int endIndex = beatList.size() - 1;
        len = marks.size();
        // Type 1 sets the range start and type 2 sets the end, clamped to the last beat; a later
        // mark of the same type overrides an earlier one. With no such marks, the range is every
        // active beat. For example, with 10 beats a type 2 mark at beat 15 gives an end of 9.
        for (int i = 0; i < len; i++) {
            BeatEvent mark = marks.get(i);
            int type = mark.type;
            if (type == 1) {
                startIndex = mark.getBeat();
            } else if (type == 2) {
                endIndex = mark.getBeat();
                if (endIndex >= beatList.size()) {
                    endIndex = beatList.size() - 1;
                }
            }
        }
        // Every beat in the range gets rangeMarkFlag for the current handMode and is then
        // collected.
        for (int i = startIndex; i <= endIndex; i++) {
            LinkState beat = beatList.get(i);
            beat.matchesWithFlags(true, KeyboardScreen.rangeMarkFlag, handMode);
            beat.collect(null);
        }
        len = primaryMarks.size();
        for (int i = 0; i < len; i++) {
            BeatEvent mark = primaryMarks.get(i);
            LinkState beat = beatList.get(mark.getBeat());
            // Type 5 flags the beat by hand mode; type 6 flags it only for the mark's linkedBeats
            // and linkedPositions sets.
            if (mark.type == 5) {
                beat.matchesWithFlags(true, KeyboardScreen.primaryMarkFlag, handMode);
            } else {
                beat.matchesSets(true, KeyboardScreen.primaryMarkFlag, mark.linkedBeats, mark.linkedPositions);
            }
            beat.collect(null);
        }

        len = tertiaryMarks.size();
        for (int i = 0; i < len; i++) {
            BeatEvent mark = tertiaryMarks.get(i);
            int type = mark.type;
            // Tertiary marks set rangeMarkFlag through containsNode for type 4 and matchesFlags
            // for type 3, without collecting the beat.
            if (type == 4) {
                LinkState beat = beatList.get(mark.getBeat());
                beat.containsNode(KeyboardScreen.rangeMarkFlag, true, handMode);
            } else if (type == 3) {
                LinkState beat = beatList.get(mark.getBeat());
                beat.matchesFlags(KeyboardScreen.rangeMarkFlag, true, handMode);
            }
        }
        // Mark
        PracticeScoreView scoreView = this.scoreView;
        len = secondaryMarks.size();
        for (int i = 0; i < len; i++) {
            MeasureState info;
            BeatEvent mark = secondaryMarks.get(i);
            int type = mark.type;
            // Type 4 becomes MeasureState(5) and type 7 becomes MeasureState(4). Both get phase 1
            // and are positioned by fillMarkResult before being added to the score view.
            if (type == 4) {
                info = new MeasureState(5);
                info.beatCount = mark.getBeat();
            } else if (type == 7) {
                info = new MeasureState(4);
                info.beatCount = mark.getBeat();
            } else {
                continue;
            }
            info.phase = 1;
            fillMarkResult(info, beatList);
            scoreView.addPracticeMark(info);
        }

        // Redraws every system from the first active beat's startIndex to the last active beat's
        // startIndex, inclusive.
        LinkState firstBeat = beats.get(0);
        LinkState endBeat = beats.get(beats.size() - 1);
        int starti = firstBeat.startIndex;
        int endi = endBeat.startIndex;
        for (int i = starti; i <= endi; i++) {
            // 刷新曲谱
            scoreView.invalidateSystem(i);
        }
    }

    /**
     * barCount always comes from the beat's startIndex. For index 1, 2, 4 or 5, the primary and
     * secondary bounds are merged: startX is their centre and spacing their width. Indexes 4 and 5
     * also set endX to the top edge, and 4 moves startX left by RenderConfig.defaultSize. Any
     * other index leaves the rest unchanged.
     */
    private void fillMarkResult(MeasureState info, List<LinkState> beats) {
        LinkState firstBeat = beats.get(info.beatCount);
        info.barCount = firstBeat.startIndex;
        BoundingBox of = new BoundingBox();
        if (info.index == 1) {
            of.reset();
            if (firstBeat.primary != null) {
                firstBeat.primary.expandBounds(of);
            }
            if (firstBeat.secondary != null) {
                firstBeat.secondary.expandBounds(of);
            }
            info.startX = of.centerX();
            info.spacing = of.width();
        }
        if (info.index == 2) {
            of.reset();
            if (firstBeat.primary != null) {
                firstBeat.primary.expandBounds(of);
            }
            if (firstBeat.secondary != null) {
                firstBeat.secondary.expandBounds(of);
            }
            info.startX = of.centerX();
            info.spacing = of.width();
        }

        if (info.index == 5) {
            of.reset();
            if (firstBeat.primary != null) {
                firstBeat.primary.expandBounds(of);
            }
            if (firstBeat.secondary != null) {
                firstBeat.secondary.expandBounds(of);
            }
            info.startX = of.centerX();
            info.endX = of.top;
            info.spacing = of.width();
        }

        if (info.index == 4) {
            of.reset();
            if (firstBeat.primary != null) {
                firstBeat.primary.expandBounds(of);
            }
            if (firstBeat.secondary != null) {
                firstBeat.secondary.expandBounds(of);
            }
            info.startX = of.centerX() - RenderConfig.defaultSize;
            info.endX = of.top;
            info.spacing = of.width();
        }
    }

    @Override
    protected void loadAudioTrack() {
        XSRMService.processEvent(null);
    }

    /**
     * A null or empty list leaves reportMarks null, so accept2 skips dispatching. Each RM maps t
     * to type, b1 to beat, b2 to fallbackBeat, d1 to duration and d2 to position. rm and lm are
     * copied into new HashSets.
     */
    public void setReportMarks(List<RM> marks) {
        reportMarks = null;
        if (marks != null) {
            int len = marks.size();
            if (len > 0) {
                reportMarks = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    RM rm = marks.get(i);
                    BeatEvent mark = new BeatEvent();
                    mark.type = rm.t;
                    mark.beat = rm.b1;
                    mark.fallbackBeat = rm.b2;
                    mark.duration = rm.d1;
                    mark.position = rm.d2;
                    if (rm.rm != null) {
                        mark.linkedBeats = new HashSet<>(rm.rm);
                    }
                    if (rm.lm != null) {
                        mark.linkedPositions = new HashSet<>(rm.lm);
                    }
                    reportMarks.add(mark);
                }
            }
        }
    }
}
