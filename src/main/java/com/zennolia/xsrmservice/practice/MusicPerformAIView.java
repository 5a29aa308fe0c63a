/*
 * Runs a solo performance-evaluation practice page: it starts and stops recognition sessions,
 * turns the service's results into score popups, and builds a replayable report. Clicks that
 * change settings or the task are refused while the service is listening or replaying. When
 * results arrive, they are moved to the activity's UI thread, cloned into practiceResult and
 * published to the delegate. The score popup is held back until the analysis popup has been up for
 * two seconds, counted from startTimeMillis. onPracticeFinished also saves the recorded samples
 * around the matched notes and builds noteRanges and playbackBuffer, which showReport later hands
 * to the score view and the service.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.chart.RenderConfig;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.AnaResultPopup;
import com.zennolia.xsrmservice.holy.popupdialog.BreakMaxScorePopup;
import com.zennolia.xsrmservice.holy.popupdialog.EvaluationPopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResultAnalysisPopup;
import com.zennolia.xsrmservice.holy.popupdialog.ThreeCompleteFDPopup;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Sample2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class MusicPerformAIView extends PracticePage {
    /**
     * Set when the user picks a non-zero option in a result popup; each popup's dismiss listener
     * opens the report only when it is set, and showResultPopup clears it before showing a new
     * popup.
     */
    boolean pendingReplay = false;
    /**
     * The analysis-in-progress popup; while it is non-null onAnalysisStarted creates no second
     * one, and dismissResultPopup clears it.
     */
    private ResultAnalysisPopup resultPopup3;
    /**
     * Moment the analysis popup opened; the result paths subtract it from the current time to keep
     * the popup up for at least 2000 ms.
     */
    private long startTimeMillis;
    /**
     * Copy of the sections from the last finished practice, later classified and highlighted by
     * showReport.
     */
    protected List<BeatEvent> practiceSections;
    /**
     * One LinearMap per matched note, in bound order, mapping seconds from the first kept sample
     * to horizontal score positions; entry 0 also places the report's start indicator.
     */
    protected List<LinearMap> noteRanges = new ArrayList<>();
    /**
     * Length in ms of the saved sample window, which is the first-to-last bound span plus 1000 ms
     * on each side.
     */
    protected double rangeDurationMs;
    /**
     * Replay parameters built when practice finishes, loaded into the service by showReport; its
     * output file is deleted on back in practiceMode 3.
     */
    protected DetectionConfig playbackBuffer;
    /**
     * Keys are indexes into the finished practice's noteBounds; values are indexes into
     * currentNotes.
     */
    protected SparseArray<Integer> noteIndexMap;
    protected XSRMPracticeResult practiceResult;
    /**
     * Best score so far on this page; showResultPopup compares each new score against it and
     * raises it.
     */
    protected int maxScore = 0;
    protected TextView reportTitleView;
    private RelativeLayout reportTitleLayout;
    /**
     * True from showReport until onBackButton; while set, toolbar toggling and the resume reset
     * are suppressed.
     */
    protected boolean inReport = false;
    /**
     * Total score of the last result truncated to int, shown in the report title when handMode is
     * 3.
     */
    protected int finalScore = 0;
    protected boolean firstVisit = true;
    protected int popupBackground = R.drawable.tip_pupop_bg;
    /**
     * Tap detection on the score scroll view: the down position and whether the finger has stayed
     * within the vertical tolerance.
     */
    boolean touchInside = true;
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;

    @Override
    protected void setStartIndicatorInReport(boolean secondStage) {
        // In the report the cursor starts at the first matched note; with no ranges built, the
        // base placement is used.
        if (noteRanges.size() > 0) {
            LinearMap startInfo = noteRanges.get(0);
            scoreView.seekToNote(startInfo.timestamp, startInfo.endIndex, secondStage);
        } else {
            super.setStartIndicatorInReport(secondStage);
        }
    }

    @Override
    protected void onPauseClick(View view) {
        if (XSRMService.isListening()) {
            cancelIdleTimer();
            XSRMService.stopSession();
            XSRMService.stopRecognize(true);
        } else if (XSRMService.isReplaying()) {
            showToast("请完成试听，再开始练习");
            return;
        } else if (rangeMode == 1 || rangeMode == 2) {
            showToast("请完成范围选择，再开始练习");
            return;
        } else {
            if (practiceMode == 0) {
                // Item 0 carries hand practice; its startPos gets the current hand mode before
                // prepareItem builds entries, so empty entries mean the piece has no notes for
                // that hand.
                Record targetModel = practiceItems.get(0);
                targetModel.startPos = handMode;
                prepareItem(0);
                if (targetModel.entries == null || targetModel.entries.size() == 0) {
                    showToast("曲目不支持当前选择手模式");
                    return;
                }
                selectPhrase(0);
            } else if (practiceMode == 2) {
                // Range practice uses item 1, and the page takes its hand mode and notes from that
                // item instead of the other way round.
                resetRangeSelection();
                setSubMode(2);
                ((PracticeScoreView) scoreView).setSelectRangeMode(3);
                Record model = practiceItems.get(1);
                handMode = model.startPos;
                currentNotes = model.entries;
                // Playback volume is the inverse of the recognizer's correction, e.g. a correction
                // of 2 gives 0.5.
                XSRMService.setPlaybackVolume(1.0f / recognizer.correction);
                selectItem(1);
                onIndexChanged(1);
            }
            if (tempoEnabled) {
                applyTempo();
            }
            if (toolbarCollapsed) {
                toggleToolbar();
            }
            if (firstVisit) {
                guideView.setVisibility(View.GONE);
                firstVisit = false;
            }
            startPractice();
        }
    }

    /**
     * Only vertical travel of more than 3 px counts as movement; horizontal drift is ignored.
     */
    protected boolean isTouchMoved(PointF touchStart, MotionEvent event) {
        if (Math.abs(event.getY() - touchStart.y) > 3) {
            return true;
        }
        return false;
    }

    @Override
    protected String formatPracticeTime(int mode, boolean append) {
        long duration = 0;
        int practiceTime = 0;
        if (practiceResult != null) {
            duration = practiceResult.end_time - practiceResult.start_time;
        }
        if (duration >= 1000) {
            practiceTime = (int) (duration / 1000);
        } else if (duration < 1000 && duration > 0) {
            practiceTime = 1;
        }
        if (mode != -1) {
            this.totalPracticeSeconds += practiceTime;
        }
        StringBuilder builder = new StringBuilder();
        if (mode == 1 || mode == -1) {
            if (totalPracticeSeconds <= 60) {
                builder.append("本次练习时长:0分").append(this.totalPracticeSeconds);
            } else {
                int minutes = (this.totalPracticeSeconds / 60);
                int seconds = (this.totalPracticeSeconds % 60);
                builder.append("本次练习时长:").append(minutes).append("分").append(seconds);
            }
        } else {
            if (practiceTime <= 60) {
                builder.append("本次练习时长:0分").append(practiceTime);
            } else {
                int minutes = (practiceTime / 60);
                int seconds = (practiceTime % 60);
                builder.append("本次练习时长:").append(minutes).append("分").append(seconds);
            }
        }
        builder.append("秒");
        return builder.toString();
    }

    @Override
    protected boolean showsCountIn() {
        return false;
    }

    @Override
    protected boolean allowsHandSwitch() {
        return false;
    }

    @Override
    protected void onTaskClick() {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式");
        } else if (XSRMService.isReplaying()) {
            showToast("请先停止试听模式");
        } else {
            resultDelegate.showPopup(1);
        }
    }

    @Override
    public void onResume() {
        if (!inReport) {
            updateIndicator(true);
            if (scoreView != null) {
                onActionClick(null);
            }
        }
    }

    @Override
    protected boolean allowsLoop() {
        return false;
    }

    @Override
    protected void onHandModeChanged(int mode) {
        ChartConfig.mode = handMode;
    }

    @Override
    protected void publishResult() {
        if (resultDelegate != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (taskMode != 3) {
                        practiceResult.total_score = 0;
                    }
                    resultDelegate.onPracticeResult(practiceResult);
                }
            });
        }
    }

    @Override
    protected void onStartRequested() {
        onPauseClick(null);
    }

    @Override
    public boolean onRangeChanged(double left, double right) {
        boolean updated = super.onRangeChanged(left, right);
        if (practiceMode == 3) {
            XSRMService.seekToPosition(left, true);
        }
        return updated;
    }

    @Override
    protected void onHandClick(View view) {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式");
        } else if (XSRMService.isReplaying()) {
            showToast("请先停止试听模式");
        } else {
            super.onHandClick(view);
        }
    }

    @Override
    protected void onMenuClick() {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式");
        } else if (XSRMService.isReplaying()) {
            showToast("请先停止试听模式");
        } else {
            super.onMenuClick();
        }
    }

    @Override
    protected void onExtraClick(View view) {
        if (XSRMService.isListening()) {
            showToast("请先退出演奏模式");
        } else if (XSRMService.isReplaying()) {
            showToast("请先停止试听模式");
        } else {
            highlightButton(view);
            if (resultDelegate != null) {
                resultDelegate.showPopup(0);
            }
        }
    }

    @Override
    protected void onActionClick(View view) {
        List<XSPracticeTask> tasks = this.tasks;
        if (tasks == null || tasks.size() == 0) {
            XSRMService.stopSession();
            resetPlaybackState();
            resetPlayButton();
            setSelectionMode(0);
            ((PracticeScoreView) scoreView).clearAllMarks();
            selectItem(0);
            ChartConfig.mode = handMode;
            clearSelection();
            refreshScore();
            setSubMode(0);
            itemIndex = 0;
            updateIndicator(true);
            updateStatus();
            if (scoreView != null) {
                for (ScoreView2 view2 : scoreView.systemViews) {
                    view2.setIsCurrentSystem(false);
                }
            }
        }
        super.onActionClick(view);
    }

    @Override
    public void onPlaybackComplete(String error) {
        if (practiceMode == 3) {
            setViewOff(replayIcon);
            replayLabel.setText("回放");
        }
        if (error != null) {
            showToast("资源播放错误");
        } else {
            playbackActive = false;
            resetPlaybackState();
            XSRMService.stopSession();
        }
    }

    @Override
    public void writeExtraXml(XmlSerializer serializer) throws IOException {
        String lineSeparator = System.getProperty("line.separator");
        List<XSPracticeTask> tasks = this.tasks;
        if (tasks != null && tasks.size() > 0) {
            XSPracticeTask task = this.tasks.get(0);
            serializer.startTag(null, "task_hand_mode").text(String.format("%d", task.hand_mode)).endTag(null, "task_hand_mode");
            serializer.text(lineSeparator);
            serializer.startTag(null, "has_selection").text(String.format("%d", task.has_selection ? 1 : 0)).endTag(null, "has_selection");
            serializer.text(lineSeparator);
            if (task.has_selection) {
                serializer.startTag(null, "start_index").text(String.format("%d", task.start_index)).endTag(null, "start_index");
                serializer.text(lineSeparator);
                serializer.startTag(null, "end_index").text(String.format("%d", task.end_index)).endTag(null, "end_index");
                serializer.text(lineSeparator);
            }
            serializer.startTag(null, "practiced_count").text(String.format("%d", task.practiced_count)).endTag(null, "practiced_count");
            serializer.text(lineSeparator);
            serializer.startTag(null, "total_count").text(String.format("%d", task.total_count)).endTag(null, "total_count");
            serializer.text(lineSeparator);
            serializer.startTag(null, "task_id").text(String.format("%d", task.task_id)).endTag(null, "task_id");
            serializer.text(lineSeparator);
        }
        if (rangeMode == 3) {
            Record model = practiceItems.get(itemIndex);
            if (model.summary != null) {
                serializer.startTag(null, "has_range").text("1").endTag(null, "has_range");
                serializer.text(lineSeparator);
                // Reading the first and last entries requires the item's entries to be non-empty
                // whenever summary is set; the beats are the score view's indexes of those notes.
                LinkState start = model.entries.get(0);
                int start_ix = scoreView.indexOfNote(start);
                serializer.startTag(null, "start_beat").text(String.format("%d", start_ix)).endTag(null, "start_beat");
                serializer.text(lineSeparator);
                LinkState end = model.entries.get(model.entries.size() - 1);
                int end_ix = scoreView.indexOfNote(end);
                serializer.startTag(null, "end_beat").text(String.format("%d", end_ix)).endTag(null, "end_beat");
                serializer.text(lineSeparator);
            }
        }
        if (tempoEnabled) {
            serializer.startTag(null, "tempo").text(String.format("%d", tempo)).endTag(null, "tempo");
            serializer.text(lineSeparator);
        }
    }

    @Override
    public void onAnalysisStarted() {
        if (resultPopup3 == null) {
            ResultAnalysisPopup popup = new ResultAnalysisPopup(getParentRef());
            popup.setPopupGravity(Gravity.CENTER);
            popup.showPopupWindow();
            resultPopup3 = popup;
            startTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void deliverPracticeResult(XSRMPracticeResult result) {
        Activity parent = getParentRef();
        if (parent != null) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPracticeResult(result);
                }
            });
        }
    }

    @Override
    public void onAnalysisFinished() {
        // Under two seconds nothing is dismissed here; the delayed runnables of scheduleResult and
        // onPracticeResult dismiss the popup once the remainder has passed.
        long delta = System.currentTimeMillis() - startTimeMillis;
        // the analysis popup stays up for at least two seconds
        if (delta >= 2000L) {
            Activity parent = getParentRef();
            if (parent != null) {
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissResultPopup();
                    }
                });
            }
        }
    }

    @Override
    public void deliverPracticeFinished(XSRMPracticeResult result, List<BeatEvent> sections, List<NoteCache> noteBounds) {
        Activity parent = getParentRef();
        if (parent != null) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPracticeFinished(result, sections, noteBounds);
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPracticeFinished(XSRMPracticeResult result, List<BeatEvent> sections, List<NoteCache> noteBounds) {
        // Recognition is stopped and the play button reset before any result processing.
        cancelIdleTimer();
        XSRMService.stopRecognize(false);
        setPlayStatus(3);
        resetPlayButton();
        // The service's result is cloned; if clone throws, the trace is printed and practiceResult
        // keeps its earlier value.
        try {
            practiceResult = (XSRMPracticeResult) result.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        practiceSections = new ArrayList<>(sections);
        // Delay is 2000 ms minus the time since analysis started, floored at 0: started 1500 ms
        // ago gives 500 ms, and 2600 ms ago gives 0.
        long remaining = 2000L - (System.currentTimeMillis() - startTimeMillis);
        long delay = remaining < 0L ? 0L : remaining;
        scheduleResult(practiceResult, delay);
        // noteBounds must be non-empty. The kept window runs from 1000 ms before the first bound's
        // lowerBound to 1000 ms after the last one's: bounds at 5000 and 12000 keep 4000..13000,
        // so rangeDurationMs is 9000.
        long rangeStart = noteBounds.get(0).lowerBound - 1000L;
        long rangeEnd = noteBounds.get(noteBounds.size() - 1).lowerBound + 1000L;
        List<Sample2> rangeSamples = new ArrayList<>();
        int sampleCount = recordedSamples.size();
        // Both ends are inclusive and the recorded order is preserved.
        for (int i = 0; i < sampleCount; i++) {
            Sample2 sample = recordedSamples.get(i);
            long time = sample.timestamp;
            if (time >= rangeStart && time <= rangeEnd) {
                rangeSamples.add(sample);
            }
        }
        rangeDurationMs = rangeEnd - rangeStart;
        XSRMPracticeResult current = practiceResult;
        String recordingDir = XSRMService.getRecordingDir();
        File dir = new File(recordingDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // m_Id is set to the current epoch seconds while building the name, giving
        // "<seconds>_<bookId>_<pieceId>.xss" in the recording directory.
        String savePath = recordingDir + "/" + String.valueOf(current.m_Id = System.currentTimeMillis() / 1000L) + "_" + bookId + "_"
                + pieceId + ".xss";
        // Saving runs on its own thread with its own list of the kept samples.
        new Thread(new SaveDoodleTask(this, savePath, new ArrayList<>(rangeSamples))).start();
        SparseArray<Integer> extraData = (SparseArray<Integer>) result.extraData;
        noteIndexMap = extraData;
        // Ranges are rebuilt only when the mapping is non-empty; otherwise noteRanges keeps its
        // earlier contents. Building needs at least one kept sample, because positions are
        // measured from the first one.
        if (extraData != null && extraData.size() > 0) {
            long firstSampleTime = rangeSamples.get(0).timestamp;
            noteRanges.clear();
            double noteWidth = RenderConfig.defaultSize;
            PieceData soloPiece = scoreView.getSoloPiece();
            // Lengths are in quarter notes: 4 / denominator scales a beat, so 3/4 and 6/8 both
            // give a measureLength of 3.0.
            double beatScale = 4.0 / soloPiece.beatDenominator;
            double measureLength = soloPiece.beatNumerator * beatScale;
            List<LinkState> matchedNotes = new ArrayList<>();
            int boundCount = noteBounds.size();
            LinkState previous;
            int firstKey;
            if (boundCount > 0) {
                // SparseArray keys are kept in ascending order, so keyAt(0) is the lowest mapped
                // bound. Keys index noteBounds; values index currentNotes.
                firstKey = noteIndexMap.keyAt(0);
                NoteCache bound = noteBounds.get(firstKey);
                int noteIndex = noteIndexMap.get(firstKey).intValue();
                previous = currentNotes.get(noteIndex);
                matchedNotes.add(previous);
                LinearMap range = new LinearMap();
                // Each range takes serial, startIndex and index from its note; endIndex and count
                // are later compared between neighbours to find notes in the same group with
                // adjacent index.
                range.timestamp = previous.serial;
                range.endIndex = previous.startIndex;
                range.count = previous.index;
                double startX;
                double offset;
                // When isAtValue holds, startValue is best - (index - best - 2w). With best 100,
                // index 140 and w 10 that is 100 - 20 = 80. Otherwise it is best - w/2, which is
                // 95.
                if (previous.isAtValue(measureLength)) {
                    startX = previous.getBestIndex();
                    offset = previous.getIndex() - previous.getBestIndex() - noteWidth * 2.0;
                } else {
                    startX = previous.getBestIndex();
                    offset = noteWidth / 2.0;
                }
                range.startValue = startX - offset;
                // The first range's minValue sits half a note width left of its start; later
                // ranges use a third.
                range.minValue = range.startValue - noteWidth * 0.5;
                // Seconds from the first kept sample, e.g. a bound at 6000 with the first sample
                // at 4000 gives 2.0.
                range.startPos = (bound.lowerBound - firstSampleTime) / 1000.0;
                noteRanges.add(range);
            } else {
                previous = null;
                firstKey = 0;
            }
            // Walks the remaining bound indexes in ascending order, handling only those present in
            // the mapping, so previous is always the last matched note.
            for (int i = firstKey + 1; i < boundCount; i++) {
                if (noteIndexMap.indexOfKey(i) >= 0) {
                    NoteCache bound = noteBounds.get(i);
                    int noteIndex = noteIndexMap.get(i).intValue();
                    LinkState note = currentNotes.get(noteIndex);
                    matchedNotes.add(note);
                    LinearMap range = new LinearMap();
                    range.timestamp = note.serial;
                    range.endIndex = note.startIndex;
                    range.count = note.index;
                    double startX;
                    double offset;
                    if (note.isAtValue(measureLength)) {
                        // a long note directly following the previous one starts right after it
                        if (note.startIndex == previous.startIndex && note.index - previous.index == 1) {
                            range.startValue = previous.getIndex() + noteWidth;
                        } else {
                            startX = note.getBestIndex();
                            offset = note.getIndex() - note.getBestIndex() - noteWidth * 2.0;
                            range.startValue = startX - offset;
                        }
                    } else {
                        startX = note.getBestIndex();
                        offset = noteWidth / 2.0;
                        range.startValue = startX - offset;
                    }
                    range.minValue = range.startValue - noteWidth * 0.3333333333333333;
                    range.startPos = (bound.lowerBound - firstSampleTime) / 1000.0;
                    noteRanges.add(range);
                    previous = note;
                }
            }
            // Second pass over every range but the last. Each range ends where the next one starts
            // in time, and computeSlope runs only after start, end and positions are all set.
            int lastIndex = noteRanges.size() - 1;
            for (int i = 0; i < lastIndex; i++) {
                LinearMap current1 = noteRanges.get(i);
                LinearMap next = noteRanges.get(i + 1);
                if (next.endIndex == current1.endIndex && next.count - current1.count < 2 && next.startValue < current1.startValue) {
                    String message = "Note range " + (i + 1) + " confilits with previous range!";
                }
                double paddedEnd;
                // A next note in the same group, one index on and further right, closes this range
                // at its own start, e.g. current 95 and next 135 gives endValue 135 and maxValue
                // next.minValue.
                if (next.endIndex == current1.endIndex && next.startValue > current1.startValue && next.count - current1.count < 2) {
                    current1.endValue = next.startValue;
                    paddedEnd = next.minValue;
                } else {
                    int endX = matchedNotes.get(i).getIndex();
                    // An index of -1 means the note has no end position; the range then spans two
                    // widths: start 95 with w 10 ends at 115, and maxValue is minValue + 20.
                    if (endX == -1) {
                        double margin = noteWidth * 2.0;
                        current1.endValue = current1.startValue + margin;
                        paddedEnd = current1.minValue + margin;
                    } else {
                        paddedEnd = endX - noteWidth / 2.0;
                        current1.endValue = paddedEnd;
                    }
                }
                current1.maxValue = paddedEnd;
                current1.endPos = next.startPos;
                current1.computeSlope();
            }
            // The last range has no successor, so it is given a fixed 0.5 s and ends at its note's
            // index without the half-width pull-back.
            LinkState lastNote = matchedNotes.get(matchedNotes.size() - 1);
            LinearMap lastRange = noteRanges.get(noteRanges.size() - 1);
            lastRange.endPos = lastRange.startPos + 0.5;
            int lastEndX = lastNote.getIndex();
            double paddedEnd;
            if (lastEndX == -1) {
                double margin = noteWidth * 2.0;
                lastRange.endValue = lastRange.startValue + margin;
                paddedEnd = lastRange.minValue + margin;
            } else {
                paddedEnd = lastEndX;
                lastRange.endValue = paddedEnd;
            }
            lastRange.maxValue = paddedEnd;
            lastRange.computeSlope();
        }
        // The audio recording shares the .xss file's stem, with the extension taken from
        // ViewUtils.abbreviateExtension.
        String audioPath = savePath.replace(".xss", "." + ViewUtils.abbreviateExtension("mp3"));
        practiceResult.recording_path = audioPath;
        publishResult();
        // Replay parameters come from the score view and are then overridden: no auto play or
        // repeat, and the kept samples are attached as note results.
        DetectionConfig buffer = scoreView.buildPlaybackParams("@buffers", false, 0.0);
        playbackBuffer = buffer;
        buffer.autoPlay = false;
        buffer.repeat = false;
        buffer.threshold = 0.0;
        buffer.maxLevel = -1.0;
        buffer.bufferSeconds = 3.0;
        buffer.startOffset = 48000;
        buffer.endOffset = 1;
        buffer.noteResults = new ArrayList<>(rangeSamples);
        Config.practiceActive = false;
    }

    /**
     * Keys are those registered in onReset; the sound plays at full volume on both channels,
     * priority 0, no loop, normal rate.
     */
    protected void playEffect(String resKey) {
        int yyCode = soundIds.get(resKey);
        soundPool.play(yyCode, 1, 1, 0, 0, 1);
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    protected void showReport() {
        // The toolbar is collapsed before inReport is set, because toggleToolbar does nothing
        // while the report is showing.
        if (!toolbarCollapsed) {
            toggleToolbar();
        }
        startButton.setVisibility(View.GONE);
        inReport = true;
        controlBar.setVisibility(View.GONE);
        reportTitleLayout.setVisibility(View.VISIBLE);
        if (reportTitleView != null) {
            // handMode 3 shows the evaluation score from finalScore; every other hand mode shows
            // the hand-practice report title.
            reportTitleView.setText(handMode != 3 ? "分手练习报告" : "本次测评: " + finalScore + "分");
        }
        showControls(false);
        showReportControls(true);
        setSubMode(3);
        scoreView.setShowingReport(true);
        XSRMService.setReplayCursor(false, 0);
        if (playbackBuffer != null) {
            playbackBuffer.maxLevel = -1;
            playbackBuffer.autoStop = false;
            XSRMService.loadReplayBuffer(playbackBuffer);
        }
        playbackPosition = 0;
        // Ranges are given with the window length in seconds, e.g. 9000 ms becomes 9.0.
        scoreView.setCustomRanges(true, noteRanges, rangeDurationMs / 1000.0);
        classifyMarks(practiceSections);
        highlightMarks(practiceSections);
        setPanelState(2);
        if (scoreView != null) {
            // Scrolls to the current item's end system, or to system 0 when itemIndex is out of
            // range.
            if (practiceItems.size() > 0 && itemIndex >= 0 && itemIndex < practiceItems.size()) {
                Record model = practiceItems.get(itemIndex);
                scoreView.scrollToSystem(model.endPos, true);
            } else {
                scoreView.scrollToSystem(0, true);
            }
        }
        updateIndicator(true);
    }

    @Override
    protected void onBackButton(View view) {
        if (practiceMode == 3 && playbackBuffer != null && playbackBuffer.outputPath != null) {
            File file = new File(playbackBuffer.outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        super.onBackButton(view);
        if (inReport) {
            inReport = false;
            controlBar.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            reportTitleLayout.setVisibility(View.GONE);
        }
    }

    protected void showResultPopup(int star, double percentage) {
        // Cleared so that only a choice made in this popup opens the report when it closes; every
        // popup here disables outside dismissal, so only its own controls close it.
        pendingReplay = false;
        updateStatus();
        Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        // Range practice (practiceMode 2) and non-3 task modes get the completion popup. subsection is
        // 1 for range practice and 0 for hand practice.
        if (practiceMode == 2 || taskMode != 3) {
            playEffect("three_complete");
            practiceResult.subsection = 1;
            String title = "分段练习已完成";
            // Task modes other than 3 always take this branch, even in range practice, and the
            // title and subsection are overridden to hand practice.
            if (taskMode != 3) {
                practiceResult.subsection = 0;
                title = "分手练习已完成";
            }
            ThreeCompleteFDPopup popup = new ThreeCompleteFDPopup(parent, title, new ThreeCompleteFDPopup.ThreeCompleteListener() {
                @Override
                public void onOptionSelected(int option) {
                    if (option != 0) {
                        MusicPerformAIView.this.pendingReplay = true;
                    }
                }
            });
            popup.setPopupGravity(Gravity.CENTER);
            popup.setContainerBackground(parent.getDrawable(popupBackground));
            popup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (pendingReplay) {
                        showReport();
                    }
                }
            });
            popup.setOutSideDismiss(false);
            popup.showPopupWindow();
        } else {
            practiceResult.subsection = 0;
            // A score below the stored maximum, other than 100, gets the evaluation popup.
            // Otherwise the score becomes the new maximum. Scores below 40 play no sound, and
            // below 55 (no star) the popup shows no message.
            if (percentage < maxScore && percentage != 100) {
                String msg = "";
                if (percentage > 79.0) {
                    playEffect("four_six_three");
                    msg = "太棒了，我们可以查看详细的评测结果哦~";
                } else if (percentage > 59.0) {
                    playEffect("four_six_two");
                    msg = "宝贝太棒了，这次进步很大哦！";
                } else if (percentage >= 40.0) {
                    playEffect("four_six_one");
                    msg = "加油，再弹一遍会有更大进步哦！";
                }
                // The returned text is unused; the call adds this run's seconds to the total.
                formatPracticeTime(1, false);
                // The score is truncated for display, e.g. 72.8 shows as 72.
                BasePopupWindow pw1 = new EvaluationPopup(parent, star, (int) percentage, maxScore, "" + msg,
                        new EvaluationPopup.EvaluationListener() {
                            @Override
                            public void onResult(int option) {
                                if (option == 0) {
                                    onActionClick(null);
                                } else {
                                    pendingReplay = true;
                                }
                            }
                        });
                pw1.setPopupGravity(Gravity.CENTER);
                pw1.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (pendingReplay) {
                            showReport();
                        }
                    }
                });
                pw1.setOutSideDismiss(false);
                pw1.showPopupWindow();
            } else {
                // The new maximum is truncated, e.g. 90.6 is stored as 90.
                maxScore = (int) percentage;
                String msg = "";
                if (percentage == 100) {
                    playEffect("four_six_four");
                    msg = "太完美啦，这是一次精彩的弹奏！";
                } else {
                    playEffect("three_max_score");
                    msg = "恭喜您！本次弹奏获得了最高得分。";
                }
                formatPracticeTime(1, false);
                BasePopupWindow pw1 = new BreakMaxScorePopup(parent, star, maxScore, "" + msg, new BreakMaxScorePopup.ChoiceListener() {
                    @Override
                    public void onChoice(int option) {
                        if (option == 0) {
                            onActionClick(null);
                        } else {
                            pendingReplay = true;
                        }
                    }
                });
                pw1.setPopupGravity(Gravity.CENTER);
                pw1.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (pendingReplay) {
                            showReport();
                        }
                    }
                });
                pw1.setOutSideDismiss(false);
                pw1.showPopupWindow();
            }

        }
    }

    protected void scheduleResult(XSRMPracticeResult result, long delay) {
        // The result reference is read when the runnable runs, not when it is scheduled. Stars:
        // above 79 gives 3, above 59 gives 2, 55 and up gives 1, anything lower gives 0. So 79.6
        // earns 3 stars while finalScore becomes 79, and 57 earns 1.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissResultPopup();
                double percentage = result.total_score;
                finalScore = (int) percentage;
                int star = 3;
                if (percentage > 79) {
                    star = 3;
                } else if (percentage > 59) {
                    star = 2;
                } else if (percentage >= 55) {
                    star = 1;
                } else {
                    star = 0;
                }
                showResultPopup(star, percentage);
            }
        }, delay);
    }

    /**
     * Does nothing when no popup is up; clearing the field lets onAnalysisStarted open a fresh
     * one.
     */
    protected void dismissResultPopup() {
        BasePopupWindow popup = this.resultPopup3;
        if (popup != null) {
            popup.dismiss();
            resultPopup3 = null;
        }
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {
        cancelIdleTimer();
        XSRMService.stopRecognize(false);
        updateStatus();
        // Same two-second minimum as onPracticeFinished; the clone, end time and publishing all
        // happen inside the delayed runnable.
        long remaining = 2000L - (System.currentTimeMillis() - startTimeMillis);
        long delay = remaining < 0L ? 0L : remaining;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissResultPopup();
                try {
                    practiceResult = (XSRMPracticeResult) result.clone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                practiceResult.end_time = System.currentTimeMillis();
                publishResult();
                // Mode 0 adds this run's seconds to the total; the text is not used.
                formatPracticeTime(0, false);
                resetPlayButton();
                finishSession();
                resetRecognition();
                // A non-zero error plays the no-note sound and shows the no-note prompt after the
                // session has been reset.
                if (result.error != 0) {
                    soundPool.play(soundIds.get("three_no_note_again"), 1, 1, 0, 0, 1);
                    showNoNotePrompt();
                }
            }
        }, delay);
    }

    /**
     * Re-checks every 5 ms until the scroll offset is the same on two checks in a row, then passes
     * the visible systems to the service if it is still listening.
     */
    protected void scheduleScrollCheck() {
        if (lastScrollY == scoreView.getScoreScrollY()) {
            if (XSRMService.isListening()) {
                XSRMService.setVisibleSystems(scoreView.getVisibleSystems());
            }
        } else {
            // wait until scrolling has settled before updating the visible systems
            scoreView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleScrollCheck();
                }
            }, 5);
            lastScrollY = scoreView.getScoreScrollY();
        }
    }

    /**
     * Scroll offset from the previous check.
     */
    private int lastScrollY;

    public MusicPerformAIView(Activity parent) {
        // Sets the base page's feature flags; the start and play icons share the same three
        // images.
        super(parent);
        showCountdown = false;
        tempoEnabled = false;
        allowReplay = true;
        showHandSwitch = true;
        showRangeSelect = true;
        hasSettings = true;
        showScoreReport = true;
        showVideoButton = true;
        showTaskButton = true;
        autoScroll = true;
        showMetronome = true;
        soloLayout = true;
        startIcons = new ViewMargins();
        startIcons.normalRes = R.mipmap.sdk_icon_st;
        startIcons.selectedRes = R.mipmap.sdk_icon_tz;
        startIcons.disabledRes = R.mipmap.sdk_icon_st_dis;
        playIcons = new ViewMargins();
        playIcons.normalRes = R.mipmap.sdk_icon_st;
        playIcons.selectedRes = R.mipmap.sdk_icon_tz;
        playIcons.disabledRes = R.mipmap.sdk_icon_st_dis;
    }

    @Override
    protected void onLayoutCreated(RenderConfig config, double pixelsPerMillimeter) {
        // The start button stays hidden until onEnterPage shows it.
        startButton.setVisibility(View.GONE);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView = replayIcon;
                togglePlayback();
            }
        });
        analysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView = analysisIcon;
                // The analysis popup needs a result, so the button does nothing before the first
                // practice finishes.
                if (practiceResult != null) {
                    highlightButton(imageView);
                    BasePopupWindow pw = new AnaResultPopup(getParentRef(),
                            practiceResult.pitch_accuracy,
                            practiceResult.beat_accuracy,
                            practiceResult.continuity,
                            practiceResult.completeness);
                    pw.setPopupGravity(Gravity.CENTER);
                    pw.showPopupWindow();
                }
            }
        });
        // The report title is inflated into the toolbar with a 250 px left margin and stays hidden
        // until showReport.
        reportTitleLayout = (RelativeLayout) (getParentRef().getLayoutInflater().inflate(R.layout.h_report_top_title, null));
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp0.addRule(RelativeLayout.CENTER_VERTICAL);
        lp0.setMargins(250, 0, 0, 0);
        toolBarLayout.addView(reportTitleLayout, lp0);
        reportTitleView = (TextView) (reportTitleLayout.findViewById(R.id.t_cen_tip));
        reportTitleLayout.setVisibility(View.GONE);
        // These four buttons are registered in hiddenViews.
        hiddenViews.add(replayButton);
        hiddenViews.add(analysisButton);
        hiddenViews.add(optionButton);
        hiddenViews.add(menuButton);
    }

    @Override
    public void onScoreLoaded() {
        // The base class loads first, then the solo piece is loaded from the score view.
        super.onScoreLoaded();
        loadPiece(scoreView.getSoloPiece());
    }

    @Override
    protected void onEnterPage() {
        guideView.setVisibility(View.VISIBLE);
        // With recording enabled, the intro sound plays after 500 ms and the start button appears
        // after 4000 ms; otherwise the button shows at once.
        if (Config.enableRecording) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(soundIds.get("three_come_in"), 1, 1, 0, 0, 1);
                }
            }, 500);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startButton.setVisibility(View.VISIBLE);
                }
            }, 4000);
        } else {
            startButton.setVisibility(View.VISIBLE);
        }
        // Every event is still passed to the scroll view's own onTouchEvent, so scrolling keeps
        // working, and its result is returned.
        scoreView.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Reflects only the latest move, so a finger that comes back within 3 px
                        // of the down point before lifting counts as a tap again.
                        touchInside = !isTouchMoved(new PointF(touchDownX, touchDownY), event);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchDownX = 0;
                        touchDownY = 0;
                        // a tap without vertical movement toggles the toolbar
                        if (touchInside) {
                            toggleToolbar();
                        }
                        touchInside = true;
                        // After a lift, scroll checks start 10 ms later and repeat until the
                        // scroll position settles.
                        scoreView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scheduleScrollCheck();
                            }
                        }, 10);
                        break;
                    default:
                        break;
                }
                return v.onTouchEvent(event);
            }
        });
    }

    /**
     * Toggles the recorded replay. Starting from position 0 (within 0.0001) first resets the
     * indicator. Tempo is forced to 1.0 and recording turned off so only playback runs.
     */
    protected void togglePlayback() {
        if (XSRMService.isReplaying()) {
            XSRMService.stopReplay();
            setViewOff(replayIcon);
            replayLabel.setText("回放");
        } else {
            if (XSRMService.getReplayPosition() <= 0.0001) {
                updateIndicator(true);
            }
            scoreView.setTempoFactor(1.0f);
            scoreView.selectFirstNote();
            XSRMService.setRecordingEnabled(false);
            XSRMService.setPlaybackEnabled(true);
            XSRMService.startReplay();
            setViewOn(replayIcon);
            replayLabel.setText("停止");
        }
    }

    @Override
    protected void onReset() {
        Activity context = getParentRef();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundIds.put("three_come_in", soundPool.load(context, R.raw.three_5b, 0));
        soundIds.put("three_complete", soundPool.load(context, R.raw.three_complete, 0));
        soundIds.put("three_no_note_again", soundPool.load(context, R.raw.three_no_note_again, 0));
        soundIds.put("wite_time_1", soundPool.load(context, R.raw.five_1, 0));
        soundIds.put("wite_time_2", soundPool.load(context, R.raw.five_2, 0));
        soundIds.put("three_max_score", soundPool.load(context, R.raw.three_max_score, 0));
        soundIds.put("four_six_one", soundPool.load(context, R.raw.four_six_one, 0));
        soundIds.put("four_six_two", soundPool.load(context, R.raw.four_six_two, 0));
        soundIds.put("four_six_three", soundPool.load(context, R.raw.four_six_three, 0));
        soundIds.put("four_six_four", soundPool.load(context, R.raw.four_six_four, 0));
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // loaded sounds are played on demand
            }
        });
    }

    @Override
    public XSServiceEnums.PracticeMode getRecogMode() {
        return XSServiceEnums.PracticeMode.MUSIC_PERFORM_AI;
    }

    @Override
    public boolean isSoloMode() {
        return true;
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 4;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.MUSIC_PERFORM_AI;
    }

    @Override
    protected String getPlayModeName() {
        return "MusicPerformAI";
    }

    @Override
    protected boolean supportsReplay() {
        return true;
    }

    @Override
    protected String getTestCaseStem() {
        return String.format("%sM3_%d_%d_regr",
                ((PracticeScoreView) scoreView).hasEndMark() ?
                        String.format("(%d,%d)",
                                ((PracticeScoreView) scoreView).getStartBeatIndex(),
                                ((PracticeScoreView) scoreView).getEndBeatIndex()) : "",
                bookId, pieceId);
    }

    @Override
    protected void resetForItem(Record item) {
        super.resetForItem(item);
        setPanelState(3);
        XSRMService.setAutoScroll(false);
        XSRMService.setWaitMode(false);
        XSRMService.setDetectionEnabled(false);
        XSRMService.submitPieceWithNotes(scoreView.getSoloPiece(),
                currentNotes,
                handMode,
                item.kind);
        XSRMService.setVisibleSystems(scoreView.getVisibleSystems());
        if (!XSRMService.isUsingMic()) {
            showToast("意外错误");
        }
    }

    @Override
    protected void playGuideVideo() {
        if (resultDelegate != null) {
            resultDelegate.playVideo(2);
        }
    }

    @Override
    protected void configureRecognition() {
        XSRMService.configureInput(true, false, false);
        XSRMService.setPlaybackEnabled(true);
        XSRMService.setNoiseGate(true, 100);
        XSRMService.setDebugOutput(false);
        super.configureRecognition();
    }

    @Override
    protected void toggleToolbar() {
        if (!inReport) {
            super.toggleToolbar();
        }
    }

    @Override
    protected void confirmExit() {
        if (player.isPlaying()) {
            toggleDemoPlayback();
        }
        formatPracticeTime(-1, false);
        showQueryDialog("是否确认退出练习？" + "", true,
                "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                    }
                }, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                        exitPractice();
                    }
                });
    }

    @Override
    public void onSystemChanged(int from, int to) {
        scoreView.scrollToSystem(to, false);
    }
}
