/*
 * Runs a note-by-note practice screen: the player picks a phrase and hand mode, and the score is
 * shown one beat group at a time. The screen advances only when recognized notes cover the group's
 * expected pitches, or when the player skips the note. Results arrive in onRecogResult, build up
 * in noteTracker and are checked against pendingPitches by checkNotesHit. A completed group goes
 * through onNoteFinished, which marks the score, increments noteIndex and prepares the next group.
 * handMode, a bit mask taken from the chosen record (1 primary/right, 2 secondary/left, 3 both),
 * steers matching, highlighting and marking. After the last group either a next-phrase dialog with
 * a three-second countdown or a finish dialog appears.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.NoteBank;
import com.zennolia.xsrmservice.NoteEvent;
import com.zennolia.xsrmservice.OnsetDetector;
import com.zennolia.xsrmservice.PeakInfo;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.animation.ViewAnimations;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.holy.guide.HandGuide;
import com.zennolia.xsrmservice.holy.guide.HandGuideBuilder;
import com.zennolia.xsrmservice.holy.hview.NewKeyBoardView;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.widget.model.HandModeItem;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.pitch2.PitchAnalyzer;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.PitchOffset;
import com.zennolia.xsrmservice.recording.Tuning;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Summary;
import com.zennolia.xsrmservice.route.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import pl.droidsonroids.gif.GifImageView;

/**
 * Builds on PracticeScreen2; fields used here but not declared, such as beats, records,
 * currentIndex, handMode and scoreView, come from the superclass and hold the phrase state this
 * class reads and changes.
 */
public class PracticeScreen3 extends PracticeScreen2 {
    /**
     * Colour passed to onNoteFinished when a note is skipped, so skipped notes are marked
     * differently from recognized ones (rangeMarkFlag).
     */
    protected static final int highlightColor = Color.rgb(245, 208, 24);
    /**
     * Drives the three-second auto-advance in the next-phrase dialog; null whenever no countdown
     * runs, which lets cancelCountdown be called repeatedly.
     */
    protected Timer countdownTimer;
    /**
     * Remaining countdown seconds, written on the UI thread only (set in showNextPhraseDialog,
     * decremented by CountdownTick).
     */
    protected int countdownSeconds;
    /**
     * Fires DelayedShowTask 5000 ms after a group is shown while listening; cancelled whenever the
     * group finishes, is replayed or the screen is destroyed.
     */
    protected Timer noteTimer;
    protected GifImageView tipGif;
    /**
     * Result that completed the previous group; isSilentFrame compares against it, and it is
     * cleared on phrase selection or when a frame does not complete the group.
     */
    protected SessionData lastResult;
    private TextView skipTextView;
    /**
     * Position in beats of the group the player must hit now; reaching beats.size() ends the
     * phrase.
     */
    protected int noteIndex = 0;
    /**
     * Accumulates detected notes for the whole phrase; cleared in onIndexChanged so notes from an
     * earlier phrase cannot satisfy a new one.
     */
    protected NoteBank noteTracker = new NoteBank();
    /**
     * Earliest event time recorded by the last successful check; events lying more than
     * timeWindowSamples before it are ignored by checkNotesHit.
     */
    protected long lastTimestamp = 0;
    /**
     * Pitches that both hands need in the current group, filled only in two-hand mode.
     */
    protected Set<Integer> commonPitches = new HashSet();
    /**
     * Age limit used with lastTimestamp, derived from the onset frame size; for a frame size of
     * 1024: 1024*2000/48000 = 42.67, plus 1 = 43.67, truncated to 43.
     */
    protected int timeWindowSamples = (int)((OnsetDetector.getFrameSize() * 2000.0 / 48000.0) + 1);
    /**
     * Group whose note marker is currently visible, so playGroup can hide it before showing the
     * next one.
     */
    protected LinkState currentGroup = null;
    HandGuide handGuide;

    /**
     * Set once the hand-mode popup exists; showHandModeChooser only opens or closes the popup
     * after that.
     */
    boolean handModeShown = false;
    protected List<HandModeItem> phraseItems = new ArrayList<HandModeItem>();
    /**
     * Prompt sounds in load order; onHandModeSelected indexes it by popup position, so positions
     * must stay below the 30 entries loaded.
     */
    protected List<Integer> soundIds = new ArrayList<Integer>();
    protected int keyboardHeight = 140;
    /**
     * Table built in the constructor and used to format records for the debug log.
     */
    protected NoteTable noteScorer = new NoteTable();
    protected int tipPopupBackground = R.drawable.tip_pupop_bg;
    protected int okButtonBackground = R.drawable.teacher_dialog_okbtn_bg;
    /**
     * Read by createScorePanel to decide whether the skip-note button is added above the keyboard.
     */
    protected boolean showSkipButton = true;

