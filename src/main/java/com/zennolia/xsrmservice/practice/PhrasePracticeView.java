/*
 * Drives a phrase practice screen. onLayoutReady builds the button bar, progress bar and score
 * area, then calls checkVersion, whose replies arrive in onStatusMessage. A "ver" reply leads to a
 * download, and a "zip" reply loads the config and phrase ranges, lays out the score with
 * setupPhrase and selects the phrase's LinkState groups with loadLessonNotes. Recognition input
 * arrives in onSession, which tests the group at noteIndex against matchHistory through matchNotes
 * and an energy check, colours it and advances. After the last group a dialog offers a retry or
 * the next phrase. Most methods share noteIndex, activeNotes, matchHistory, lastMatchTime and
 * scoreData.countByKey, which maps a measure to its row in scoreViews.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.FrameStatsTracker;
import com.zennolia.xsrmservice.NoteBank;
import com.zennolia.xsrmservice.NoteEvent;
import com.zennolia.xsrmservice.OnsetDetector;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.chart.ChartLayout;
import com.zennolia.xsrmservice.chart.IndexTable;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.chart.SceneRenderer;
import com.zennolia.xsrmservice.chart.ScoreSvgParser;
import com.zennolia.xsrmservice.json.PhraseRange;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.recording.Tuning;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.route.SignalGroup;
import com.zennolia.xsrmservice.view.RoundCornerImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

// Phrase practice screen: the player plays the highlighted notes of a phrase one group
// at a time; each group turns green once it is recognized.
public class PhrasePracticeView extends BaseLessonScreen {

    public static final int INITIAL_STATE = 0;

    static {
        new SimpleDateFormat("mm:ss.SSS", Locale.US);
    }

    /**
     * Clicking it calls onPopupDismiss; once listening starts, its images switch to the "again"
     * pair.
     */
    ImageView startButton;
    /**
     * Its text is also read by onResume, which resumes listening only when the label holds the
     * retry text that onPopupDismiss sets.
     */
    TextView startLabel;
    ImageView backButton;
    ImageView progressTrack;
    RoundCornerImageView progressFill;
    /**
     * Width in px of the fill at 100%: the track width minus 4*scaleX padding on each side. It is
     * set in onLayoutReady and scaled by setPieceProgress.
     */
    int progressMaxWidth;
    TextView pieceCounter;
    /**
     * Set to 350*scaleY in onLayoutReady and used by setupPhrase as the height of every row, so
     * setupPhrase must not run before layout.
     */
    int scoreHeight;
    /**
     * Leading canvas that setupPhrase adds before the per-measure rows.
     */
    ScoreCanvas scoreView3;
    /**
     * Only the last row of a phrase receives this handler, through setHandler.
     */
    WeakCallbackHandler handler;
    /**
     * Non-null only while the next-phrase dialog counts down; cancelCountdown stops it and sets it
     * back to null.
     */
    Timer countdownTimer;
    int countdownSeconds;
    /**
     * Holds at most one pending DelayedHighlightTask. showCurrentNote cancels the old timer before
     * scheduling a new one, onSession cancels it when a group matches, and UiHighlightRunnable
     * clears it after it fires.
     */
    Timer highlightTimer;
    /**
     * Reset on every change of noteIndex and whenever a phrase starts or restarts.
     */
    FrameStatsTracker tracker = new FrameStatsTracker();

    /**
     * Rebuilds the score for phraseRanges[startIndex]: one ScoreLineView per measure of the
     * phrase, after a leading canvas. Returns false if the score file fails to parse or the
     * activity is gone. Needs onLayoutReady to have run first, because it reads scoreHeight and
     * the scroll view width.
     */
    private boolean setupPhrase() {
        // The whole phrase view is rebuilt. Clearing matchHistory and lastMatchTime keeps notes
        // played during the previous phrase from satisfying the first group of this one.
        scoreContent.removeAllViews();
        scoreScroll.scrollTo(0, 0);
        scoreViews.clear();
        matchHistory.clear();
        // Dropping the old group means the first showCurrentNote call does not try to un-highlight
        // a group of the previous phrase.
        currentPhrase = null;
        lastMatchTime = 0;
        // A fresh table stops countByKey entries of the previous phrase from pointing at rows that
        // no longer exist.
        scoreData = new IndexTable();
        PhraseRange pr = phraseRanges.get(startIndex);
        // The score file is parsed only once. lessonLoaded then stays true, so later phrases reuse
        // lessonData and the staves held by svgLoader.
        if (!lessonLoaded) {
            // parse the lesson score file
            String scorePath = getLessonFolder()
                    + String.format("/%d.svg", Integer.valueOf(pieceId));
            lessonData = new PieceData();
            lessonData.bookId = bookId;
            lessonData.pieceId = pieceId;
            getPlayMode().ordinal();
            svgLoader.setLayout(lessonData);
            // On a parse failure this shows the same popup and clears verChecking, as the download
            // error paths in onStatusMessage do.
            if (!svgLoader.loadFromFile(scorePath)) {
                showDownloadFailedPopup("下载过程中出现问题啦");
                verChecking = false;
                return false;
            }
            setScoreThresholds(lessonData.maxNoteNum, lessonData.minNoteNum);
            applyEdgeRatio();
            lessonLoaded = true;
        }
        // compute row width from the beat structure
        double factor = 1 + RenderConfig.pivotRatio;
        ChartLayout staffLayout = new ChartLayout();
        // The value returned here is used below to turn the leading canvas width into the first
        // view-transform width.
        double widthMultiplier = staffLayout.setDataSets(
                        svgLoader.getPrimaryStaves(),
                        svgLoader.getUpStaves(),
                        svgLoader.getDownStaves());
        // Quarter-note units per beat. For example, 6/8 gives 4/8 = 0.5 and perMeasure = 6*0.5 =
        // 3, while 4/4 gives 1 and 4.
        double beatScale = 4D / lessonData.beatDenominator;
        double perMeasure = lessonData.beatNumerator * beatScale;
        // minInterval is clamped to at least 0.25, so a shortest interval of 0.125 is laid out as
        // if it were 0.25.
        double segmentDivisor = lessonData.minInterval;
        if (segmentDivisor < 0.25D) {
            segmentDivisor = 0.25D;
        }
        // The phrase range fields are shifted by noteOffset (2) to the measure numbering used by
        // lessonData's per-measure maps.
        int startMeasure = pr.sm + noteOffset;
        int endMeasure = pr.em + noteOffset;
        lessonData.rightNotes.size();
        double rowScaleSum = 0;
        // Ends up as the largest maxScore among the first SignalGroup of each hand in each measure
        // of the phrase. Groups with a null label are ignored, and it stays 0 if none qualify.
        double compactMul = 0;
        List<SignalGroup> noteSegments;
        for (int i = startMeasure; i <= endMeasure; i++) {
            noteSegments = lessonData.rightNotesByMeasure.get(i);
            if (noteSegments != null && noteSegments.size() > 0) {
                SignalGroup s = noteSegments.get(0);
                if (s.label != null) {
                    double mul = s.maxScore();
                    if (mul > compactMul) {
                        compactMul = mul;
                    }
                }
            }
            noteSegments = lessonData.leftNotesByMeasure.get(i);
            if (noteSegments != null && noteSegments.size() > 0) {
                SignalGroup s = noteSegments.get(0);
                if (s.label != null) {
                    double mul = s.maxScore();
                    if (mul > compactMul) {
                        compactMul = mul;
                    }
                }
            }
        }
        // The width is chosen by exact equality: 0.25 gives 46, 0.333333 gives 70 and 0.5 gives
        // 77. Any other value, such as 1.0, gets 115.
        double compactWidth = segmentDivisor == 0.25D ? 46.0
                : segmentDivisor == 0.333333D ? 70.0
                : segmentDivisor == 0.5D ? 77.0 : 115.0;
        // Converts the largest score into a height. For example, maxScore 2 with pivotRatio 0
        // gives 2*9+38 = 56, which is then multiplied by baseUnit to get rowHeight.
        compactMul = (compactMul * 9.0 + 38.0) * factor;
        double noteScale = layoutMetrics.baseUnit;
        double rowHeight = compactMul * noteScale;
        int measuresInPhrase = (pr.em - pr.sm) + 1;
        // In 4/4 with segmentDivisor 0.25, factor 1 and baseUnit 1 this gives 46*4*(1/0.25) = 736
        // px per full measure.
        int rowWidth = (int) (compactWidth * factor * noteScale * lessonData.beatNumerator
                * (beatScale / segmentDivisor));
        // Only the smallest divisor adds 1.5 row heights. The result is then capped at 40% of the
        // scroll view's width, so the cap depends on the scroll view already having been measured.
        if (segmentDivisor <= 0.25D) {
            rowWidth += (int) (1.5 * rowHeight);
        }
        int maxRowWidth = (int) (scoreScroll.getWidth() / 2.5);
        if (rowWidth > maxRowWidth) {
            rowWidth = maxRowWidth;
        }
        int rowHeightPx = scoreHeight;
        // By this point the old views are already removed, so a missing activity leaves the score
        // empty and returns false.
        Activity activity = getParentRef();
        if (activity == null) {
            return false;
        }
        // lessonConfig.seachK maps the shifted first measure to a measure whose start tick must
        // have an entry in systemPages. That entry and its repeat count give the width of the
        // leading canvas.
        int countInMeasure = lessonConfig.seachK(pr.sm + noteOffset);
        int countInTick = lessonData.getStartTick(countInMeasure);
        SystemPageMapJson rs = lessonData.systemPages.get(countInTick);
        int countOut = lessonData.countRepeats(countInTick, rs.p);
        double countingMeasureWidth = staffLayout.calculateSecondary(
                rs.p, countOut, null);
        // The first call sizes the canvas from the row height and widthMultiplier. The second uses
        // the scale left by the first, so their order matters.
        staffLayout.initViewTransform((int)
                (rowHeightPx / widthMultiplier * countingMeasureWidth),
                rowHeightPx, 0, false);
        staffLayout.initViewTransform(
                (int) (countingMeasureWidth * staffLayout.getScale()),
                rowHeightPx, 0, false);
        // The leading canvas takes its width from what its renderer reports as drawn, not from
        // rowWidth.
        scoreView3 = new ScoreCanvas(activity);
        SceneRenderer renderer3 = staffLayout.createRenderer(scoreData);
        scoreView3.setSvgScoreDrawer(renderer3);
        int contentWidth = (int) scoreView3.getDrawnWidth();
        scoreContent.addView(scoreView3,
                new LinearLayout.LayoutParams(contentWidth, rowHeightPx));
        // These fixed values, plus any lessonConfig.me entries, are passed to calculateStep for every
        // measure.
        Set<Integer> guideThreshold = new HashSet<Integer>();
        guideThreshold.add(0x4D);
        guideThreshold.add(0x4);
        if (lessonConfig != null && lessonConfig.me != null) {
            guideThreshold.addAll(lessonConfig.me);
        }
        // k is the row index. countByKey maps measure i to k, and showCurrentNote, onSession,
        // restartPractice and loadLessonNotes use it to find the ScoreLineView to redraw.
        int k = 0;
        for (int i = startMeasure; i <= endMeasure; i++) {
            // Row width scales with the measure's length relative to a full measure. For example,
            // rowWidth 736 with measureLength 2 and perMeasure 4 gives 368 px.
            int time = (int) (rowWidth
                    * lessonData.measureLength(i) / perMeasure);
            ScoreLineView row = new ScoreLineView(activity, k, i);
            // The row's renderer is created only after this measure's calculateStep and
            // initViewTransform calls.
            staffLayout.calculateStep(i, guideThreshold);
            scoreData.keys.add(Integer.valueOf(time));
            scoreData.countByKey.put(i, k);
            // The values returned by initViewTransform are summed over all rows and averaged into
            // RenderConfig.baseScale at the end.
            rowScaleSum += staffLayout.initViewTransform(time, rowHeightPx, 0, false);
            SceneRenderer rowRenderer = staffLayout.createRenderer(scoreData);
            row.setSvgScoreDrawer(rowRenderer);
            scoreContent.addView(row,
                    new LinearLayout.LayoutParams(time, rowHeightPx));
            scoreViews.add(row);
            PieceData piece = lessonData;
            Date lastDate = ChartBuilder.lastDate;
            // Each hand's groups for this measure are aligned against the row's renderer using
            // rowHeight.
            ChartBuilder.alignToSegment(piece.rightNotesByMeasure.get(i), rowHeight, rowRenderer);
            ChartBuilder.alignToSegment(piece.leftNotesByMeasure.get(i), rowHeight, rowRenderer);
            k++;
        }
        // This needs at least one measure in the range, because an empty range leaves scoreViews
        // empty and get(-1) throws. Only the final row is marked as last and given the handler.
        ScoreLineView lastRow = scoreViews.get(scoreViews.size() - 1);
        lastRow.setHandler(handler);
        lastRow.setLastView(true);
        setScoreSrollable(true);
        // baseScale is static and shared. With pivotRatio 0 it is simply the average row scale;
        // for example, scales 1.0 and 1.2 over 2 measures give 1.1.
        RenderConfig.baseScale = rowScaleSum / measuresInPhrase
                * (RenderConfig.pivotRatio * RenderConfig.maxScale + 1.0);
        return true;
    }

    /**
     * Stops the next-phrase countdown and nulls the field, so calling it again does nothing.
     */
    static void cancelCountdown(PhrasePracticeView view) {
        Timer timer = view.countdownTimer;
        if (timer != null) {
            timer.cancel();
            view.countdownTimer = null;
        }
    }

    /**
     * Does nothing on the last phrase. Otherwise it moves startIndex on by one and rebuilds
     * everything for the new phrase.
     */
    static void nextPhrase(PhrasePracticeView view) {
        if (view.startIndex != view.phraseCount - 1) {
            view.tracker.reset();
            view.startIndex++;
            // The progress shows the new startIndex as the number of phrases done, for example 1/5
            // after leaving the first phrase.
            view.updateProgressText();
            if (view.startIndex < view.phraseCount) {
                // setupPhrase runs before loadLessonNotes because loadLessonNotes reads
                // scoreData.countByKey and scoreViews to hide notes outside the phrase's beats.
                view.setupPhrase();
                view.loadLessonNotes(view.lessonData);
                // With hand selection on, activeNotes is filtered again for the new phrase's
                // groups.
                if (view.leftLocked) {
                    view.refreshHandMode();
                }
                view.showCurrentNote(view.noteIndex);
                view.startNewResult();
                view.setScoreSrollable(true);
                // If listening cannot start, the error popup is shown, but the new phrase stays
                // laid out.
                if (!XSRMService.startListening()) {
                    view.showDownloadFailedPopup("意外错误");
                }
            }
        }
    }

    /**
     * Static entry point that forwards to restartPractice.
     */
    static void callRestartPractice(PhrasePracticeView view, boolean fromStart) {
        view.restartPractice(fromStart);
    }

    /**
     * All the listener callbacks from here through onLoadComplete have empty bodies; recognition
     * input for this screen comes through onSession.
     */
    @Override
    public void onLog(String message) {
    }

    @Override
    public void onNoteChanged(NoteCache note, boolean flag) {
    }

    @Override
    public void onSampleLevel(Sample2 i, double f) {
    }

    @Override
    public void onPhraseTime(int c, long elapsed) {
    }

    @Override
    public void onAudioData(short[] buffer, double peak) {
    }

    @Override
    public void onDetection(boolean flag, double score, long elapsed) {
    }

    @Override
    public void onTimeout(long l) {
    }

    @Override
    public void onRemaining(long l) {
    }

    @Override
    public void onIndexTime(int i, long l) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onCode(int sec) {
    }

    @Override
    public void onTick(long timeLeft) {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onDuration(long totalElapsed) {
    }

    @Override
    public void onPosition(long l) {
    }

    @Override
    public void onOutput(short[] buf, double level) {
    }

    @Override
    public void onLoadComplete(boolean isActive) {
    }

    /**
     * Start button handler. It stops any demo playback, asks the delegate's permission on the
     * first start, and then restarts the current phrase, keeping any listening already running.
     */
    @Override
    protected void onPopupDismiss(View v) {
        super.onPopupDismiss(v);
        // A running demo is toggled off first, so its sound does not overlap the practice.
        if (player.isPlaying()) {
            toggleDemoPlayback();
        }
        flashViewPressed(v);
        // Only a start from the idle state consults resultDelegate. If onPracticeAction(0) returns
        // false, nothing changes and listening does not start.
        if (!XSRMService.isListening()) {
            if (resultDelegate != null
                    && !resultDelegate.onPracticeAction(0)) {
                return;
            }
            // After the first start, the button and label switch to the retry look; onResume later
            // checks for that label text.
            registerViewStates(startButton, R.mipmap.lianxi_btn_again_nor, R.mipmap.lianxi_btn_again_sel,0);
            startLabel.setText("重练");
        }
        // restartPractice(false) clears only the groups reached so far.
        restartPractice(false);
    }

    /**
     * Both branches restart at group 0. With w true every active group loses its colour; otherwise
     * only groups 0..noteIndex are cleared and only the rows they touched are redrawn.
     */
    void restartPractice(boolean w) {
        updateProgressText();
        // With no active groups only the progress text is refreshed, and listening is not
        // restarted.
        if (activeNotes.size() == 0) {
            return;
        }
        // The history is cleared so notes played before the restart cannot complete the first
        // group again.
        matchHistory.clear();
        lastMatchTime = 0;
        if (w) {
            int len = activeNotes.size();
            for (int i = 0; i < len; i++) {
                LinkState idx = activeNotes.get(i);
                idx.matchesWithFlags(false, 0, 3);
            }
            noteIndex = 0;
            tracker.reset();
            showCurrentNote(noteIndex);
        } else {
            // maxIdx starts as the row of the last active group's measure. If a group is still
            // pending, its highlight is removed and maxIdx and curIdx move to that group.
            int len = activeNotes.size();
            int curIdx = len - 1;
            int idx = activeNotes.get(curIdx).index;
            int maxIdx = scoreData.countByKey.get(idx);
            if (noteIndex < activeNotes.size()) {
                LinkState six = activeNotes.get(noteIndex);
                six.matches(false, handMode);
                maxIdx = scoreData.countByKey.get(six.index);
                curIdx = noteIndex;
            }
            // lineSet collects every measure touched by groups 0..curIdx. maxIdx ends as the
            // highest of their rows, so for example groups spanning rows 0 and 1 cause rows 0..1
            // to be redrawn.
            Set<Integer> lineSet = new HashSet<Integer>();
            for (int j = 0; j <= curIdx; j++) {
                LinkState six = activeNotes.get(j);
                six.matchesWithFlags(false, 0, 3);
                six.collect(lineSet);
            }
            for (int six : lineSet) {
                int line = scoreData.countByKey.get(six);
                if (line > maxIdx) {
                    maxIdx = line;
                }
            }
            noteIndex = 0;
            tracker.reset();
            showCurrentNote(noteIndex);
            // Rows are redrawn from 0, since earlier rows can hold cleared colours too.
            for (int j = 0; j <= maxIdx; j++) {
                ScoreLineView line = scoreViews.get(j);
                line.invalidate();
            }
        }
        // Scrolling back to the start happens in both branches, before a new result record is
        // opened and listening starts again.
        scoreScroll.smoothScrollTo(0, 0);
        startNewResult();
        setScoreSrollable(true);
        if (!XSRMService.startListening()) {
            showDownloadFailedPopup("意外错误");
        }
    }

    /**
     * noteIndex must be below activeNotes.size(). It moves the highlight from currentPhrase to
     * that group, redraws both rows, scrolls if needed and restarts the 3-second highlight timer.
     */
    private void showCurrentNote(int noteIndex) {
        if (activeNotes.size() == 0) {
            return;
        }
        LinkState six = activeNotes.get(noteIndex);
        // matches(false, ...) removes the old highlight and returns its measure, or -1 when there
        // is nothing to redraw.
        if (currentPhrase != null) {
            int idx = currentPhrase.matches(false, handMode);
            if (idx != -1) {
                int line = scoreData.countByKey.get(idx);
                ScoreLineView view = scoreViews.get(line);
                view.invalidate();
            }
        }
        // matches(true, ...) highlights the group and returns the measure whose row must be
        // redrawn.
        int measure = six.matches(true, handMode);
        if (measure != -1) {
            int line = scoreData.countByKey.get(measure);
            ScoreLineView view = scoreViews.get(line);
            view.invalidate();
            double scrollX = scoreScroll.getWidth();
            // x is how far the row's right side plus half a row width lies past the visible area.
            // For example, scroll width 1000, scrollX 0, row left 900 and width 400 give
            // 900+600-1000 = 500, so the view scrolls to 500.
            double x = view.getLeft() - scoreScroll.getScrollX()
                    + Math.min(1.5 * view.getWidth(), scrollX) - scrollX;
            if (x > 0) {
                scoreScroll.smoothScrollTo(
                        (int) (scoreScroll.getScrollX() + x), 0);
            }
        }
        // The group is recorded before the timer starts, so the next call un-highlights this one.
        currentPhrase = six;
        if (highlightTimer != null) {
            highlightTimer.cancel();
        }
        // A new Timer is created each time because a cancelled Timer cannot schedule again.
        highlightTimer = new Timer();
        highlightTimer.schedule(new DelayedHighlightTask(this, six), 3000);
    }

    @Override
    protected void refreshHandMode() {
        // If handMode equals allowedHands, activeNotes shares the phraseNotes list itself.
        // Otherwise it becomes a new list of the groups with hasSide(handMode).
        refreshHandModeIcons();
        if (handMode == allowedHands) {
            activeNotes = phraseNotes;
        } else {
            activeNotes = new ArrayList<LinkState>();
            for (int i = 0, len = phraseNotes.size(); i < len; i++) {
                LinkState s = phraseNotes.get(i);
                if (s.hasSide(handMode))
                    activeNotes.add(s);
            }
        }
        // While listening, a full restart (w true) is needed, because noteIndex referred to a
        // position in the previous list.
        if (XSRMService.isListening()) {
            restartPractice(true);
        }
        onSettingChanged();
    }

    /**
     * Redraws every row so a changed setting shows on all measures.
     */
    @Override
    protected void onSettingChanged() {
        for (int i = 0, len = scoreViews.size(); i < len; i++) {
            ScoreLineView line = scoreViews.get(i);
            line.invalidate();
        }
    }

    @Override
    protected void onHelpClick(View v) {
        String[] ss = new String[]{"点击“开始”按钮，谱面将出现一个虚线提示框，系统开始聆听您的弹奏",
                "根据虚线提示框内的音符，请您在钢琴上弹奏这些音符",
                "如果弹奏的琴声与虚线提示框内的音符完全一致，谱面上的音符将显示为绿色，虚线提示框将移动到下一个弹奏位置",
                "如果弹奏的琴声与虚线提示框内的音符有任何一个音高不一致，谱面不会有任何变化，系统将会等待您继续尝试",
                "另外，环境中的噪音、说话声、其他音乐、歌声等也会对您的弹奏结果造成影响，请尽量在安静的环境里进行本练习"};
        showHelpDialog(ss);
    }

    @Override
    public void onLayoutReady(RelativeLayout rl) {
        super.onLayoutReady(rl);
        XSRMService.setMode(getPlayMode().ordinal(), getRecogMode().ordinal());
        XSRMService.setFollowMode(false);
        XSRMService.setHintEnabled(false);
        XSRMService.setDisplayOptions(false, false, false);
        XSRMService.setKeepScreenOn(false);
        XSRMService.applyChartLayoutEngine(null);
        XSRMService.setMuteOutput(true, true);
        XSRMService.setAutoPlayEnabled(false);
        XSRMService.setMuteOutput(false, false);
        // Without an activity, only the service settings are applied; no views are built and
        // fields such as startButton stay null.
        Activity context = getParentRef();
        if (context == null) {
            return;
        }
        // The note table is built before loadLessonNotes hands noteTracker to ChartBuilder.
        noteTracker.buildTable();
        handler = new WeakCallbackHandler(this);
        container = new RelativeLayout(context);
        container.setBackground(
                ContextCompat.getDrawable(context, R.drawable.xs_phrase_practice_background));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addView(container, rlp);
        int compare = (int) (layoutMetrics.screenWidth);
        double height = layoutMetrics.screenHeight;
        double scaleX = layoutMetrics.widthScale;
        double scaleY = layoutMetrics.heightScale;
        int button_width = (int) layoutMetrics.buttonSize;
        int button_top = (int) layoutMetrics.buttonTop;
        int pad = (int) layoutMetrics.scoreLeft;
        int label_height = (int) layoutMetrics.labelHeight;
        int label_top_margin = (int) layoutMetrics.labelGap;
        int count_label_size = (int) layoutMetrics.textSizeSmall;
        int btn2_left = (int) layoutMetrics.buttonLeft;
        int btn_spacing = (int) layoutMetrics.buttonSpacing;
        backButton = new ImageView(context);
        registerViewStates(backButton, R.mipmap.lianxi_btn_back_nor, R.mipmap.lianxi_btn_back_sel,0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhrasePracticeView.this.onBackButton(v);
            }
        });
        // The spacing cancels out, so the back button sits at btn2_left. Each further button adds
        // btn_spacing, so the optional black-key, fingering and hand-mode buttons pack left to
        // right with no gaps when their flags are off.
        int lastLeft = btn2_left - btn_spacing + btn_spacing;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(button_width, button_width);
        lp.leftMargin = lastLeft;
        lp.topMargin = button_top;
        container.addView(backButton, lp);
        TextView tv1 = new TextView(context);
        tv1.setText("返回");
        tv1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) count_label_size);
        tv1.setTextColor(Color.WHITE);
        tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(button_width, label_height);
        lp1.leftMargin = lp.leftMargin;
        lp1.topMargin = lp.topMargin + button_width + label_top_margin;
        container.addView(tv1, lp1);
        lastLeft += btn_spacing;
        startButton = new ImageView(context);
        startButton.setImageResource(R.mipmap.lianxi_btn_start_sel);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhrasePracticeView.this.onPopupDismiss(v);
            }
        });
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(button_width, button_width);
        lp2.leftMargin = lastLeft;
        lp2.topMargin = button_top;
        container.addView(startButton, lp2);
        startLabel = new TextView(context);
        startLabel.setText("开始");
        startLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) count_label_size);
        startLabel.setTextColor(Color.WHITE);
        startLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(button_width, label_height);
        lp3.leftMargin = lp2.leftMargin;
        lp3.topMargin = lp2.topMargin + button_width + label_top_margin;
        container.addView(startLabel, lp3);
        if (useMetronome) {
            modeToggleIcon = new ImageView(context);
            registerViewStates(modeToggleIcon,R.mipmap.lianxi_btn_black_nor,R.mipmap.lianxi_btn_black_sel,0);
            modeToggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhrasePracticeView.this.toggleMetronome();
                }
            });
            lastLeft += btn_spacing;
            RelativeLayout.LayoutParams lpBlack = new RelativeLayout.LayoutParams(button_width, button_width);
            lpBlack.leftMargin = lastLeft;
            lpBlack.topMargin = button_top;
            container.addView(modeToggleIcon, lpBlack);
            TextView tvBlack = new TextView(context);
            tvBlack.setText("黑键");
            tvBlack.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) count_label_size);
            tvBlack.setTextColor(Color.WHITE);
            tvBlack.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            RelativeLayout.LayoutParams lpBlackLabel = new RelativeLayout.LayoutParams(button_width, label_height);
            lpBlackLabel.leftMargin = lpBlack.leftMargin;
            lpBlackLabel.topMargin = lpBlack.topMargin + button_width + label_top_margin;
            container.addView(tvBlack, lpBlackLabel);
        }
        if (useSpecialMode) {
            hintToggleIcon = new ImageView(context);
            registerViewStates(hintToggleIcon, R.mipmap.lianxi_btn_fingering_nor, R.mipmap.lianxi_btn_fingering_sel,0);
            hintToggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhrasePracticeView.this.toggleHint();
                }
            });
            lastLeft += btn_spacing;
            RelativeLayout.LayoutParams lpFing = new RelativeLayout.LayoutParams(button_width, button_width);
            lpFing.leftMargin = lastLeft;
            lpFing.topMargin = button_top;
            container.addView(hintToggleIcon, lpFing);
            TextView tvFing = new TextView(context);
            tvFing.setText("指法");
            tvFing.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) count_label_size);
            tvFing.setTextColor(Color.WHITE);
            tvFing.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            RelativeLayout.LayoutParams lpFingLabel = new RelativeLayout.LayoutParams(button_width, label_height);
            lpFingLabel.leftMargin = lpFing.leftMargin;
            lpFingLabel.topMargin = lpFing.topMargin + button_width + label_top_margin;
            container.addView(tvFing, lpFingLabel);
        }
        if (leftLocked) {
            modeIcon = new ImageView(context);
            modeIcon.setImageResource(R.mipmap.lianxi_btn_both_sel);
            modeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhrasePracticeView.this.onHandModeClick();
                }
            });
            lastLeft += btn_spacing;
            RelativeLayout.LayoutParams lpBoth = new RelativeLayout.LayoutParams(button_width, button_width);
            lpBoth.leftMargin = lastLeft;
            lpBoth.topMargin = button_top;
            container.addView(modeIcon, lpBoth);
            int labelY = lpBoth.topMargin + button_width + label_top_margin;
            handModeText = new TextView(context);
            handModeText.setText("合手");
            handModeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) count_label_size);
            handModeText.setTextColor(Color.WHITE);
            handModeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            RelativeLayout.LayoutParams lpBothLabel = new RelativeLayout.LayoutParams(button_width, label_height);
            lpBothLabel.leftMargin = lpBoth.leftMargin;
            lpBothLabel.topMargin = labelY;
            container.addView(handModeText, lpBothLabel);
            // The hand popup is centred under the hand-mode button (lastLeft + half a button) and
            // placed below its label.
            createHandPopup(context, lastLeft + (double) button_width / 2, labelY + label_height + label_top_margin, button_width, true);
        }
        // The progress track starts at 1055*scaleX and is centred vertically on the buttons. For
        // example, a 120 px button with a 42 px bar gives button_top + 39.
        int track_width = (int) layoutMetrics.progressWidth;
        int progress_height = (int) (42 * scaleX);
        int track_left = (int) (1055 * scaleX);
        int track_top = (int) (button_top + ((double) button_width - progress_height) / 2);
        progressTrack = new ImageView(context);
        RelativeLayout.LayoutParams lpTrack = new RelativeLayout.LayoutParams(track_width, progress_height);
        lpTrack.leftMargin = track_left;
        lpTrack.topMargin = track_top;
        progressTrack.setBackgroundResource(R.drawable.xs_progress_background);
        container.addView(progressTrack, lpTrack);
        // The fill sits inside the track, inset by 4 px scaled on each side, and starts at width 0
        // until setPieceProgress widens it.
        double fillPad = 4 * scaleX;
        double fillPadV = 4 * scaleY;
        progressMaxWidth = (int) (track_width - fillPad * 2);
        progressFill = new RoundCornerImageView(context);
        progressFill.setRadiusDp(20F);
        RelativeLayout.LayoutParams lpFill = new RelativeLayout.LayoutParams(0, (int) (progress_height - 2 * fillPadV));
        lpFill.leftMargin = (int) (track_left + fillPad);
        lpFill.topMargin = (int) (track_top + fillPadV);
        progressFill.setScaleType(ImageView.ScaleType.CENTER_CROP);
        progressFill.setBackgroundResource(R.drawable.xs_progress_foreground);
        container.addView(progressFill, lpFill);
        pieceCounter = new TextView(context);
        pieceCounter.setText("0/0");
        pieceCounter.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) count_label_size);
        pieceCounter.setTextColor(Color.WHITE);
        pieceCounter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        RelativeLayout.LayoutParams lpCounter = new RelativeLayout.LayoutParams(track_width, label_height);
        lpCounter.leftMargin = track_left;
        lpCounter.topMargin = track_top + progress_height + label_top_margin;
        container.addView(pieceCounter, lpCounter);
        // The score area is 350*scaleY tall and spans the screen minus pad. Its border is 6*scaleX
        // wider on the left and 12*scaleY taller, centred vertically, and hidden until the "zip"
        // message arrives.
        scoreHeight = (int) (350 * scaleY);
        double scoreWidth = compare - pad;
        double borderExtra = 6 * scaleX;
        anchorView = new View(context);
        anchorView.setBackground(ContextCompat.getDrawable(context, R.drawable.xs_phrase_practice_score_border));
        RelativeLayout.LayoutParams lpBorder = new RelativeLayout.LayoutParams(
                (int) (scoreWidth + borderExtra), (int) (12 * scaleY + scoreHeight));
        lpBorder.leftMargin = (int) (pad - borderExtra);
        lpBorder.addRule(RelativeLayout.CENTER_VERTICAL);
        container.addView(anchorView, lpBorder);
        anchorView.setVisibility(View.INVISIBLE);
        createScoreScroll(scoreWidth, scoreHeight, pad, scaleX);
        createDownloadProgress(track_width, progress_height, count_label_size, label_height);
        createScorePanel(compare, scaleY);
        // The version check runs last. Its replies come back through onStatusMessage.
        checkVersion();
    }

    /**
     * Handles the two download-flow messages. For "ver", a version mismatch starts a new download
     * and a match requests the lesson zip; for "zip", the config is loaded and the first phrase is
     * built.
     */
    @Override
    public void onStatusMessage(String tag, String msg, String raw_json) {
        if (tag.equals("ver")) {
            String trimmed = msg.trim();
            String pattern = String.format("\"v\" : %s", trimmed);
            // If hasVersionLine finds no line matching the "v" pattern, the cached cfg/svg/zip
            // files listed by the constructor are deleted and the download check starts over.
            if (!hasVersionLine(pattern, 3)) {
                deleteLessonFiles(lessonFileNames);
                startDownloadCheck();
            } else {
                onNetworkReady();
            }
        } else if (tag.equals("zip")) {
            cancelToast();
            phraseRanges = null;
            try {
                loadConfig();
                phraseRanges = lessonConfig.ph;
            } catch (IOException e) {
                e.printStackTrace();
                showDownloadFailedPopup("下载过程中出现问题啦");
                verChecking = false;
                return;
            }
            if (phraseRanges == null) {
                showDownloadFailedPopup("下载过程中出现问题啦");
                verChecking = false;
                return;
            }
            // phraseCount -1 means the count is not yet known and is taken from the config. Any
            // other value must equal the config's phrase count.
            if (phraseCount != -1 && phraseRanges.size() != phraseCount) {
                showDownloadFailedPopup("下载过程中出现问题啦");
                verChecking = false;
                return;
            }
            if (phraseCount == -1) {
                phraseCount = phraseRanges.size();
            }
            // A start index past the end falls back to the first phrase.
            if (startIndex >= phraseRanges.size()) {
                startIndex = 0;
            }
            // The score is shown before setupPhrase runs, since setupPhrase caps row width by the
            // scroll view's width.
            downloadLayout.setVisibility(View.GONE);
            anchorView.setVisibility(View.VISIBLE);
            scoreScroll.setVisibility(View.VISIBLE);
            updateProgressText();
            // Notes, the score listener and the result record are set up only when the layout
            // succeeded. keepAwake turns on the pause and resume handling.
            if (setupPhrase()) {
                loadLessonNotes(lessonData);
                XSRMService.setScoreListener(this);
                startNewResult();
                setScoreSrollable(true);
                keepAwake = true;
            }
            // verChecking is cleared whether or not setupPhrase succeeded.
            verChecking = false;
        }
    }

    /**
     * startIndex is shown as the number of phrases completed, for example 2/5.
     */
    private void updateProgressText() {
        setPieceProgress(startIndex);
        pieceCounter.setText(String.format("%d/%d", Integer.valueOf(startIndex), Integer.valueOf(phraseCount)));
    }

    /**
     * The fill width is proportional to i/phraseCount. For example, progressMaxWidth 500, i 2 and
     * phraseCount 5 give 200 px. The division is in double, so phraseCount 0 does not throw.
     */
    private void setPieceProgress(int i) {
        int v = (int) (progressMaxWidth * ((double) i / phraseCount));
        ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
        lp.width = v;
        progressFill.setLayoutParams(lp);
    }

    /**
     * When demo playback ends, listening restarts; a failure shows the error popup.
     */
    @Override
    protected void onPlaybackStopped() {
        if (!XSRMService.startListening()) {
            showDownloadFailedPopup("意外错误");
        }
    }

    /**
     * Recognition is stopped while playback runs, and onPlaybackStopped starts it again.
     */
    @Override
    protected void onPlaybackPrepared() {
        XSRMService.stopRecognize(false);
    }

    /**
     * Requests the lesson zip with its cfg for this book and piece, with this view as the
     * callback.
     */
    @Override
    protected void onNetworkReady() {
        DownloadTask task = new DownloadTask();
        task.resourceId = bookId;
        task.fileId = pieceId;
        task.fileType = "zip";
        task.needsCfg = true;
        // pageCount carries phraseCount as it stands, including -1 when the count is not yet
        // known.
        task.pageCount = phraseCount;
        task.setCallback(this);
        task.execute();
    }

    /**
     * Every session's notes enter matchHistory before any check, so notes keep accumulating even
     * when no group is pending.
     */
    @Override
    public void onSession(SessionData session) {
        matchHistory.addNotes(session);
        if (activeNotes.size() == 0) {
            return;
        }
        // After the last group, noteIndex equals the list size and later sessions only add to the
        // history.
        if (noteIndex >= activeNotes.size()) {
            return;
        }
        LinkState six = activeNotes.get(noteIndex);
        // collectIds is called before the primary and secondary id sets are read below.
        six.collectIds(null, 3);
        // In both-hands mode (3), matchedKeys holds the keys present in both hands' sets. The
        // primary check skips recording them, so only the secondary check records them.
        matchedKeys.clear();
        if (handMode == 3 && six.primary != null && six.primary.ids != null && six.secondary != null && six.secondary.ids != null) {
            Iterator<Integer> it = six.primary.ids.iterator();
            while (it.hasNext()) {
                int key = it.next();
                if (six.secondary.ids.contains(key)) {
                    matchedKeys.add(key);
                }
            }
        }
        // The flags start true, so a hand that is not selected, or has no ids, never blocks
        // completion.
        boolean primaryMatched = true;
        boolean rightMatched = true;
        boolean bothMatched = true;
        boolean hasLeftForTier = false;
        boolean hasRightForTier = false;
        // Bit 1 of handMode selects the primary set and bit 2 the secondary set. Each check also
        // moves lastMatchTime.
        if ((handMode & 1) != 0 && six.primary != null && six.primary.ids != null) {
            hasLeftForTier = true;
            primaryMatched = matchNotes(six.primary.ids, matchHistory, matchedKeys, noteIndex);
        }
        if ((handMode & 2) != 0 && six.secondary != null && six.secondary.ids != null) {
            hasRightForTier = true;
            rightMatched = matchNotes(six.secondary.ids, matchHistory, null, noteIndex);
        }
        // When both hands are checked, the primary keys are tested again after the secondary check
        // has moved lastMatchTime. Both hands must therefore land within timeWindow of each other.
        if (hasLeftForTier && hasRightForTier && six.primary != null && six.primary.ids != null) {
            bothMatched = matchNotes(six.primary.ids, matchHistory, matchedKeys, noteIndex);
        }
        boolean complete = primaryMatched && rightMatched && bothMatched;
        if (complete) {
            expectedKeys.clear();
            if ((handMode & 1) != 0 && six.primary != null && six.primary.ids != null) {
                expectedKeys.addAll(six.primary.ids);
            }
            if ((handMode & 2) != 0 && six.secondary != null && six.secondary.ids != null) {
                expectedKeys.addAll(six.secondary.ids);
            }
            // The energy test runs only when the service reports no pending results.
            if (!XSRMService.hasPendingResults()) {
                // The energy of the played keys and their overtones must reach a per-register threshold.
                Set<Integer> expKeys = expectedKeys;
                NoteBank history = matchHistory;
                Set<Integer> relatedKeys = null;
                double potential = 0;
                double actual = 0;
                // Each expected key needs at least requiredCount(key) events, and adds a
                // band-dependent amount to potential. For example, keys 40 and 44 fall in the
                // below-51 band and give 2*2000*energyUnit.
                for (int key : expKeys) {
                    List<NoteEvent> notes = history.getNotes(key);
                    if (notes == null || notes.size() == 0 || notes.size() < requiredCount(key)) {
                        complete = false;
                        break;
                    }
                    if (key < 27) {
                        potential += Tuning.energyUnit * 5000;
                    } else if (key < 39) {
                        potential += Tuning.energyUnit * 4000;
                    } else if (key < 51) {
                        potential += Tuning.energyUnit * 2000;
                    } else if (key < 63) {
                        potential += Tuning.energyUnit * 1000;
                    } else if (key < 76) {
                        potential += Tuning.energyUnit * 700;
                    } else {
                        potential += Tuning.energyUnit * 300;
                    }
                    // Each key brings itself plus key+12 and key+19 into relatedKeys, so events on
                    // those keys count toward actual too.
                    if (relatedKeys == null) {
                        relatedKeys = new HashSet<Integer>();
                    }
                    relatedKeys.add(key);
                    relatedKeys.add(key + 12);
                    relatedKeys.add(key + 19);
                }
                // This part is reached only if every expected key passed the count check.
                if (complete) {
                if (relatedKeys != null) {
                    // For each related key, only the first event at or after lastMatchTime counts,
                    // and it adds its pitch value to actual.
                    for (int key : relatedKeys) {
                        long timeCutoff = lastMatchTime;
                        NoteEvent onset = null;
                        List<NoteEvent> notes = history.getNotes(key);
                        if (notes != null) {
                            for (int i = 0, len = notes.size(); i < len; i++) {
                                NoteEvent e = notes.get(i);
                                if (e.time >= timeCutoff) {
                                    onset = e;
                                    break;
                                }
                            }
                        }
                        if (onset != null) {
                            actual += onset.pitch;
                        }
                    }
                }
                // The group passes only if the summed values reach potential.
                if (actual < potential) {
                    complete = false;
                }
                }
            }
        }
        // Cancelling the timer keeps the delayed highlight of the matched group from firing.
        if (complete) {
            if (highlightTimer != null) {
                highlightTimer.cancel();
                highlightTimer = null;
            }
            Set<Integer> markedLines = new HashSet<Integer>();
            // The group is coloured green. The returned measure and every measure collect adds are
            // gathered, so each row the group spans is redrawn.
            int line = six.matchesWithFlags(true, Color.rgb(34, 177, 76), handMode);
            markedLines.add(line);
            six.collect(markedLines);
            // matches(false, ...) removes the group's highlight once the colour is applied.
            six.matches(false, handMode);
            for (int key : markedLines) {
                line = scoreData.countByKey.get(key);
                ScoreLineView view = scoreViews.get(line);
                view.invalidate();
            }
            // noteIndex advances once per matched group. When it reaches the list size, the phrase
            // is finished.
            noteIndex++;
            tracker.reset();
            if (noteIndex < activeNotes.size()) {
                showCurrentNote(noteIndex);
            } else {
                XSRMService.stopRecognize(false);
                // allDone is true only on the last phrase, for example startIndex 4 with
                // phraseCount 5.
                boolean allDone = startIndex >= phraseCount - 1;
                // The result always records 100 for pitch, beat and total. deliverResult runs
                // later through post, not inside this callback.
                if (resultDelegate != null) {
                    currentResult.end_time = System.currentTimeMillis();
                    currentResult.all_finished = allDone;
                    currentResult.pitch_accuracy = 100;
                    currentResult.beat_accuracy = 100;
                    currentResult.total_score = 100;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            deliverResult();
                        }
                    });
                }
                // The finished phrase now counts as done, so startIndex 1 of 5 shows 2/5.
                setPieceProgress(startIndex + 1);
                pieceCounter.setText(String.format("%d/%d", Integer.valueOf(startIndex + 1), Integer.valueOf(phraseCount)));
                // A phrase that is not the last gets a dialog with retry and next buttons plus a
                // countdown.
                if (!allDone) {
                    final Activity activity = getParentRef();
                    if (activity != null) {
                        setScoreSrollable(true);
                        AlertDialog dialog = new AlertDialog.Builder(activity).create();
                        // Whether a touch outside closes the dialog follows Config.verbose.
                        dialog.setCanceledOnTouchOutside(Config.verbose);
                        dialog.show();
                        Window window = dialog.getWindow();
                        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        window.setContentView(R.layout.xs_dialog_next_phrase);
                        Button button1 = (Button) window.findViewById(R.id.xs_btnTryAgain);
                        Button button2 = (Button) window.findViewById(R.id.xs_btnNextPhrase);
                        scaleDialogButtons(window, new Button[] { button1, button2 });
                        button1.setOnClickListener(new ConfirmClickListener(this, dialog));
                        button2.setOnClickListener(new DialogDismissListener2(this, dialog));
                        // The countdown task runs every 1000 ms after a 1000 ms delay, starting
                        // from 3 seconds.
                        countdownSeconds = 3;
                        countdownTimer = new Timer();
                        countdownTimer.schedule(new NextPracticeCountdownTask(this, dialog, button2), 1000, 1000);
                    }
                } else {
                    // On the last phrase, a one-phrase lesson gets retry and exit buttons, and
                    // longer lessons also get from-start. When nextAction is set, the "next"
                    // layout variant adds a next-action button.
                    Activity activity = getParentRef();
                    if (activity != null) {
                        setScoreSrollable(true);
                        if (phraseCount == 1) {
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setCanceledOnTouchOutside(Config.verbose);
                            dialog.show();
                            Window window = dialog.getWindow();
                            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            if (nextAction == null) {
                                window.setContentView(R.layout.xs_dialog_finish_one_phrase);
                            } else {
                                window.setContentView(R.layout.xs_dialog_finish_one_phrase_next);
                            }
                            Button button1 = (Button) window.findViewById(R.id.xs_btnTryAgain);
                            Button button3 = (Button) window.findViewById(R.id.xs_btnExit);
                            scaleDialogButtons(window, new Button[] { button1, button3 });
                            button1.setOnClickListener(new DismissClickListener3(this, dialog));
                            button3.setOnClickListener(new ExitClickListener(this, dialog));
                            if (nextAction != null) {
                                Button button4 = (Button) window.findViewById(R.id.xs_btnNextAction);
                                button4.setOnClickListener(new PracticeActionClickListener2(this, dialog));
                            }
                        } else {
                            // Same dialog setup as above, with a third button, xs_btnFromStart.
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setCanceledOnTouchOutside(Config.verbose);
                            dialog.show();
                            Window window = dialog.getWindow();
                            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            if (nextAction == null) {
                                window.setContentView(R.layout.xs_dialog_finish_phrases);
                            } else {
                                window.setContentView(R.layout.xs_dialog_finish_phrases_next);
                            }
                            Button button1 = (Button) window.findViewById(R.id.xs_btnTryAgain);
                            Button button2 = (Button) window.findViewById(R.id.xs_btnFromStart);
                            Button button3 = (Button) window.findViewById(R.id.xs_btnExit);
                            button1.setOnClickListener(new ContinueClickListener(this, dialog));
                            button2.setOnClickListener(new StartOverListener(this, dialog));
                            button3.setOnClickListener(new ExitListener(this, dialog));
                            // The next-action button is included in the button scaling only when
                            // it exists.
                            if (nextAction != null) {
                                Button button5 = (Button) window.findViewById(R.id.xs_btnNextAction);
                                scaleDialogButtons(window, new Button[] { button1, button2, button3, button5 });
                                button5.setOnClickListener(new FinishNextActionListener(this, dialog));
                            } else {
                                scaleDialogButtons(window, new Button[] { button1, button2, button3 });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when every key has an event that can count for group heldEntryKey. It records
     * those events with setEntry and sets lastMatchTime to the earliest recorded event time. For
     * example, times 1000 and 1010 leave 1000.
     */
    private boolean matchNotes(Set<Integer> keys, NoteBank history, Set<Integer> knownKeys, int heldEntryKey) {
        // Stays 0 if keys is empty or every key is in knownKeys, and lastMatchTime then becomes 0.
        long earliest = 0;
        for (int key : keys) {
            List<NoteEvent> notes = history.getNotes(key);
            // A key with no events fails the whole group at once. Entries already recorded for
            // earlier keys are not undone.
            if (notes == null || notes.size() == 0) {
                return false;
            }
            // The minimum event count is waived while the service still has pending results.
            if (!XSRMService.hasPendingResults() && notes.size() < requiredCount(key)) {
                return false;
            }
            // Only notes.get(0) is tested for each key.
            NoteEvent latest = notes.get(0);
            // If hasValue(key, heldEntryKey) holds, an event whose time is already known is
            // accepted unless it is older than timeWindow. Otherwise such an event is rejected, so
            // an event recorded for another group cannot be used again.
            if (history.hasValue(key, heldEntryKey)) {
                if (history.hasTime(key, latest.time) && lastMatchTime - latest.time > timeWindow) {
                    return false;
                }
            } else if (history.hasTime(key, latest.time)) {
                return false;
            }
            // Events older than timeWindow relative to the previous match fail. On the first group
            // lastMatchTime is 0, so this never fails.
            if (lastMatchTime - latest.time > timeWindow) {
                return false;
            }
            // Keys in knownKeys are checked but not recorded and do not affect earliest.
            if (knownKeys != null && knownKeys.contains(key)) continue;
            // The event is recorded for this group index, which later calls read back through
            // hasValue and hasTime.
            history.setEntry(key, latest.time, heldEntryKey);
            if (earliest == 0 || latest.time < earliest) {
                earliest = latest.time;
            }
        }
        lastMatchTime = earliest;
        return true;
    }

    /**
     * Parsed once per view (see lessonLoaded). setupPhrase reuses its staves for every phrase.
     */
    ScoreSvgParser svgLoader = new ScoreSvgParser();
    /**
     * Replaced for each phrase in setupPhrase. countByKey maps a shifted measure number to a row
     * index in scoreViews.
     */
    IndexTable scoreData = new IndexTable();
    List<ScoreLineView> scoreViews = new ArrayList<ScoreLineView>();
    /**
     * The group currently highlighted, or null right after setupPhrase.
     */
    LinkState currentPhrase = null;
    /**
     * Set once the score file has parsed, and never reset, so the score is parsed only once.
     */
    boolean lessonLoaded = false;
    PieceData lessonData = null;
    NoteTable noteTracker = new NoteTable();
    /**
     * All active groups of the whole piece, built on the first loadLessonNotes call only.
     */
    List<LinkState> allPhrases = new ArrayList<LinkState>();
    /**
     * Groups of the current phrase, in the order they appear in allPhrases.
     */
    List<LinkState> phraseNotes = new ArrayList<LinkState>();
    /**
     * Either the same list as phraseNotes or a hand-filtered copy made by refreshHandMode.
     * noteIndex indexes this list.
     */
    List<LinkState> activeNotes = phraseNotes;
    int noteIndex = 0;
    /**
     * Events from recognition sessions since the last phrase start or restart; matchNotes records
     * its entries in it.
     */
    NoteBank matchHistory = new NoteBank();
    /**
     * The earliest event time of the last successful matchNotes call; 0 means no group has matched
     * since the phrase started.
     */
    long lastMatchTime = 0;
    /**
     * Both sets are cleared and refilled on each onSession call.
     */
    Set<Integer> matchedKeys = new HashSet<Integer>();
    Set<Integer> expectedKeys = new HashSet<Integer>();
    /**
     * Twice the onset frame's length in ms at 48 kHz, plus 1, truncated. For example, a
     * 1024-sample frame gives 42.67 + 1, which truncates to 43.
     */
    int timeWindow = (int) (OnsetDetector.getFrameSize() * 2000.0 / 48000.0 + 1.0);
    List<PhraseRange> phraseRanges = null;
    /**
     * Added to every phrase range measure before looking up per-measure data, rows or group
     * indices.
     */
    int noteOffset = 2;

    /**
     * The three file names registered here are the ones deleteLessonFiles removes on a version
     * mismatch.
     */
    public PhrasePracticeView(Activity parent) {
        super(parent);
        lessonFileNames.add("cfg");
        lessonFileNames.add("svg");
        lessonFileNames.add("zip");
    }

    /**
     * Must be called before onLayoutReady starts the download flow. A phraseCount of -1 lets the
     * config decide.
     */
    public void setLessonInfo(int bookId, int pieceId, int phraseCount) {
        this.bookId = bookId;
        this.pieceId = pieceId;
        this.phraseCount = phraseCount;
        this.pieceIdText = String.valueOf(pieceId);
    }

    /**
     * Selects the groups of phraseRanges[startIndex] and trims them to the phrase's start and end
     * beats. It needs setupPhrase to have built scoreData and scoreViews for the same phrase.
     */
    private void loadLessonNotes(PieceData lessonData) {
        // Bit 1 of lessonData.handMode pulls in rightNotes and trackNotes2ByMeasure, and bit 2
        // pulls in the left-side lists. All four builds share keyList, and only groups with
        // isActive() are kept.
        if (allPhrases.size() == 0) {
            HashMap<String, Integer> keyList = new HashMap<String, Integer>();
            int mode = lessonData.handMode;
            List<LinkState> items = new ArrayList<LinkState>();
            boolean useRight = (mode & 1) != 0;
            if (useRight) {
                ChartBuilder.buildNodesWithMap(lessonData, lessonData.rightNotes, items, false, noteTracker, -1, false, keyList);
            }
            boolean useLeft = (mode & 2) != 0;
            if (useLeft) {
                ChartBuilder.buildNodesWithMap(lessonData, lessonData.leftNotes, items, true, noteTracker, -1, false, keyList);
            }
            if (useRight) {
                ChartBuilder.buildNodes(lessonData, lessonData.trackNotes2ByMeasure, items, false, noteTracker, keyList);
            }
            if (useLeft) {
                ChartBuilder.buildNodes(lessonData, lessonData.trackNotes1ByMeasure, items, true, noteTracker, keyList);
            }
            for (int i = 0, len = items.size(); i < len; i++) {
                LinkState state = items.get(i);
                if (state.isActive()) {
                    allPhrases.add(state);
                }
            }
        }
        // Clearing and re-filling keeps activeNotes valid when it shares this list.
        phraseNotes.clear();
        noteIndex = 0;
        tracker.reset();
        PhraseRange phrase = phraseRanges.get(startIndex);
        int startMeasure = phrase.sm + noteOffset;
        int endMeasure = phrase.em + noteOffset;
        // allowedHands becomes the union of the sides found in the phrase: 1, 2 or 3. Each
        // selected group also has its colour cleared.
        allowedHands = 0;
        for (int i = 0, len = allPhrases.size(); i < len; i++) {
            LinkState state = allPhrases.get(i);
            int measure = state.index;
            if (measure >= startMeasure && measure <= endMeasure) {
                state.matchesWithFlags(false, 0, 3);
                state.collect(null);
                if (state.hasSide(1)) {
                    allowedHands |= 1;
                }
                if (state.hasSide(2)) {
                    allowedHands |= 2;
                }
                phraseNotes.add(state);
            }
        }
        LinkState firstNote = null;
        LinkState lastNote = null;
        int phraseStartWeight = 0;
        // This needs at least one group in the measure range; an empty phraseNotes makes get(-1)
        // throw. Without an end-beat trim, the last group's weight keeps every group at that end.
        int phraseEndWeight = (int) phraseNotes.get(phraseNotes.size() - 1).weight;
        PhraseRange selected = phraseRanges.get(startIndex);
        startMeasure = selected.sm + noteOffset;
        int startBeat = selected.sb - 1;
        endMeasure = selected.em + noteOffset;
        int endBeat = selected.eb - 1;
        // The number of minimum-interval steps per beat, without the 0.25 clamp that setupPhrase
        // applies. For example, denominator 4 and minInterval 0.25 give 4.
        int beatUnits = (int) (4D / this.lessonData.beatDenominator / this.lessonData.minInterval);
        boolean changed = false;
        // A beat field of 0 or less gives a negative index and skips the trim at that end.
        if (startBeat >= 0) {
            // Weight of the start beat: (beats per measure * shifted measure + beat index) *
            // beatUnits. For example, 4/4 with measure 5 and beat index 1 gives (20+1)*4 = 84.
            phraseStartWeight = (this.lessonData.beatNumerator * startMeasure + startBeat) * beatUnits;
            for (int i = 0, len = phraseNotes.size(); i < len; i++) {
                LinkState state = phraseNotes.get(i);
                // The first group at or after the start weight. If none exists, firstNote stays
                // null and applyTo throws.
                if (state.weight >= phraseStartWeight) {
                    firstNote = state;
                    break;
                }
            }
            BoundingBox box = new BoundingBox();
            box.reset();
            firstNote.applyTo(box, true);
            double x = box.left;
            int line = scoreData.countByKey.get(startMeasure);
            ScoreLineView view = scoreViews.get(line);
            // Everything left of that group's box is hidden in the start measure's row.
            view.renderer.hideBelow(x);
            changed = true;
        }
        // lastNote is the last group before the first one whose weight is past the end, and
        // everything right of its box is hidden in the end measure's row.
        if (endBeat >= 0) {
            phraseEndWeight = (this.lessonData.beatNumerator * endMeasure + endBeat) * beatUnits;
            for (int i = 0, len = phraseNotes.size(); i < len; i++) {
                LinkState state = phraseNotes.get(i);
                if (state.weight > phraseEndWeight) {
                    break;
                }
                lastNote = state;
            }
            BoundingBox box = new BoundingBox();
            box.reset();
            lastNote.applyTo(box, true);
            double x = box.right;
            int line = scoreData.countByKey.get(endMeasure);
            ScoreLineView view = scoreViews.get(line);
            view.renderer.hideAbove(x);
            changed = true;
        }
        // After any trim, phraseNotes and activeNotes point to a new list of the groups within the
        // weight window, and allowedHands is recomputed from that list.
        if (changed) {
            List<LinkState> oldNotes = phraseNotes;
            activeNotes = phraseNotes = new ArrayList<LinkState>();
            allowedHands = 0;
            for (int i = 0, len = oldNotes.size(); i < len; i++) {
                LinkState state = oldNotes.get(i);
                double weight = state.weight;
                if (weight >= phraseStartWeight && weight <= phraseEndWeight) {
                    if (state.hasSide(1)) {
                        allowedHands |= 1;
                    }
                    if (state.hasSide(2)) {
                        allowedHands |= 2;
                    }
                    phraseNotes.add(state);
                }
            }
        }
        // With hand selection on, the icons are refreshed for the new allowedHands.
        if (leftLocked) {
            refreshHandModeIcons();
        }
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.PHRASE_PRACTICE;
    }

    @Override
    protected String getPlayModeName() {
        return "PhrasePractice";
    }

    /**
     * Value 1 sets scale 2 and redraws, value 2 sets scale 3 and runs the service's update check,
     * and other values are ignored.
     */
    @Override
    public void accept2(int i) {
        switch (i) {
            case 1:
                scoreData.scale = 2;
                onSettingChanged();
                break;
            case 2:
                scoreData.scale = 3;
                XSRMService.runUpdateCheck();
                break;
        }
    }

    /**
     * Only after a lesson has loaded (keepAwake) does pausing stop recognition.
     */
    @Override
    public void onPause() {
        if (keepAwake) {
            if (XSRMService.isListening()) {
                XSRMService.stopRecognize(false);
            }
        }
    }

    /**
     * Listening resumes only if practice had been started, as shown by the retry label set in
     * onPopupDismiss.
     */
    @Override
    public void onResume() {
        if (keepAwake) {
            String result = startLabel.getText().toString();
            if (result.equals("重练")) {
                if (!XSRMService.isListening()) {
                    XSRMService.startListening();
                }
            }
        }
    }

    @Override
    protected void startNewResult() {
        super.startNewResult();
        // Each new result record is tagged with the PHRASE_PRACTICE ordinal.
        currentResult.play_mode = getPlayMode().ordinal();
    }
}
