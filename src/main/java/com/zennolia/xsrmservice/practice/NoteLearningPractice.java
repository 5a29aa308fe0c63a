/*
 * Runs a list of XSPracticeTask assignments as a repeat-count practice screen. buildPhraseList
 * turns each task into a Record, plus a Summary of its note range when the task is segmented.
 * onPhraseSelected loads the chosen task's practiced and total counts into the progress bar and
 * label. After each pass, showFinishDialog raises both counts and then either offers to continue,
 * which restarts through onActionClick, or announces that all passes are done and exits.
 * startIndex is the shared state that ties selection, the finish dialog and deliverResult to the
 * same task. loadSounds registers the two completion sounds under the names that showFinishDialog
 * plays.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMService;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteAllPopup;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteOnePopup;
import com.zennolia.xsrmservice.holy.popupdialog.Helppopup;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Summary;

public class NoteLearningPractice extends NoteLearningRangeAIView {
    /**
     * Sets the inherited feature flags: range and multi-selection, progress and hint are on,
     * recording is allowed, and most buttons, the title, countdown, autoplay and demo are off. The
     * progress bar uses its own background and foreground drawables and a grey colour.
     */
    public NoteLearningPractice(Activity context) {
        super(context);
        countLabelPrefix = "作业遍数  ";
        allowRangeSelect = true;
        allowMultiSelect = true;
        showProgress = true;
        showHint = true;
        showSkipButton = false;
        showTitle = false;
        showCountdown = false;
        showBackButton = false;
        autoPlay = false;
        showHelpButton = false;
        showRepeat = false;
        showCountdown = false;
        showDemo = false;
        showStartButton = false;
        enableHint = false;
        recordingAllowed = true;
        showCompleteCount = false;

        ProgressStyle progressStyle = new ProgressStyle();
        this.progressStyle = progressStyle;
        progressStyle.backgroundRes = R.drawable.xs_progress_21janbg;
        progressStyle.foregroundRes = R.drawable.xs_progress_21janfg;
        progressStyle.color = Color.argb(0xff, 0x9e, 0x9a, 0x94);
    }


    /**
     * Builds the label text as a prefix, a hand word and the task's total_count. hand_mode 3, 2
     * and 1 pick both, left and right hand; any other value leaves the hand word empty. For
     * example, hand_mode 2 with total_count 5 gives "当前作业: 左手5遍".
     */
    private void setLeabText(XSPracticeTask task) {
        String title = "";
        int handMode = task.hand_mode;// HandMode
        if (handMode == 3) {
            title = "双手";
        } else if (handMode == 2) {
            title = "左手";
        } else if (handMode == 1) {
            title = "右手";
        }
        title = "当前作业: "+title + task.total_count+"遍";
        phraseLabel.setText(title);
    }
    @Override
    protected void onActionClick(View view) {
        // Restarts only when a range is selected and unsavedChanges is set. It clears the
        // selection and segment marks before opening a fresh result, so the new pass replays from
        // the current task's startIndex.
        if (rangeSelected && unsavedChanges) {
            selectedNotes.clear();
            segmentMarks.clear();
            flashViewPressed(view);
            startNewResult();
            startPhrase(startIndex);
        }
    }

    @Override
    protected void onIndexChanged(int index) {
        super.onIndexChanged(index);
        // A new result and play status 1 start only while the microphone is in use; otherwise a
        // delayed error tip is shown instead.
        if (XSRMService.isUsingMic()) {
            startNewResult();
            setPlayStatus(1);
        }else {
            showDelayedTip("意外错误");
        }
    }

    @Override
    protected void onPhraseSelected(int index) {
        super.onPhraseSelected(index);
        // startIndex remembers the current task; showFinishDialog and deliverResult both read it
        // back.
        startIndex = index;
        XSPracticeTask task = tasks.get(index);
        completedCount = task.practiced_count;
        totalCount = task.total_count;
        updateProgressText();
        if(phraseLabel != null) {
            setLeabText(task);
        }
    }

    @Override
    protected void showFinishDialog() {

        // The count is written back into the task object as well as into completedCount, so
        // progress stays with the task. For example, with practiced_count 2 and total 3, both
        // become 3, completedCount reaches totalCount, and the all-complete branch runs.
        XSPracticeTask task = tasks.get(startIndex);
        int finishedCount = task.practiced_count + 1;
        task.practiced_count = finishedCount;
        completedCount++;
        updateProgressText();
        int idx = startIndex;
        super.describeTask(tasks.get(idx));

        Activity parent = getParentRef();
        if (parent == null) return;
        // Passes are still left, so offer to continue. The one-pass sound plays only when
        // Config.enableRecording is set.
        if (completedCount < totalCount) {
            if (Config.enableRecording) {
                soundPool.play(namedSoundIds.get("one_task_complete"), 1, 1, 0, 0, 1);
            }
            CompleteOnePopup popup = new CompleteOnePopup(parent, "您已完成一遍弹奏，继续加油吧！",
                    new CompleteOnePopup.CompleteOneListener() {
                        @Override
                        public void onResult(int result) {
                            // Result 0 leaves the practice; any other result starts the next pass
                            // through onActionClick with no view.
                            if (0 == result) {
                                exitPractice();
                            } else {
                                onActionClick(null);
                            }
                        }
                    });
            popup.setPopupGravity(Gravity.CENTER);
            popup.setOutSideDismiss(false);
            popup.cancelAndSetToUp("继续练习");
            popup.setAgainText("退出");
            popup.showPopupWindow();
        } else {
            // The last required pass is done: the title reuses the same hand_mode to hand-word
            // mapping as the label.
            String secondTitle = "";
            int navIndex = task.hand_mode;
            if (navIndex == 3) {
                secondTitle = "双手";
            } else if (navIndex == 2) {
                secondTitle = "左手";
            } else if (navIndex == 1) {
                secondTitle = "右手";
            }

            soundPool.play(namedSoundIds.get("one_task_complete_all"), 1, 1, 0, 0, 1);
            String title = "恭喜您\n" + secondTitle + "练习" + totalCount + "遍,全部完成!";
            CompleteAllPopup completeAllPopup = new CompleteAllPopup(parent, title, "确认",
                    new CompleteAllPopup.CompleteAllListener() {
                        @Override
                        public void onResult(int result) {
                            // Both a nonzero result and the dismiss listener below call
                            // exitPractice, so closing this popup either way ends the practice.
                            if (0 != result) {
                                exitPractice();
                            }
                        }
                    });

            completeAllPopup.setPopupGravity(Gravity.CENTER);
            completeAllPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    exitPractice();
                }
            });
            completeAllPopup.setOutSideDismiss(false);
            completeAllPopup.hideAgain();
            completeAllPopup.showPopupWindow();
        }
    }

    @Override
    protected void onPracticeStart() {
        if (resultDelegate != null) {
            resultDelegate.playVideo(2);
        }
    }

    @Override
    protected void updateSegmentViews() {

    }

    @Override
    protected void deliverResult() {
        if (resultDelegate != null) {
            // The delegate is called later from the view's message queue. The current task's
            // task_id is stamped onto currentResult first, whenever tasks is present.
            post(new Runnable() {
                @Override
                public void run() {
                    if (tasks != null) {
                        XSPracticeTask task = tasks.get(startIndex);
                        currentResult.taskId = task.task_id;
                    }

                    resultDelegate.onPracticeResult(currentResult);
                }
            });
        }
    }

    @Override
    protected boolean buildPhraseList() {
        // Rebuilds both lists from scratch, with one Record per task in task order and kind equal
        // to its position. A segmented task gets a Summary over notes start_index through
        // end_index inclusive; subList's end is exclusive, hence +1. For example, start 4 and end
        // 9 give 6 notes. A non-segmented task gets a Record whose summary is null, and hand_mode
        // is copied into fillCount and startPos.
        summaries.clear();
        records.clear();
        int len = tasks.size();
        for (int i = 0; i < len; i++) {
            Record record;
            Summary phrase = null;
            XSPracticeTask task = tasks.get(i);
            if (task.has_selection) {// 分段作业
                phrase = new Summary();
                phrase.firstLevel = -1;
                phrase.lastLevel = task.start_index;
                phrase.firstCode = -1;
                phrase.lastCode = task.end_index;
                phrase.items = notes.subList(task.start_index, task.end_index + 1);
                phrase.fillCount = task.hand_mode;
                summaries.add(phrase);
                record = new Record();
                record.kind = records.size();
            } else {
                record = new Record();
                record.kind = records.size();
            }
            record.summary = phrase;
            record.startPos = task.hand_mode;// 设置手型
            records.add(record);
        }

        // An empty task list yields false.
        return records.size() > 0;

    }

    @Override
    protected void addSegmentButton2(RelativeLayout parent, double viewWidth, double viewHeight) {

    }

    @Override
    protected void loadSounds() {
        super.loadSounds();
        Activity parent = getParentRef();
        if (parent == null) return;
        // These keys must match the names that showFinishDialog looks up. Nothing is loaded when
        // the activity reference is gone.
        int soundId = soundPool.load(parent, R.raw.one_task_complete, 0);
        namedSoundIds.put("one_task_complete", soundId);
        soundId = soundPool.load(parent, R.raw.oen_task_complete_all, 0);
        namedSoundIds.put("one_task_complete_all", soundId);
    }
    @Override
    protected String describeTask(XSPracticeTask task) {
        return super.describeTask(task);
    }

    @Override
    protected void addPhraseSpinner(RelativeLayout parent, double viewWidth, double viewHeight, double centerX, double centerY) {
        Activity ctx = getParentRef();
        if (ctx == null) return;
        // The label is as tall as the given viewHeight and as wide as its text, centred in the
        // parent. When parent is null, the existing phraseLabel is only given new layout params
        // and restyled.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) viewHeight);
        params.leftMargin = 20;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (parent != null) {
            phraseLabel = new TextView(ctx);
            phraseLabel.setId(R.id.id_m_labelPhrase);
            phraseLabel.setBackgroundResource(R.drawable.m_label_phrase_bg);
            parent.addView(phraseLabel, params);
        } else {
            phraseLabel.setLayoutParams(params);
        }
        phraseLabel.setPadding(60,0,60,0);
        phraseLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        phraseLabel.setTextColor(Color.parseColor("#3A3A3A"));
        phraseLabel.setGravity(Gravity.CENTER);
    }

    @Override
    protected String getPlayModeName() {
        return "NoteLearningTask";
    }

    @Override
    protected double getProgressHeightFactor() {
        return 3.75;
    }

    @Override
    protected void showHelpPopup(View anchor) {
        flashViewPressed(anchor);
        Activity parent = getParentRef();
        if (parent == null) return;
        Helppopup helpPopup = new Helppopup(parent, helpPopupListener, helpIconResIds);
        // The popup is anchored on helpView, not on the view that was pressed.
        helpPopup.showPopupWindow(helpView);
    }
}