    /**
     * Returns true when none of the recognized pitches survives the filters, false when
     * scoreResult is null; an empty or null detected-key set counts as matching. Each pitch is
     * dropped if it is weaker than its offset plus 0.8, starts less than 100 ticks after
     * scoreResult, lasts too briefly for its pitch, or, when expected by the score, falls short of
     * 75% of the expected duration. A pitch that the score expects and that is both stronger and
     * more than a third longer than expected is also dropped when it starts within 320 ticks.
     */
    protected boolean matchRecogResults(SessionData recogResult, SessionData scoreResult) {
        if (scoreResult == null) {
            return false;
        }
        Set<Integer> recogPitches = recogResult.detectedKeys;
        if (recogPitches != null && recogPitches.size() > 0) {
            double ratio = Tuning.ratio;
            Set<Integer> scorePitches = scoreResult.expectedKeys;
            Set<Integer> result = new HashSet<>(recogResult.detectedKeys);
            Iterator<Integer> iterator = recogResult.detectedKeys.iterator();
            while (iterator.hasNext()) {
                int pitch = iterator.next();
                double strength = recogResult.strengthOf(pitch);
                boolean removed = false;
                // Threshold per pitch comes from the service statistics, e.g. an offset of 0.1
                // requires strength of at least 0.9.
                if (strength < pitchOffset.getOffset(pitch) + 0.8) {
                    result.remove(pitch);
                    removed = true;
                }
                long delta = 0L;
                if (!removed) {
                    delta = recogResult.startTick - scoreResult.startTick;
                    if (delta < 100L) {
                        result.remove(pitch);
                        removed = true;
                    }
                }
                double duration = 0.0;
                if (!removed) {
                    duration = recogResult.durationOf(pitch);
                    double target = 2666.0;
                    // Below pitch 58 the minimum is 2666; above it the minimum falls linearly,
                    // e.g. pitch 72 gives 2666 - 2400*14/29 ≈ 1507 and pitch 87 gives 266, before
                    // scaling by Tuning.ratio.
                    target = pitch >= 58 ? -2400.0 * (pitch - 58) / 29.0 + target : target;
                    if (duration < ratio * target) {
                        result.remove(pitch);
                        removed = true;
                    }
                }
                if (!removed && scorePitches.contains(pitch)) {
                    double expectedDuration = scoreResult.durationOf(pitch);
                    double expectedStrength = scoreResult.strengthOf(pitch);
                    if (duration < expectedDuration * 0.75) {
                        result.remove(pitch);
                        removed = true;
                    }
                    if (!removed && expectedStrength < strength && expectedDuration < duration * 0.75) {
                        if (delta <= 320L) {
                            result.remove(pitch);
                            removed = true;
                        }
                    }
                }
                // Once every pitch has been removed the answer is already true, so the remaining
                // pitches need not be examined.
                if (removed && result.size() == 0) {
                    break;
                }
            }
            return result.size() <= 0;
        } else {
            return true;
        }
    }

    protected PitchDetector audioProcessor;
    protected PitchOffset pitchOffset;
    @Override
    protected void onTestCaseChosen(String scoreFile) {
        if (XSRMService.isListening()) {
            XSRMService.stopRecognize(false);
            setPlayStatus(3);
        }
        Config.debugFlag = true;
        ((PracticeScoreView) scoreView).clearAllMarks();
        beats = records.get(currentIndex).entries;
        updateIndex(currentIndex);
        onIndexChanged(currentIndex);
        XSRMService.loadFromFile(scoreFile);
    }

    /**
     * Creates the 48 kHz pitch detector with a 4096-point FFT and takes the per-pitch strength
     * offsets that matchRecogResults uses as thresholds.
     */
    public PracticeScreen3(Activity parent) {
        super(parent);
        noteScorer.buildTable();
        audioProcessor = new PitchDetector(48000, new PitchAnalyzer());
        audioProcessor.setFftSize(4096);
        audioProcessor.setSampleRate(48000);
        logEnabled = true;
        pitchOffset = XSRMService.getStatistics();
    }

    @Override
    protected void onIndexChanged(int newIndex) {
        currentIndex = newIndex;
        noteIndex = 0;
        prepareNotes(noteIndex);
        playGroup(noteIndex);

        noteTracker.clear();
        lastTimestamp = 0;

        if (Config.verbose) {
            XSRMService.setConfigFlags(true, false, false);
        } else {
            XSRMService.setConfigFlags(false, false, false);
        }
        // Warns with a toast when recognition is running without microphone input.
        if (isRecognizing()) {
            if (!XSRMService.isUsingMic()) {
                showToast("意外错误");
            }
        }
    }

    // subclasses could filter
    protected List<LinkState> filterPhrases(List<LinkState> beats) {
        return beats;
    }

    /**
     * Switches to record index, which must be a valid position in records. The record's startPos
     * becomes handMode, and lastResult is cleared so the first frame is never treated as silence.
     * The recognizer is recalibrated and playback volume set to its inverse correction, e.g. a
     * correction of 2.0 gives volume 0.5.
     */
    @Override
    protected void selectPhrase(int index) {
        if (pendingMarks.size() > 0) {
            pendingMarks.clear();
        }
        beats = filterPhrases(records.get(index).entries);
        // The item is played with its own hand(s).
        handMode = records.get(index).startPos;
        lastResult = null;
        recognizer.calibrate();
        XSRMService.setPlaybackVolume(1.0f / recognizer.correction);
        // Persists recognizer state on every third phrase, i.e. for indices 2, 5, 8 and so on.
        if ((index + 1) % 3 == 0) {
            recognizer.save(getContext());
        }
        updateIndex(index);
        onIndexChanged(index);
    }

