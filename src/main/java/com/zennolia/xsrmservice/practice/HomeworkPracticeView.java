/*
 * Runs homework practice on top of MusicPerformAIView, stepping through XSPracticeTask entries by
 * currentIndex. onNotesReady drives setup: prepareSegments builds one Record per task and loads
 * the cue sounds, then initRecord runs for each record, a start task is chosen and onScreenShown
 * reveals the start button. A finished attempt arrives through scheduleResult, which after its
 * delay calls handleResult. handleResult grades the score against the task's passing score, counts
 * passes and opens a popup whose button leads to the report, another repeat, the next task or
 * exit. Once allFinished is set, playing is blocked and back presses exit.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.Helppopup;
import com.zennolia.xsrmservice.holy.popupdialog.homework.HomeworkCompletePopup;
import com.zennolia.xsrmservice.holy.popupdialog.homework.HomeworkNotCompletePopup;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Summary;

import java.util.List;

public class HomeworkPracticeView extends MusicPerformAIView {
    /**
     * Set by handleResult when no unfinished task is left; onPauseClick then refuses to play, and
     * back presses exit practice.
     */
    private boolean allFinished;
    /**
     * Becomes true only after onNotesReady has built at least one record; until then canChangeTask
     * refuses every switch.
     */
    protected boolean hasTasks;

    /**
     * Popup callback used when a task is done but others remain: action 0 opens the report; any
     * other action refreshes the spinner and reselects currentIndex, which handleResult has
     * already moved to the next task, so its counts load.
     */
    private void refreshAfterPopup(int action) {
        if (action == 0) {
            showReport();
            return;
        }
        int selected = this.currentIndex;
        this.phraseAdapter.notifyDataSetChanged();
        this.phraseSpinner.setSelection(selected);
        this.onPhraseSelected(this.currentIndex);
    }

    /**
     * Rebuilds summaries and records from tasks, one record per task in task order, so a record's
     * index matches its task's index. It returns false when there are no tasks, which makes
     * onNotesReady stop before marking hasTasks.
     */
    @Override
    protected boolean prepareSegments() {
        this.summaries.clear();
        this.records.clear();
        int segEnd;
        int segStart;
        segEnd = this.tasks.size();
        for (segStart = 0; segStart < segEnd; ++segStart) {
            Summary vsummary = null;
            Record record;

            XSPracticeTask vtask = this.tasks.get(segStart);
            if (vtask.has_selection) {
                Summary seg = new Summary();
                seg.firstLevel = -1;
                seg.lastLevel = vtask.start_index;
                seg.firstCode = -1;
                seg.lastCode = vtask.end_index;
                // The note range is inclusive at both ends, so the end gets one added for subList:
                // start_index 4 and end_index 9 give subList(4, 10), six notes. Indices outside
                // notes make subList throw.
                seg.items = this.notes.subList(seg.lastLevel, seg.lastCode + 1);
                seg.fillCount = vtask.hand_mode;
                vsummary = seg;

                this.summaries.add(seg);
                record = new Record();
                // kind is read before the add, so it equals the record's own position in records.
                record.kind = this.records.size();
            } else {
                record = new Record();
                record.kind = this.records.size();
            }
            // Tasks without a selection keep a null summary.
            record.summary = vsummary;
            // startPos carries the task's hand mode; onPauseClick uses it as the play mode.
            record.startPos = vtask.hand_mode;

            this.records.add(record);
        }
        // Cue sounds are loaded only when a parent activity is present.
        Activity activity = this.getParentRef();
        if (activity != null) {

            SoundPool sound;
            // API 21 and later configure the pool through AudioAttributes on the music stream;
            // older versions use the legacy constructor with one stream on STREAM_MUSIC (3).
            if (Build.VERSION.SDK_INT >= 21) {
                SoundPool.Builder builder = new SoundPool.Builder();
                // With a single stream, a new cue can cut off one that is still playing.
                builder.setMaxStreams(1);
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setAudioAttributes(attrBuilder.build());
                sound = builder.build();
            } else {
                sound = new SoundPool(1, 3, 0);
            }
            this.soundPool = sound;
            // The map keys are the names later passed to soundIds.get before play, so they must
            // match exactly. Loading is asynchronous, and SoundLoadListener hears when each load
            // completes.
            this.soundIds.put("homework_come_in", this.soundPool.load(activity, R.raw.homework_come_in, 0));
            this.soundIds.put("homework_invalid", this.soundPool.load(activity, R.raw.homework_invalid, 0));
            this.soundIds.put("one_task_complete_all", this.soundPool.load(activity, R.raw.oen_task_complete_all, 0));
            this.soundIds.put("one_task_complete", this.soundPool.load(activity, R.raw.one_task_complete, 0));
            this.soundIds.put("wite_time_1", this.soundPool.load(activity, R.raw.five_1, 0));
            this.soundIds.put("wite_time_2", this.soundPool.load(activity, R.raw.five_2, 0));
            this.soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
        }
        return this.records.size() > 0;
    }

    /**
     * Called on the UI thread from scheduleResult. A score below passingScore shows the
     * not-complete popup and counts nothing. A pass adds one to the task's practiced_count and to
     * completedCount, copies the task's range, hand and counts into the result, and picks a star
     * count: above 79 gives 3, above 59 gives 2, 55 or more gives 1, else 0. So 80 gives 3, 60
     * gives 2, 57 gives 1 and 54 gives 0.
     */
    protected void handleResult(final XSRMPracticeResult result) {

        XSPracticeTask task = this.tasks.get(this.currentIndex);

        if (result.total_score < task.passingScore) {
            showNotCompletePopup();
            return;
        }

        Log.e("XSRMService", "taskID-->" + task.task_id);

        ++task.practiced_count;
        ++this.completedCount;
        this.updateProgressText();
        int star = 0;
        XSPracticeTask prevTask = this.tasks.get(this.currentIndex);
        this.updateTask(prevTask);
        // The result carries the counts after the increment, for example practiced_count 2 of
        // total_count 3.
        result.has_selection = prevTask.has_selection;
        result.start_index = prevTask.start_index;
        result.end_index = prevTask.end_index;
        result.hand_mode = prevTask.hand_mode;
        result.practiced_count = prevTask.practiced_count;
        result.total_count = prevTask.total_count;
        double score = result.total_score;
        if (score > 79D) {
            star = 3;
        } else if (score > 59D) {
            star = 2;
        } else if (score >= 55D) {
            star = 1;
        }


        // Reaching the task's total, for example 3 of 3, ends this task; otherwise the else branch
        // just asks for another repeat.
        if (this.completedCount >= this.totalCount) {
            this.allFinished = false;

            int index = this.currentIndex + 1;
            this.currentIndex = index;

            int size = this.tasks.size();
            int i;
            // Searches only forward from the next task for the first one not finished.
            for (i = index; i < size; ++i) {
                XSPracticeTask phrase = this.tasks.get(i);
                if (!phrase.isFinished()) {
                    index = i;
                    break;
                }
            }
            // The loop ends with i equal to size only when it found nothing, including when the
            // current task was last.
            if (i == size) {
                index = -1;
            }
            if (index == -1) {
                // With nothing ahead, KeyboardScreen.loadPhrases picks from the whole list; -1
                // from it means every task is done.
                index = KeyboardScreen.loadPhrases(this.tasks);
            }


            if (index == -1) {
                this.allFinished = true;
            }
            if (index != -1) {
                this.currentIndex = index;
            }
            if (this.currentIndex >= this.tasks.size()) {
                this.allFinished = true;
            }

            BasePopupWindow allCompletePopup;
            final int finalStar = star;
            if (this.allFinished) {
                result.all_finished = true;

                // Resets to the first task, so the final message shows that task's hand and count.
                this.currentIndex = 0;

                int hand_mode = this.tasks.get(this.currentIndex).hand_mode;
                String hand_mode_str = "";
                // Hand modes 3, 2 and 1 name both hands, the left hand and the right hand; any
                // other value leaves the hand text empty.
                if (hand_mode == 3) hand_mode_str = "双手练习";
                else if (hand_mode == 2) hand_mode_str = "左手练习";
                else if (hand_mode == 1) hand_mode_str = "右手练习";
                int count = this.tasks.get(this.currentIndex).total_count;
                StringBuilder message = new StringBuilder("太棒了\n" + hand_mode_str + count + "遍");
                message.append(",全部完成!");

                this.updatePlayStatus(1, false);

                soundPool.play(soundIds.get("one_task_complete_all"), (float) 1, (float) 1, 0, 0, (float) 1);

                allCompletePopup = new HomeworkCompletePopup(
                        this.getParentRef(),
                        finalStar, message + "", "确认", action -> onFinishPopupResult(action));
            } else {
                if (this.currentIndex >= this.tasks.size()) return;

                soundPool.play(soundIds.get("one_task_complete_all"), (float) 1, (float) 1, 0, 0, (float) 1);

                allCompletePopup = new HomeworkCompletePopup(
                        this.getParentRef(), finalStar,
                        "太棒了\n这首曲目的作业已全部完成!\n \n", "确认", action -> refreshAfterPopup(action));
            }
            // The popup cannot be dismissed by tapping outside, so one of its buttons must be
            // chosen; gravity 17 is Gravity.CENTER.
            allCompletePopup.setOutSideDismiss(false);
            allCompletePopup.setPopupGravity(17);
            allCompletePopup.showPopupWindow();


        } else {
            // This cue plays only when Config.enableRecording is on, unlike the one for a finished
            // task.
            if (Config.enableRecording) {
                soundPool.play(soundIds.get("one_task_complete"), (float) 1, (float) 1, 0, 0, (float) 1);
            }
            StringBuilder message = new StringBuilder("您已完成一遍弹奏,继续加油吧!");
            this.updatePlayStatus(1, false);
            BasePopupWindow popup = new HomeworkCompletePopup(
                    this.getParentRef(), star, message + "", "继续练习", action -> onContinuePopupResult(action));
            popup.setOutSideDismiss(false);
            popup.setPopupGravity(17);
            popup.showPopupWindow();


        }
    }

    @Override
    protected void onActionClick(View v) {
        // Ends the recognition session before the screen is reset and the current task is
        // reselected, then the base handler runs.
        XSRMService.stopSession();
        this.updateTrialButton();
        this.resetSegment();
        this.onPhraseSelected(this.currentIndex);
        this.setRecognizeEnabled(true);
        this.refreshPlayState();
        super.onActionClick(v);
    }

    /**
     * Works as a toggle: while recognition is listening it stops it; otherwise it takes the play
     * mode from the record's startPos (the task's hand mode) and starts the current task.
     */
    @Override
    protected void onPauseClick(View v) {
        if (this.allFinished) {
            this.showTip("您已完成作业请退出练习吧", 2500);
            return;
        }

        if (XSRMService.isListening()) {
            this.stopRecognition();
            XSRMService.stopRecognize(true);
        } else {
            this.playMode = this.records.get(this.currentIndex).startPos;
            this.selectPhrase(this.currentIndex);
            if (this.phraseSelectorOpen) {
                this.togglePhraseSelector();
            }
            if (this.noRepeatHintPending) {
                // 8 is View.GONE.
                this.noRepeatHintLabel.setVisibility(8);
                this.noRepeatHintPending = false;
            }
            this.updatePlayButtons();
        }
    }

    @Override
    protected boolean canChangeTask() {
        if (!this.hasTasks) {
            return false;
        }
        if (XSRMService.isListening()) {
            this.showTip("请结束当前作业后再进行作业切换", 2500);
            return false;
        }
        return true;
    }

    /**
     * Configures the shared view flags for homework mode and a grey progress bar with its own
     * drawables.
     */
    public HomeworkPracticeView(Activity activity) {
        super(activity);
        this.countLabel = "作业遍数";
        this.showLabel = true;
        this.autoPlay = false;
        this.showHint = false;
        this.keepScreenOn = false;
        this.showProgress = true;
        this.recordEnabled = false;
        this.playOnStart = true;
        this.showControls = true;
        this.stopOnComplete = false;
        this.allowSeek = false;
        this.useTempo = true;
        this.loopPlayback = true;
        this.pauseOnExit = true;
        this.scrollLocked = false;
        this.highlightNotes = true;
        this.autoScroll = true;
        this.fadeHint = true;
        this.progressStyle = new ProgressStyle();
        this.progressStyle.backgroundRes = R.drawable.xs_progress_21janbg;
        this.progressStyle.foregroundRes = R.drawable.xs_progress_21janfg;
        this.progressStyle.color = Color.argb(255, 158, 154, 148);

    }

    /**
     * Writes "current homework: <hand><total_count> times" into phraseLabel, using the same hand
     * mapping as handleResult.
     */
    private void setLeabText(int currentIndex) {
        XSPracticeTask task = this.tasks.get(currentIndex);
        String hand_mode_str = "";
        if (task.hand_mode == 3) hand_mode_str = "双手";
        else if (task.hand_mode == 2) hand_mode_str = "左手";
        else if (task.hand_mode == 1) hand_mode_str = "右手";
        String label = "当前作业: " + hand_mode_str + task.total_count + "遍";
        this.phraseLabel.setText(label);
    }

    /**
     * Callback of the popup shown after a pass that needs more repeats: action 0 opens the report;
     * any other action resets and restarts practice on the same task.
     */
    private void onContinuePopupResult(int action) {
        if (action == 0) {
            this.showReport();
        } else {
            this.resetPractice();
            this.restartPractice();
        }
    }

    /**
     * Callback of the all-finished popup: action 0 opens the report; any other action leaves
     * practice.
     */
    private void onFinishPopupResult(int action) {
        if (action == 0) {
            this.showReport();
        } else {
            this.exitPractice();
        }
    }

    @Override
    protected void showNotCompletePopup() {
        // The failure cue plays whether or not recording is enabled.
        soundPool.play(soundIds.get("homework_invalid"), (float) 1, (float) 1, 0, 0, (float) 1);

        StringBuilder message = new StringBuilder("您的弹奏未到及格 \n 此次弹奏不计入遍数，继续加油吧!");
        BasePopupWindow popup = new HomeworkNotCompletePopup(this.getParentRef(),
                message + "");
        popup.setOutSideDismiss(false);
        popup.setPopupGravity(17);
        popup.showPopupWindow();
    }

    @Override
    protected void onPracticeStart() {
        if (this.resultDelegate != null) {
            this.resultDelegate.playVideo(1);
        }
    }

    /**
     * Posts to this view's message queue, so the delegate is called on the UI thread. The id of the
     * task played is attached first, before handleResult (posted too) moves currentIndex on.
     */
    @Override
    protected void publishResult() {
        if (this.resultDelegate == null) return;
        if (tasks != null) {
            practiceResult.taskId = tasks.get(currentIndex).task_id;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                resultDelegate.onPracticeResult(practiceResult);

            }
        });
    }

    /**
     * After the base report is shown, the title, feedback, help and phrase label views are hidden;
     * onBackButton makes the last three visible again.
     */
    @Override
    protected void showReport() {
        super.showReport();
        if (this.reportTitleView != null) {
            this.reportTitleView.setVisibility(8);
        }
        if (this.feedbackIcon != null) {
            this.feedbackIcon.setVisibility(8);
        }
        if (this.helpIcon != null) {
            this.helpIcon.setVisibility(8);
        }

        if (this.phraseLabel != null) {
            this.phraseLabel.setVisibility(8);
        }
    }

    @Override
    protected void onBackButton(View v) {
        // When everything is finished, leaving the report exits practice, and the rest of the
        // method still runs.
        if (this.allFinished && this.inReport) {
            this.exitPractice();
        }
        if (this.inReport) {
            this.helpIcon.setVisibility(View.VISIBLE);
            this.feedbackIcon.setVisibility(View.VISIBLE);
            if (this.phraseLabel != null) {
                this.phraseLabel.setVisibility(View.VISIBLE);
            }
            // Only the help and feedback icons are restored without a null check here, so both
            // must exist once the report has been opened.
            setPlayStatus(2);

        }
        super.onBackButton(v);
    }

    /**
     * Puts a centred TextView label in place of a spinner. Only height is used from the layout
     * values. With a null container, the existing phraseLabel just gets new layout parameters, so
     * it must already exist.
     */
    @Override
    protected void addPhraseSpinner(RelativeLayout container, double left, double height, double top, double width) {
        Activity activity = this.getParentRef();
        if (activity == null) {
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, (int) height);
        params.leftMargin = 20;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (container != null) {
            this.phraseLabel = new TextView(activity);
            this.phraseLabel.setId(R.id.id_m_labelPhrase);
            this.phraseLabel.setBackgroundResource(R.drawable.m_label_phrase_bg);
            container.addView(this.phraseLabel, params);
        } else {
            this.phraseLabel.setLayoutParams(params);
        }
        this.phraseLabel.setPadding(60, 0, 60, 0);
        this.phraseLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        this.phraseLabel.setTextColor(Color.parseColor("#3A3A3A"));
        this.phraseLabel.setGravity(17);
    }

    @Override
    protected void scheduleResult(final XSRMPracticeResult result, long delayMillis) {

        // The delay runs on this view's UI queue; the score is truncated, so 87.6 is stored as 87.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissResultPopup();
                finalScore = (int) result.total_score;
                handleResult(result);
            }
        }, delayMillis);

    }

    @Override
    protected void updateLayout(LayoutInfo layoutInfo, double scale) {
        super.updateLayout(layoutInfo, scale);

        // Removing these views from visibleViews keeps the base layout from showing them again;
        // the side panels are also hidden right away.
        this.visibleViews.remove(this.tipView);
        this.visibleViews.remove(this.rightPanel);
        this.visibleViews.remove(this.leftPanel);
        if (this.leftPanel != null) {
            this.leftPanel.setVisibility(View.GONE);
        }
        if (this.rightPanel != null) {
            this.rightPanel.setVisibility(View.GONE);
        }

    }

    @Override
    public void onNotesReady(List<Summary> phrases, List<LinkState> notes) {
        this.summaries = phrases;
        this.notes = notes;

        // Without a parent activity no sound pool can be built, so setup stops before any record
        // exists.
        if (this.getParentRef() == null) return;
        if (!this.prepareSegments()) {
            return;
        }
        int count = this.records.size();
        for (int i = 0; i < count; ++i) {
            this.initRecord(i);
        }
        this.hasTasks = true;

        // Starts on whichever task loadPhrases returns, or on the first task when it returns -1.
        int index = KeyboardScreen.loadPhrases(this.tasks);
        if (index == -1) {
            index = 0;
        }

        if (index >= 0) {
            this.setLeabText(index);
        }
        // The start task, whichever it is, gets onPhraseSelected here as well as the label.
        if (index >= 0) {
            this.onPhraseSelected(index);
        }
        this.onScreenShown();
    }

    @Override
    protected void updateTrialButton() {
        // Outside practice mode 3 the trial control is turned off and its text goes back to
        // "audition".
        if (this.practiceMode != 3) {
            if (this.trialIcon != null) {
                this.setViewOff(this.trialIcon);
                this.trialText.setText("试听");
            }
        }
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.MUSIC_PERFORM_TASK;
    }

    @Override
    protected String getPlayModeName() {
        return "MusicPerformTask";
    }

    @Override
    protected double getProgressHeightFactor() {
        return 3.75;
    }

    /**
     * Only the first task is checked: with a selection from 4 to 9, bookId 12 and pieceId 3, the
     * stem is "(4,9)M4_12_3_regr"; without a selection it is "M4_12_3_regr".
     */
    @Override
    protected String getTestCaseStem() {
        String phrase = "";
        if (this.tasks.size() > 0) {
            XSPracticeTask task = this.tasks.get(0);
            if (task.has_selection) {
                phrase = String.format("(%d,%d)", task.start_index, task.end_index);
            }
        }
        return String.format("%sM4_%d_%d_regr", phrase, bookId, pieceId);
    }

    @Override
    protected String getTestCaseStemForLoad() {
        return String.format("M4_%d_%d_regr", bookId, pieceId);
    }

    @Override
    protected void showHelpPopup(View view) {
        this.flashViewPressed(view);
        Activity activity = this.getParentRef();
        if (activity == null) {
            return;
        }
        BasePopupWindow popup = new Helppopup(activity, this.helpPopupListener,
                this.helpIconResIds);
        // In the report the help popup is pinned to the right; otherwise it is anchored to the
        // help icon.
        if (this.inReport) {
            popup.setPopupGravity(Gravity.RIGHT);
            popup.showPopupWindow();
        } else {
            popup.showPopupWindow(this.helpIcon);
        }
    }

    @Override
    protected void onPhraseSelected(int index) {
        super.onPhraseSelected(index);

        this.currentIndex = index;
        XSPracticeTask task = this.tasks.get(index);
        // The task's hand is the screen's (the start button plays the task's item, of that hand).
        this.handMode = task.hand_mode;
        // Progress counts come from the selected task, so switching tasks shows that task's
        // practiced and total counts.
        this.completedCount = task.practiced_count;
        this.totalCount = task.total_count;
        this.updateProgressText();
    }

    @Override
    public void onBackPressed() {

        // exitPractice runs first when everything is finished, then the base back handling still
        // runs.
        if (this.allFinished) this.exitPractice();

        super.onBackPressed();
    }

    @Override
    protected void setPlayMode(int mode) {
        // Also sets the static ChartConfig.mode, which every user of that class shares.
        com.zennolia.xsrmservice.chart.ChartConfig.mode = mode;
        this.playMode = mode;
    }

    /**
     * Left empty, so selection changes are ignored and note ranges come only from the tasks.
     */
    @Override
    protected void setSelectionMode(int mode) {
    }

    @Override
    protected void onScreenShown() {
        // With recording enabled, the entrance cue plays after 500 ms and the start button appears
        // after 3000 ms; otherwise the start button shows at once.
        if (Config.enableRecording) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(soundIds.get("homework_come_in"), (float) 1, (float) 1, 0, 0, (float) 1);
                }
            }, 500);
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startButton.setVisibility(View.VISIBLE);
                }
            }, 3000);

        } else {
            this.startButton.setVisibility(View.VISIBLE);
        }
        // Turns a tap on the score into a toggle of the phrase selector. DOWN stores the start
        // point; each MOVE recomputes whether the finger is still near it, so returning near the
        // start counts as a tap again. UP toggles the selector only for a tap, resets the flag and
        // checks scrolling 10 ms later. The event is still passed to the view, so scrolling keeps
        // working.
        this.scoreView.scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        touchInside = !isTouchMoved(new PointF(touchDownX, touchDownY), event);
                        break;

                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        touchDownX = 0;
                        touchDownY = 0;
                        if (touchInside) {
                            togglePhraseSelector();
                        }
                        touchInside = true;
                        scoreView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scheduleScrollCheck();
                            }
                        }, 10);
                        break;

                }
                return v.onTouchEvent(event);
            }
        });
    }
}