    @Override
    public void onDestroy() {
        cancelNoteTimer();
        cancelCountdown(this);
        XSRMService.removeScoreListener(engineEvents);
        if (scoreView != null) {
            scoreView.releaseBitmaps();
        }
        resultDelegate = null;
        player.release();
        recognizer.save(getContext());
    }

    /**
     * Kept only to log the tick distance between consecutive results.
     */
    SessionData previousResult = null;
    @Override
    public void onRecogResult(SessionData result) {
        if (logEnabled && Config.verbose) {
            String delta = "";
            if (previousResult != null) {
                delta += result.startTick - previousResult.startTick;
            }
            String msg = "RecogResult, d: " + delta + ": " + ChartBuilder.formatRecord(result,
                    noteScorer);
            if (logEnabled && Config.verbose) {
                debugLog.add(msg);
                // Caps the debug log by emptying it once it holds more than 50 entries.
                if (debugLog.size() > 50) {
                    debugLog.clear();
                }
            }
            msg = "RecogResult, d: " + delta + ": " + ChartBuilder.formatRecord(result,
                    noteScorer);
            previousResult = result;
        }
        setPlayStatus(1);
        if (beats.size() == 0) {
            return;
        }
        if (noteIndex >= beats.size()) {
            // right boundary of the score
            return;
        }
        // Drops an empty, low-confidence frame that follows a completed group before it reaches
        // noteTracker.
        if (lastResult != null && isSilentFrame(result, lastResult)) {
            return;
        }
        noteTracker.addNotes(result);

        LinkState group = beats.get(noteIndex);
        Set<Integer> rightIndices = new HashSet<Integer>();
        Set<Integer> leftIndices = new HashSet<Integer>();
        scoreView.getSoloPiece();

        if ((group.primary != null) && (group.primary.ids != null)) {
            rightIndices = group.primary.ids;
        }
        if ((group.secondary != null) && (group.secondary.ids != null)) {
            leftIndices = group.secondary.ids;
        }
        commonPitches.clear();
        // Only in two-hand mode, pitches required by both hands are collected; e.g. right {60, 64}
        // and left {48, 60} give {60}.
        if (handMode == 3) {
            if (rightIndices.size() > 0 && leftIndices.size() > 0) {
                for (int pitch : rightIndices) {
                    if (leftIndices.contains(pitch)) {
                        commonPitches.add(pitch);
                    }
                }
            }
        }
        boolean ready = true;
        boolean checked = false;
        matchedPitches.clear();
        // The primary-part check passes commonPitches, so shared pitches are matched there without
        // being recorded in the tracker; the secondary check passes null and records them.
        if ((handMode & 1) != 0) {
            if (rightIndices.size() > 0) {
                checked = true;
                ready = checkNotesHit(rightIndices, noteTracker, commonPitches,
                        noteIndex, pendingPitches, matchedPitches);
            }
        }
        boolean flag2 = true;
        boolean checked2 = false;
        if ((handMode & 2) != 0) {
            if (leftIndices.size() > 0) {
                checked2 = true;
                flag2 = checkNotesHit(leftIndices, noteTracker, null,
                        noteIndex, pendingPitches, matchedPitches);
            }
        }
        boolean flag3 = true;
        // When both parts were checked, the primary part is checked again against the matched set
        // that now also holds the secondary part's pitches.
        if (checked && checked2) {
            if (rightIndices.size() > 0) {
                flag3 = checkNotesHit(rightIndices, noteTracker, commonPitches,
                        noteIndex, pendingPitches, matchedPitches);
            }
        }
        if (!ready || !flag2 || !flag3) {
            ready = false;
        }
        // Each checkNotesHit result is true only when the shared matched set equals that part's
        // pending pitches, so an incomplete frame can still have matched some pending pitches.
        if (!ready) {
            Set<Integer> pendingMatchedPitches = new HashSet<>(pendingPitches);
            pendingMatchedPitches.retainAll(matchedPitches);
            if (pendingMatchedPitches.size() > 0) {
                // rangeMarkFlag is passed as the tick limit when locating the score entry to mark
                // for the matched pitches.
                int tickLimit = rangeMarkFlag;
                Set<Integer> indices = new HashSet<>();
                int targetIndex = -1;
                if ((handMode & 1) != 0) {
                    targetIndex = group.matchesSets(true, tickLimit, pendingMatchedPitches, null);
                }
                if ((handMode & 2) != 0) {
                    int secondaryIndex = group.matchesSets(true, tickLimit, null, pendingMatchedPitches);
                    if (targetIndex == -1) {
                        targetIndex = secondaryIndex;
                    }
                }
                if (targetIndex != -1) {
                    indices.add(targetIndex);
                }
                group.collect(indices);
                PieceData d = scoreView.getSoloPiece();
                List<Integer> systemsToUpdate = new ArrayList<>();
                for (int i : indices) {
                    int index = d.getStartTick(i);
                    // Other systems touched by the marked entries are redrawn, and the group's own
                    // system is always added after them.
                    if (index != group.startIndex) {
                        systemsToUpdate.add(index);
                    }
                }
                systemsToUpdate.add(group.startIndex);
                for (int idx2 : systemsToUpdate) {
                    scoreView.invalidateSystem(idx2);
                }
                // Matched pitches stay removed for the rest of this group, so the group completes
                // once every pending pitch has matched in some frame.
                pendingPitches.removeAll(matchedPitches);
                if (pendingPitches.size() == 0) {
                    ready = true;
                }
            }
        }
        if (ready) {
            onNoteFinished(group, rangeMarkFlag);
            lastResult = result;
            int count2 = result.peaks.size();
            for (int i = 0; i < count2; i++) {
                PeakInfo peakInfo = result.peaks.get(i);
                    // Only peaks stronger than 0.6, longer than 2000 and not sustained become
                    // calibration samples.
                    if (peakInfo.strength > 0.6 && peakInfo.duration >
                            2000 && !peakInfo.isSustained) {
                        recognizer.addSample(peakInfo);
                    }
            }
        } else {
            lastResult = null;
        }
    }

    /**
     * Marks the group as done with lastValue as the mark value (rangeMarkFlag for played notes,
     * highlightColor for skipped ones), redraws the affected systems and moves to the next group.
     * After the last group it stops recognition, reports the result and opens the next-phrase or
     * finish dialog.
     */
    private void onNoteFinished(LinkState group, int lastValue) {
        cancelNoteTimer();
        Set<Integer> indices = new HashSet<>();
        int targetIndex = group.matchesWithFlags(true, lastValue, handMode);
        if (targetIndex != -1) {
            indices.add(targetIndex);
        }
        group.collect(indices);

        PieceData d = scoreView.getSoloPiece();
        List<Integer> systemsToUpdate = new ArrayList<>();
        for (int i : indices) {
            int index = d.getStartTick(i);
            if (index != group.startIndex) {
                systemsToUpdate.add(index);
            }
        }
        group.matches(false, handMode);
        systemsToUpdate.add(group.startIndex);
        for (int idx2 : systemsToUpdate) {
            scoreView.invalidateSystem(idx2);
        }
        noteIndex++;
        // playGroup and prepareNotes must see the incremented noteIndex, otherwise the finished
        // group would be shown again.
        if (noteIndex < beats.size()) {
            playGroup(noteIndex);
            prepareNotes(noteIndex);
        } else {
            XSRMService.stopRecognize(false);
            setPlayStatus(3);
            // The final record is the whole-piece entry added by buildPhraseList; e.g. with
            // phraseCount 4, index 3 leads to the finish dialog.
            boolean lastRecord = currentIndex >= phraseCount - 1;
            if (resultDelegate != null) {
                currentResult.end_time = System.currentTimeMillis();
                currentResult.all_finished = lastRecord;
                // Completed phrases are reported with fixed scores of 100 in this mode.
                currentResult.pitch_accuracy = (int) (100);
                currentResult.beat_accuracy = (int) (100);
                currentResult.total_score = Math.floor(100);
                deliverResult();
            }
            if (!lastRecord) {
                showNextPhraseDialog();
            } else {
                showFinishDialog();
                recognizer.save(getContext());
            }
        }
    }

    /**
     * Safe to call repeatedly; the timer is nulled so a later call does nothing.
     */
    protected void cancelNoteTimer() {
        if (noteTimer != null) {
            noteTimer.cancel();
            noteTimer = null;
        }
    }

    /**
     * Pitches of the active parts still unplayed in the current group; filled by prepareNotes and
     * reduced as frames match them.
     */
    protected Set<Integer> pendingPitches = new HashSet<>();
    /**
     * Pitches matched in the current frame, shared by all checkNotesHit calls of that frame.
     */
    protected Set<Integer> matchedPitches = new HashSet<>();

    /**
     * Looks only at pitches that are pending and belong to set. A pitch matches when its first
     * tracked event has enough repetitions (unless the service still has pending results) and
     * passes the hasValue/hasTime checks for keyIndex. Its time must also lie no more than
     * timeWindowSamples before lastTimestamp; e.g. lastTimestamp 1000 with window 43 rejects time
     * 950 and accepts 960. Matched pitches outside set2 are recorded against keyIndex. Returns
     * whether matchedSet equals the pending pitches of set.
     */
    private boolean checkNotesHit(Set<Integer> set, NoteBank tracker, Set<Integer> set2,
                                  int keyIndex, Set<Integer> pendingSet, Set<Integer> matchedSet) {
        Set<Integer> others = new HashSet<>(pendingSet);
        others.retainAll(set);
        long minTime = 0;
        for (int pitch : others) {
            List<NoteEvent> events = tracker.getNotes(pitch);
            if (events == null || events.size() == 0) continue;
            if (!XSRMService.hasPendingResults()) {
                if (events.size() < requiredCount(pitch)) {
                    continue;
                }
            }
            NoteEvent peekInfo = events.get(0);
            // With an entry already stored for this key, the event is skipped only if hasTime
            // holds and it is also older than the window; without one, hasTime alone skips it.
            boolean skip = tracker.hasValue(pitch, keyIndex)
                    ? tracker.hasTime(pitch, peekInfo.time) && lastTimestamp - peekInfo.time > timeWindowSamples
                    : tracker.hasTime(pitch, peekInfo.time);
            if (skip || lastTimestamp - peekInfo.time > timeWindowSamples) {
                continue;
            }
            if (set2 == null || !set2.contains(pitch)) {
                tracker.setEntry(pitch, peekInfo.time, keyIndex);
                if (minTime == 0 || peekInfo.time < minTime) {
                    minTime = peekInfo.time;
                }
            }
            matchedSet.add(pitch);
        }
        // minTime stays 0 when this call recorded no event, so lastTimestamp then becomes 0 if
        // matchedSet already held pitches.
        if (matchedSet.size() > 0) {
            lastTimestamp = minTime;
        }
        return others.equals(matchedSet);
    }

    @Override
    protected void checkVersion() {
        super.checkVersion();
        refreshPhrase();
    }

    @Override
    protected boolean buildPhraseList() {
        records.clear();
        sectionMap.clear();
        int count = summaries.size();
        int kind = 0;
        for (int i = 0; i < count; i++) {
            List<Record> list = new ArrayList<>();
            Summary summary = summaries.get(i);
            if ((summary.fillCount & 1) != 0) {
                Record record = new Record();
                record.label = "第" + PhraseRangeView.chineseNumerals[i] + "乐句" + " /右手练习";
                record.kind = kind++;
                record.summary = summary;
                record.startPos = 1;
                records.add(record);
                list.add(record);
            } else {
                list.add(null);
            }
            if ((summary.fillCount & 2) != 0) {
                Record record1 = new Record();
                record1.label = "第" + PhraseRangeView.chineseNumerals[i] + "乐句" + " /左手练习";
                record1.kind = kind++;
                record1.summary = summary;
                record1.startPos = 2;
                records.add(record1);
                list.add(record1);
            } else {
                list.add(null);
            }
            if (summary.fillCount == 3) {
                Record record2 = new Record();
                record2.label = "第" + PhraseRangeView.chineseNumerals[i] + "乐句" + " /双手练习";
                record2.kind = kind++;
                record2.summary = summary;
                record2.startPos = 3;
                records.add(record2);
                list.add(record2);
            } else {
                list.add(null);
            }
            String label = "第" + PhraseRangeView.chineseNumerals[i] +
                    "乐句" + " ";
            sectionMap.put(label, list);
        }

        // One whole-piece record is always appended last, with startPos equal to the piece's hand
        // mode. Its label and slot are overwritten in the order right, left, both, so handMode 3
        // ends in the both slot.
        PieceData pieceData = scoreView.getSoloPiece();
        Record record10 = new Record();
        record10.startPos = pieceData.handMode;
        List<Record> list1 = new ArrayList<>();
        record10.kind = kind++;
        record10.summary = null;
        if ((pieceData.handMode & 1) != 0) {
            record10.label = "整曲/右手练习";
            list1.add(record10);
            list1.add(null);
            list1.add(null);
        }

        if ((pieceData.handMode & 2) != 0) {
            record10.label = "整曲/左手练习";
            list1.clear();
            list1.add(null);
            list1.add(record10);
            list1.add(null);


        }

        if ((pieceData.handMode == 3)) {
            record10.label = "整曲/双手练习";
            list1.clear();
            list1.add(null);
            list1.add(null);
            list1.add(record10);
        }
        sectionMap.put("整曲", list1);
        records.add(record10);

        // Because the whole-piece record is always added, phraseCount is at least one here.
        phraseCount = records.size();
        return phraseCount > 0;
    }

    @Override
    protected void showHandModePopup() {

        phraseItems.clear();

        setPlayStatus(3);
        for (Map.Entry me : sectionMap.entrySet()) {
            List<Record> records = (List<Record>) me.getValue();
            HandModeItem item = new HandModeItem();
            item.title = (String) me.getKey();

            for (int i = 0; i < records.size(); i++) {
                switch (i) {
                    case 0:
                        // right hand
                        if (records.get(0) != null) {
                            item.showRight = true;
                            item.rightSelected = false;
                            item.rightRecord = records.get(i);
                        }
                        break;
                    case 1:
                        // left hand
                        if (records.get(1) != null) {
                            item.showLeft = true;
                            item.leftSelected = false;
                            item.leftRecord = records.get(i);
                        }
                        break;
                    case 2:
                        // both
                        if (records.get(2) != null) {
                            item.showBoth = true;
                            item.bothSelected = false;
                            item.bothRecord = records.get(i);
                        }
                        break;
                }
            }
            phraseItems.add(item);
        }
        if (phraseItems.size() > 0) {
            phraseItems.get(0).expanded = true;
            // disable the first radio button
            if (phraseItems.get(0).rightRecord != null) {
                phraseItems.get(0).rightSelected = true;
            } else if (phraseItems.get(0).leftRecord != null) {
                phraseItems.get(0).leftSelected = true;
            } else if (phraseItems.get(0).bothRecord != null) {
                phraseItems.get(0).bothSelected = true;
            }
        }

        popupHolder.handModePopup = new SelectHandModePopup(getParentRef(), sectionMap, phraseItems,
                handModeListener);
        popupHolder.handModePopup.setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        popupHolder.handModePopup.setBackground(0);
        popupHolder.handModePopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (handGuide != null) {
                    if (arrowIcon != null) {
                        ViewAnimations.rotateView(arrowIcon, 1000L, 180f, 0);
                    }
                    handGuide.dismiss();
                }
            }
        });
        handModeShown = true;
        showHandModeChooserStart();
    }

    /**
     * Stores the title for later replays. Only delay 2 (used by onActionClick) plays the prompt
     * sounds here. The tip popup needs both a live activity and recording enabled; dismissing it
     * replays the current group's marker.
     */
    protected void showHandModeTip(String tip, int delay) {
        phraseTitle = tip;
        if (delay == 2) {
            playModeSound(Config.enableRecording);
        }
        if (getParentRef() != null && Config.enableRecording) {
            BasePopupWindow window = new SelectHandModeTipPopup(getParentRef(), 4000, tip, 1);
            window.setPopupGravity(Gravity.CENTER).setOutSideDismiss(false).setBackground(0).showPopupWindow();
            window.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    playGroup(noteIndex);
                    setPlayStatus(3);
                }
            });
        }
    }

    /**
     * Plays the prompt, then the hand-mode sound 2800 ms later; modeSoundId -1 means no second
     * sound (the whole-piece case).
     */
    protected void playModeSound(boolean delay) {
        if (delay) {
            soundPool.play(currentSoundId, 1f, 1f, 1, 0, 1f);
            if (modeSoundId != -1) {
                this.postDelayed(new Runnable() {
                    public void run() {
                        soundPool.play(modeSoundId, 1f, 1f, 1, 0, 1f);
                    }
                }, 2800);
            }
        }
    }

    @Override
    protected void loadSounds() {
        Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attributesBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        modeSoundIds.put("left_mode", soundPool.load(parent, R.raw.one_11_1, 0));
        modeSoundIds.put("right_mode", soundPool.load(parent, R.raw.one_11_2, 0));
        modeSoundIds.put("both_mode", soundPool.load(parent, R.raw.one_11_3, 0));
        namedSoundIds.put("one_complete_all", soundPool.load(parent, R.raw.one_9a, 0));
        namedSoundIds.put("one_complete_one", soundPool.load(parent, R.raw.one_8a, 0));
        namedSoundIds.put("next_all_yj", soundPool.load(parent, R.raw.one_12_1, 0));
        namedSoundIds.put("wite_time_1", soundPool.load(parent, R.raw.five_1, 0));
        namedSoundIds.put("wite_time_2", soundPool.load(parent, R.raw.five_2, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_1, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_2, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_3, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_4, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_5, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_6, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_7, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_8, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_9, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_10, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_11, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_12, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_13, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_14, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_15, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_16, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_17, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_18, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_19, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_20, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_21, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_22, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_23, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_24, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_25, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_26, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_27, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_28, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_29, 0));
        soundIds.add(soundPool.load(parent, R.raw.one_10_30, 0));
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {

                }
            }
        });
    }

    @Override
    protected void createScorePanel(int marginBottom, double ratio) {
        Activity context = getParentRef();
        if (context == null) {
            return;
        }
        if (keyboardLayout == null) {
            keyboardLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout
                    .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.addView(keyboardLayout, lp);
            ViewUtils.setMargins2(keyboardLayout, 0, 0, 0, 0);

            keyboardView = new NewKeyBoardView(context, marginBottom, keyboardHeight);
            keyboardView.setId(R.id.h_keyboard);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(marginBottom,
                    keyboardHeight);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            keyboardLayout.addView(keyboardView, lp2);
            if (showSkipButton) {
                skipTextView = new TextView(context);
                skipTextView.setId(R.id.txt_jump_over_node);
                RelativeLayout.LayoutParams hHelpParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
                                .WRAP_CONTENT);
                hHelpParams.addRule(RelativeLayout.ABOVE, keyboardView.getId());
                skipTextView.setPadding(50, 20, 50, 20);
                skipTextView.setText("跳过这个音");
                skipTextView.setTextColor(Color.parseColor("#FF844D"));
                skipTextView.setGravity(Gravity.CENTER);
                skipTextView.setBackground(getResources().getDrawable(R.drawable.r_ff844d_90_stoke));
                keyboardLayout.addView(skipTextView, hHelpParams);
                ViewUtils.setMargins2(skipTextView, 90, 0, 0, 40);
                skipTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        skipNote(view);
                    }
                });
            }
            tipGif = new GifImageView(context);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(200, 220);
            tipGif.setId(R.id.h_gif);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tipGif.setImageResource(R.mipmap.keyboard_tip);
            tipGif.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(tipGif, lp1);
            tipGif.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void applyRecognizeResult(LinkState group) {
        activeIndices.clear();
        if ((handMode & 1) != 0) {
            if (group.primary != null && group.primary.active) {
                activeIndices.addAll(group.primary.ids);
            }
        }
        if ((handMode & 2) != 0) {
            if (group.secondary != null && group.secondary.active) {
                activeIndices.addAll(group.secondary.ids);
            }
        }
        keyboardView.setSelected(activeIndices, null);
    }

    /**
     * True only for a frame with no detected keys whose confidence is under half of the reference;
     * e.g. reference 0.8 gives a threshold of 0.4, so an empty frame at 0.3 is silent.
     */
    protected boolean isSilentFrame(SessionData recogRecord, SessionData scoreRecord) {
        Set<Integer> recogPitches = recogRecord.detectedKeys;
        if (recogPitches == null || recogPitches.size() == 0) {
            double referenceConfidence = scoreRecord.confidence / 2;
            if (recogRecord.confidence < referenceConfidence) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void togglePhraseSelector() {
        super.togglePhraseSelector();
        if (gifTipShown) {
            if (tipGif != null) {
                tipGif.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public XSServiceEnums.PracticeMode getRecogMode() {
        return XSServiceEnums.PracticeMode.NOTE_LEARNING_AI;
    }

    @Override
    protected String getTestCaseStem() {
        return String.format("M1_%d_%d_%d_regr", currentIndex, bookId, pieceId);
    }

    String phraseTitle;
    /**
     * -1 suppresses the delayed second sound in playModeSound.
     */
    int modeSoundId;
    int currentSoundId;
    @Override
    protected void onActionClick(View view) {
        cancelNoteTimer();
        showHandModeTip(phraseTitle, 2);
        super.onActionClick(view);
    }

    @Override
    protected void showHandModeChooser() {
        if ((arrowIcon) != null) {
            ViewAnimations.rotateView(arrowIcon, 1000L, 0, 180f);
        }
        HandGuideBuilder builder = new HandGuideBuilder();
        builder.setTargetView(guideAnchor).setAlpha(150).setCornerRadius(90).setPadding(0);
        handGuide = builder.create();
        handGuide.show(getParentRef());
        if (handModeShown) {
            if (popupHolder.handModePopup.isShowing()) {
                popupHolder.handModePopup.dismiss();
            } else {
                popupHolder.handModePopup.showPopupWindow(popupAnchor);
            }
        }
    }

    /**
     * Chooses the first record's title and the sounds for the popup's current mode code. A code
     * containing "-" plays the whole-piece prompt with no mode sound. Otherwise the first numbered
     * prompt plays, followed by the sound for the code's last digit (1 right, 2 left, 3 both).
     * After 500 ms it plays them and shows the tip without replaying sound.
     */
    protected void showHandModeChooserStart() {
        if (records.size() < 1) {
            return;
        }
        final String title = phraseTitle = records.get(0).label;
        String code = popupHolder.handModePopup.buildModeCode();
        if (code.contains("-")) {
            currentSoundId = namedSoundIds.get("next_all_yj");
            modeSoundId = -1;
        } else {
            currentSoundId = soundIds.get(0);
            if (code.endsWith("1")) {
                handModeSoundId = modeSoundIds.get("right_mode");
            } else if (code.endsWith("2")) {
                handModeSoundId = modeSoundIds.get("left_mode");
            } else if (code.endsWith("3")) {
                handModeSoundId = modeSoundIds.get("both_mode");
            }
            modeSoundId = handModeSoundId;
        }
        this.postDelayed(new Runnable() {
            public void run() {
                playModeSound(Config.enableRecording);
                showHandModeTip(title, 0);
            }
        }, 500);
    }

     /**
      * Keeps its previous value when neither the mode code nor the title selects a hand sound.
      */
     int handModeSoundId = -1;

    SelectHandModePopup.HandModeListener handModeListener = new SelectHandModePopup.HandModeListener() {
        @Override
        public void onHandModeSelected(int position, int hand, String title) {
            if (promptView != null) {
                promptView.setText(title);
            }
            selectPhrase((hand));
            showHandModeTip(title, 1);

            if (title.contains("右手")) {

                handModeSoundId = modeSoundIds.get("right_mode");
            } else if (title.contains("左手")) {
                handModeSoundId = modeSoundIds.get("left_mode");
            } else if (title.contains("双手")) {
                handModeSoundId = modeSoundIds.get("both_mode");
            }
            modeSoundId = handModeSoundId;

            if (position != -1) {
                currentSoundId = soundIds.get(position);
            } else {
                currentSoundId = namedSoundIds.get("next_all_yj");
                modeSoundId = -1;
            }
            playModeSound(Config.enableRecording);
        }
    };

    /**
     * Status 2 is set before the activity check, so it applies even when no dialog can be shown.
     * Continue restarts from phrase 0; exit leaves the practice.
     */
    protected void showFinishDialog() {
        setPlayStatus(2);
        Activity context = getParentRef();
        if (context == null) {
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(Config.verbose);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(R.layout.xs_dialog_finish_one_phrase);
        Button continueButton = (Button) window.findViewById(R.id.xs_btnTryAgain);
        Button exitButton = (Button) window.findViewById(R.id.xs_btnExit);

        scaleDialogButtons(window, new Button[] {continueButton, exitButton});

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                currentIndex = 0;
                selectPhrase(0);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                exitPractice();
            }
        });
    }

    /**
     * Offers retry of the current phrase or moving to the next. Each button cancels the countdown
     * first, so a later tick cannot select a phrase a second time. The countdown starts at 3,
     * first ticks after 1000 ms and then every 1000 ms, relabelling the next button until it
     * advances on its own.
     */
    protected void showNextPhraseDialog() {
        Activity context = getParentRef();
        if (context == null) {
            return;
        }
        setScoreSrollable(true);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(Config.verbose);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(R.layout.xs_dialog_next_phrase);
        Button continueButton = (Button) window.findViewById(R.id.xs_btnTryAgain);
        Button exitButton = (Button) window.findViewById(R.id.xs_btnNextPhrase);

        scaleDialogButtons(window, new Button[] {continueButton, exitButton});
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelCountdown(PracticeScreen3.this);
                alertDialog.dismiss();
                selectPhrase(currentIndex);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelCountdown(PracticeScreen3.this);
                alertDialog.dismiss();
                selectPhrase(currentIndex + 1);
            }
        });
        countdownSeconds = 3;
        countdownTimer = new Timer();
        countdownTimer.schedule(new CountdownTask(this, alertDialog,
                        exitButton),
                1000, 1000);
    }

    /**
     * Static and taking the screen so CountdownTick can stop the countdown it belongs to; calling
     * it with no timer does nothing.
     */
    static void cancelCountdown(PracticeScreen3 server) {
        if (server.countdownTimer != null) {
            server.countdownTimer.cancel();
            server.countdownTimer = null;
        }
    }

    @Override
    protected void saveRecording(View view) {
        XSRMService.stopRecognize(false);
        String baseName = "XSRM_" + String.valueOf(System.currentTimeMillis() / 1000) + "_" +
                getTestCaseStem();
        String xmlName = baseName + ".xml";
        String wavName = baseName + ".wav";
        if (XSRMService.saveWithMarks(xmlName, wavName, pendingMarks)) {
            if (getParentRef() == null) {
                return;
            }
            Toast.makeText(getParentRef(), wavName + " 已保存", Toast.LENGTH_SHORT).show();
        } else {
            if (getParentRef() == null) {
                return;
            }
            Toast.makeText(getParentRef(), "无法保存 " + wavName , Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void replayPhrase() {
        playGroup(noteIndex);
    }

    /**
     * index must be within beats. Hides the previous group's marker and places the new one at the
     * left edge of the combined bounds of both parts. It scrolls to the group's system and lights
     * its keys, then restarts the 5000 ms hint timer only while the service is listening.
     */
    protected void playGroup(int index) {
        if ((beats == null) || (beats.size() == 0)) {
            return;
        }
        LinkState group = beats.get(index);
        if (currentGroup != null) {
            scoreView.systemViews.get(currentGroup.startIndex).setNoteVisibility(false);
        }
        ScoreView2 systemView = scoreView.systemViews.get(group.startIndex);

        BoundingBox box = new BoundingBox();
        box.reset();

        if (group.primary != null) {
            group.primary.expandBounds(box);
        }
        if (group.secondary != null) {
            group.secondary.expandBounds(box);
        }

        systemView.positionNote(box.left);
        systemView.setNoteVisibility(true);

        scoreView.scrollToSystem(group.startIndex, false);
        currentGroup = group;
        applyRecognizeResult(group);
        cancelNoteTimer();
        if (scoreView != null) {
            scoreView.systemViews.get(group.startIndex)
                    .stopBlinkAnimation();
            tipGif.setVisibility(View.INVISIBLE);
        }
        if (XSRMService.isListening()) {
            noteTimer = new Timer();
            noteTimer.schedule(new DelayedShowTask(this, group), 5000);
        }
    }

    /**
     * Finishes the current group as if played, marking it with highlightColor; does nothing once
     * every group is done.
     */
    protected void skipNote(View view) {
        if (noteIndex < beats.size()) {
            onNoteFinished(beats.get(noteIndex), highlightColor);
        }
    }

    /**
     * Resets the pending set to the ids of each active part that handMode allows; e.g. in mode 1
     * only the primary ids are pending.
     */
    protected void prepareNotes(int index) {
        pendingPitches.clear();
        matchedPitches.clear();
        LinkState entry = beats.get(index);
        if ((handMode & 1) != 0) {
            if (entry.primary != null && entry.primary.active) {
                pendingPitches.addAll(entry.primary.ids);
            }
        }
        if ((handMode & 2) != 0) {
            if (entry.secondary != null && entry.secondary.active) {
                pendingPitches.addAll(entry.secondary.ids);
            }
        }
    }

    /**
     * Touch start point and a flag saying whether the current gesture still counts as a tap on the
     * score.
     */
    float touchStartX = 0;
    float touchStartY = 0;
    boolean scrollable = true;

    /**
     * Counts as movement beyond 3 pixels vertically; e.g. a start at y 100 and a move to y 104
     * differ by 4.
     */
    private boolean hasMovedVertically(PointF touchStart, MotionEvent event) {
        return Math.abs(event.getY() - touchStart.y) > 3.0F;
    }

    @Override
    protected void onRangeSelected() {
        scoreView.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchStartX = 0;
                        touchStartY = 0;
                        if (scrollable) {
                            popupAnchor.getHeight();
                            togglePhraseSelector();
                        }
                        scrollable = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        scrollable = !hasMovedVertically(new PointF(touchStartX, touchStartY),
                                event);
                        break;
                }
                return view.onTouchEvent(event);
            }
        });
    }
}
