/*
 * Drives a phrase-by-phrase practice screen: the user picks a phrase from a bottom popup, hears an
 * audio cue with a tip popup, plays the phrase while the recognition service listens, then sees a
 * result analysis and a bar offering to repeat or go on. onReset must run before anything plays,
 * since it builds the SoundPool and fills soundIds (indexed by phrase) and the named cues in
 * soundIdsByName. addSkipAndNextButtons must run before showPhrase or onSegmentDone, which touch
 * nextButton and bottomBar. selectPhrase, nextPhrase and the again button set phraseIndex,
 * savedPhraseIndex, currentPhrase and currentSoundId and then call showPhrase. onStartClick hands
 * the phrase to the engine, and handleResult or onPracticeResult close the attempt.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.animation.ViewAnimations;
import com.zennolia.xsrmservice.holy.guide.HandGuide;
import com.zennolia.xsrmservice.holy.guide.HandGuideBuilder;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteOnePopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResultAnalysisPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectPhrasePopup;
import com.zennolia.xsrmservice.holy.popupdialog.TwoCompleteAllPopup;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.Lap;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分句提升AI页面
 */
public class PhrasePromoteAIPage extends PracticePage implements SelectPhrasePopup.PhraseSelectListener {
    /** 当前乐句 */
    String currentPhrase;
    /** 当前语音ID */
    int currentSoundId;
    /** 语音列表 */
    List<Integer> soundIds = new ArrayList<>();
    /** 跳过按钮 */
    TextView skipButton;
    /** 底部栏 */
    LinearLayout bottomBar;
    /** 再来一次/下一题按钮 */
    Button againButton, nextButton;
    /** 是否是最后一个片段 */
    private boolean isLastPhrase = false;
    /** 是否是第一次开始弹奏 */
    private boolean isFirstPhrase = true;
    /** 弹窗图标 */
    protected int popupIconRes = R.drawable.r_ff844d_r90_90;
    /** 再来一次背景 */
    protected int againBackgroundRes = R.drawable.r_6086ff_r90;
    /** 下一题背景 */
    protected int nextBackgroundRes = R.drawable.r_ff844d_90;
    /** 完成提示弹窗背景 */
    protected int allCompleteBackgroundRes = R.drawable.tip_pupop_bg;
    /** 手势引导 */
    HandGuide phraseGuide;
    /** 结果分析弹窗 */
    ResultAnalysisPopup resultPopup2;
    // 记录触点位置
    float touchDownX = 0;
    /**
     * Down point of the current touch on the score, set on ACTION_DOWN and zeroed on ACTION_UP;
     * only its Y is compared.
     */
    float touchDownY = 0;
    /**
     * Turns false once a move in the current gesture drifts too far vertically; ACTION_UP toggles
     * the phrase selector only while it is true, then sets it back to true for the next gesture.
     */
    boolean touchAllowed = true;
    /**
     * Compares only the vertical distance from the down point, in the event's pixel coordinates,
     * against 3: down at y=100 and a move to y=104 gives 4 > 3, so the gesture counts as a scroll;
     * horizontal drift is ignored.
     */
    private boolean isVerticalMoveExceeded(PointF downF, MotionEvent e) {
        float deltaY = Math.abs(e.getY() - downF.y);

        // 垂直方向移动超过阈值
        return deltaY > 3f;
    }

    /** 保存乐句索引 */
    int savedPhraseIndex = 0;
    /** 是否已播放过等待超时提示（0 为未播放） */
    int timeoutCount = 0;

    /**
     * These are inherited fields; this page turns recording, pausing, replay and auto-advance all
     * on.
     */
    public PhrasePromoteAIPage(Activity activity) {
        super(activity);
        this.recordEnabled = true;
        this.allowPause = true;
        this.allowReplay = true;
        this.allowAutoAdvance = true;
    }

    @Override
    public XSServiceEnums.PracticeMode getRecogMode() {
        return XSServiceEnums.PracticeMode.PHRASE_PROMOTE_AI;
    }

    /**
     * onStartClick refuses to start until both the data and the sound flags are set; while either
     * is false it only shows a toast.
     */
    protected boolean isReady() {
        return dataLoaded && soundLoaded;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        return XSServiceEnums.PracticeMode.PHRASE_PROMOTE_AI;
    }

    @Override
    protected String getPlayModeName() {
        return "PhrasePromoteAI";
    }

    @Override
    protected boolean isRecordingAllowed() {
        return false;
    }

    /**
     * Asks the result delegate, if one is attached, to play video 1; with no delegate practice
     * starts without it.
     */
    @Override
    protected void onPracticeStart() {
        if (resultDelegate != null)
            resultDelegate.playVideo(1);
    }

    /**
     * Does nothing, so changing phraseIndex alone submits nothing; the phrase reaches the engine
     * when onStartClick calls super.onIndexChanged.
     */
    @Override
    protected void onIndexChanged(int index) {
    }

    /**
     * A test case chosen in the menu replays the current phrase, which is handed to the engine as
     * the start button hands it (onIndexChanged above is empty).
     */
    @Override
    protected void restartPractice() {
        super.restartPractice();
        super.onIndexChanged(phraseIndex);
    }

    /**
     * Mode 0 shows the start button reset to its start label and background with the again/next
     * bar hidden; any other value hides the start button and shows the bar.
     */
    @Override
    protected void onSegmentDone(int mode) {
        if (mode == 0) {
            startButton.setVisibility(View.VISIBLE);
            startButton.setText("开始弹奏");
            startButton.setBackgroundResource(startButtonBackground);
            bottomBar.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Auto-advance, keep-screen-on and recognition are switched off before the solo piece goes to
     * the service with the current notes and the item's start position and kind; if the service is
     * not using the microphone a delayed error tip is shown.
     */
    @Override
    protected void resetForItem(Record item) {
        super.resetForItem(item);
        XSRMService.setAutoAdvance(false);
        XSRMService.setKeepScreenOn(false);
        XSRMService.setRecognizeEnabled(false);

        PieceData piece = scoreView.getSoloPiece();
        XSRMService.submitPieceWithNotes(piece, currentNotes, item.startPos, item.kind);

        if (!XSRMService.isUsingMic())
            showDelayedTip("意外错误");
    }

    /**
     * Same sequence as resetForItem, but it first puts the start button into its stop state and
     * clears pendingNotes, and submits handMode with a fixed 0 instead of the record's start
     * position and kind.
     */
    @Override
    protected void resetForSegment(Lap lap) {
        startButton.setText("结束弹奏");
        startButton.setBackgroundResource(stopButtonBackground);
        pendingNotes.clear();

        XSRMService.setAutoAdvance(false);
        XSRMService.setKeepScreenOn(false);
        XSRMService.setRecognizeEnabled(false);

        PieceData piece = scoreView.getSoloPiece();
        XSRMService.submitPieceWithNotes(piece, currentNotes, handMode, 0);

        if (!XSRMService.isUsingMic())
            showDelayedTip("意外错误");
    }

    /**
     * Acts only when practiceMode is 0. It stops practice, builds the error, extra and omission
     * marks from the played notes, shows the result popup (created once, then reused) and sets
     * status 2. It then stamps the end time and calls finishPhrase at once; closing the popup and
     * choosing the next step wait 2000 ms in the posted runnable.
     */
    @Override
    protected void handleResult(XSRMPracticeResult result, List<BeatEvent> notes) {
        if (this.practiceMode == 0) {
            stopPractice();

            assignMarks(notes);
            if (resultPopup2 == null) {
                resultPopup2 = new ResultAnalysisPopup(getParentRef());
                resultPopup2.setPopupGravity(Gravity.CENTER);
            }
            resultPopup2.showPopupWindow();

            setPlayStatus(2);

            // 2秒后自动关闭
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the delay the popup closes and the selection resets to 0, then either
                    // the end dialog on the last phrase or a cue picked by the marks; the
                    // repeat/next bar is shown in both cases.
                    if (resultPopup2 != null) {
                        resultPopup2.dismiss();
                        setSelectedIndex(0, true);

                        // 检查是否是最后一个乐句
                        if (phraseIndex == phrases.size() - 1) {
                            showPracticeEndDialog();
                        } else {
                            if (Config.enableRecording) {
                                // Any non-empty mark list picks the correction cue: one omission
                                // and no other marks plays two_to_jc, while all three lists empty
                                // plays two_complete_one_all_right.
                                if (errorMarks.size() != 0 || extraMarks.size() != 0 || omissionMarks.size() != 0)
                                    soundPool.play(soundIdsByName.get("two_to_jc"), 1, 1, 0, 0, 1);
                                else
                                    soundPool.play(soundIdsByName.get("two_complete_one_all_right"), 1, 1, 0, 0, 1);
                            }
                        }
                        onSegmentDone(1);
                    }
                }
            }, 2000);

            if (currentResult != null) {
                currentResult.end_time = System.currentTimeMillis();
            }

            // Runs before the 2-second timer fires, so the phrase is finished while the analysis
            // popup is still showing.
            finishPhrase();
        }
    }

    /**
     * Every result cancels the idle timer, stops recognition with false (onStartClick passes true)
     * and resets the play button. Only a non-zero error is handled further here, as an attempt
     * with no recognized note: the end time is stamped, the phrase finished, the no-note cue and
     * encourage popup shown, and the phrase rewound through onPauseClick.
     */
    @Override
    public void onPracticeResult(final XSRMPracticeResult result) {
        cancelIdleTimer();

        XSRMService.stopRecognize(false);
        resetPlayButton();

        if (result.error != 0) {
            currentResult.end_time = System.currentTimeMillis();

            // 未识别到任何音符，判定为放弃演奏
            setSelectedIndex(0, true);

            finishPhrase();
            soundPool.play(soundIdsByName.get("three_no_note_again"), 1, 1, 0, 0, 1);
            setPlayStatus(2);

            showEncouragePopup();
            onPauseClick(phraseIndex);
        }
    }

    /**
     * In this class againButton is assigned only in addSkipAndNextButtons, so a resume before the
     * bar exists skips the restart; otherwise the saved phrase restarts with its cue.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (againButton != null) {
            onActionClick(null);
            onSegmentDone(0);
        }
    }

    /**
     * Loads no audio itself: it sets the service's config flags, the first true only when
     * recordEnabled and Config.verbose both are, and passes a null event to processEvent.
     */
    @Override
    protected void loadAudioTrack() {
        XSRMService.setConfigFlags(recordEnabled && Config.verbose, false, false);
        XSRMService.processEvent(null);
    }

    /**
     * Pauses playback if it is running and clears the selection with -1 before asking; Cancel only
     * closes the dialog, Confirm closes it and calls exitPractice.
     */
    @Override
    protected void confirmExit() {
        if (player.isPlaying()) {
            pausePlayback();
        }

        setSelectedIndex(-1, false);
        // 弹窗确认退出
        showQueryDialog("是否确认退出练习？" + "", true, "取消", new View.OnClickListener() {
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

    /**
     * Builds a one-stream SoundPool on the music stream and queues every cue; load returns an ID
     * at once while decoding continues in the background, so playing an ID before it has loaded
     * may give no sound.
     */
    @Override
    protected void onReset() {
        Context context = getParentRef();
        // SoundPool.Builder and AudioAttributes need API 21; older devices use the three-argument
        // constructor with the same one-stream, music-stream settings.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            // 创建SoundPool对象
            soundPool = builder.build();
        } else {
            // 创建SoundPool对象
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // 加载音频文件
        soundIds.add(soundPool.load(context, R.raw.two_6_1b, 0));
        // Named cues are looked up elsewhere in this class by these exact key strings.
        soundIdsByName.put("two_come_in", soundPool.load(context, R.raw.three_5b, 0));
        soundIdsByName.put("next_all_yj", soundPool.load(context, R.raw.two_8_1a, 0));
        soundIdsByName.put("two_to_jc", soundPool.load(context, R.raw.two_8a, 0));
        soundIdsByName.put("two_complete_all", soundPool.load(context, R.raw.two_12a, 0));
        soundIdsByName.put("two_complete_one_all_right", soundPool.load(context, R.raw.two_8_2, 0));
        soundIdsByName.put("three_no_note_again", soundPool.load(context, R.raw.three_no_note_again, 0));
        soundIdsByName.put("wite_time_1", soundPool.load(context, R.raw.five_1, 0));
        soundIdsByName.put("wite_time_2", soundPool.load(context, R.raw.five_2, 0));
        // Added after the named cues yet still at list index 1, since soundIds receives only the
        // two_6_*b files: entry i holds two_6_(i+1)b, so the 30 entries cover phrase indexes 0 to
        // 29 and soundIds.get(phraseIndex) outside that range throws.
        soundIds.add(soundPool.load(context, R.raw.two_6_2b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_3b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_4b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_5b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_6b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_7b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_8b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_9b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_10b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_11b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_12b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_13b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_14b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_15b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_16b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_17b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_18b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_19b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_20b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_21b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_22b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_23b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_24b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_25b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_26b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_27b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_28b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_29b, 0));
        soundIds.add(soundPool.load(context, R.raw.two_6_30b, 0));

        // Status 0 means the sample loaded; the branch records nothing, so no state here tracks
        // whether loading has finished.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                if (status == 0) {
                    // 加载成功
                }
            }
        });
    }

    /**
     * Builds the hidden skip button (text size in pixels) and the again/next bar in the container,
     * both aligned to the parent bottom, and wires their clicks. With no parent it returns early
     * and leaves the buttons null, which onResume checks.
     */
    @Override
    protected void addSkipAndNextButtons(LayoutInfo layout, double scale) {
        final Context context = getParentRef();
        final Activity activity = getParentRef();
        if (context == null || activity == null)
            return;

        skipButton = new TextView(context);
        skipButton.setText("跳过");
        skipButton.setTextColor(0xFFFFFFFF);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        skipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.r_ff844d_90));
        skipButton.setPadding(30, 20, 30, 20);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(skipButton, layoutParams);
        ViewUtils.setMargins2(skipButton, 40, 0, 0, 40);
        skipButton.setVisibility(View.GONE);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipSegment();
            }
        });

        //初始化底部按钮和底部条
        LayoutInflater mInflater = activity.getLayoutInflater();
        bottomBar = (LinearLayout) mInflater.inflate(R.layout.bottom_again_next, null);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(bottomBar, layoutParams2);
        ViewUtils.setMargins2(bottomBar, 40, 0, 0, 40);

        againButton = (Button) bottomBar.findViewById(R.id.again);
        nextButton = (Button) bottomBar.findViewById(R.id.next);
        againButton.setBackground(context.getDrawable(againBackgroundRes));
        nextButton.setBackground(context.getDrawable(nextBackgroundRes));
        // Repeats the current phrase: rewinds to phraseIndex and, if the current cue is the intro
        // cue two_come_in, swaps it for soundIds[0] so the repeat does not play the intro again,
        // then shows the phrase with its cue and returns to the start state.
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPauseClick(phraseIndex);
                updateIndicator(true);
                if (currentSoundId == soundIdsByName.get("two_come_in")) {
                    currentSoundId = soundIds.get(0);
                }
                showPhrase(currentPhrase, 1);
                onSegmentDone(0);
            }
        });
        // On the last phrase the button reads 退出 (set by showPhrase) and opens the exit
        // confirmation; otherwise it advances. nextPhrase has no bounds check, so this
        // isLastPhrase test keeps it inside the list.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPhrase) {
                    if (activity != null) {
                        confirmExit();
                    }
                } else {
                    nextPhrase();
                    onSegmentDone(0);
                }
            }
        });

        bottomBar.setVisibility(View.GONE);
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 4;
    }

    /**
     * Creates the phrase popup with this page as listener and sets isFinished, which showGuide
     * needs before toggling the popup. Closing the popup turns the arrow back and removes the hand
     * guide, but only when a guide exists. The first phrase is announced after 500 ms with an
     * intro cue chosen from its label; phraseIndex is not changed here.
     */
    @Override
    protected void showPhraseSelector() {
        hintLabel.setVisibility(View.VISIBLE);
        phrasePopup.phrasePopup = new SelectPhrasePopup(getParentRef(), phrases, this);
        phrasePopup.phrasePopup.setPopupGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        phrasePopup.phrasePopup.setBackground(0);
        phrasePopup.phrasePopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (phraseGuide != null) {
                    if (phraseArrowIcon != null) {
                        ViewAnimations.rotateView(phraseArrowIcon, 1000, 180, 0);
                    }

                    phraseGuide.dismiss();
                }
            }
        });
        isFinished = true;
        if (phrases.size() > 0) {
            final String phrase = phrases.get(0).label;
            if (phrase.contains("整曲")) {
                // A first label containing 整曲 plays next_all_yj only when more phrases follow; a
                // one-entry list, or a first label without 整曲, plays two_come_in. E.g. [整曲, 第一句]
                // picks next_all_yj and [整曲] picks two_come_in.
                if (phrases.size() != 1) {
                    if (soundIdsByName.get("next_all_yj") != null) {
                        currentSoundId = soundIdsByName.get("next_all_yj");
                    }
                } else {
                    if (soundIdsByName.get("two_come_in") != null) {
                        currentSoundId = soundIdsByName.get("two_come_in");
                    }
                }
            } else {
                if (soundIdsByName.get("two_come_in") != null) {
                    currentSoundId = soundIdsByName.get("two_come_in");
                }
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPhrase(phrase, 1);
                }
            }, 500);
        }
    }

    @Override
    protected void togglePhraseSelector() {
        super.togglePhraseSelector();
    }


    /**
     * Called by the phrase popup. Both indexes are set so onActionClick later restarts this
     * phrase; running recognition stops before the rewind, and the cue is chosen before showPhrase
     * plays it.
     */
    @Override
    public void selectPhrase(int index, String phrase) {
        phraseIndex = index;
        savedPhraseIndex = index;

        //停止识别
        if (XSRMService.isListening())
            XSRMService.stopRecognize(false);

        onPauseClick(phraseIndex);
        // Only a label exactly equal to 整曲 uses next_all_yj (showPhraseSelector matches with
        // contains); other labels play soundIds at the phrase index, e.g. index 2 plays two_6_3b.
        currentSoundId = "整曲".equals(phrase) ? soundIdsByName.get("next_all_yj") : soundIds.get(phraseIndex);
        showPhrase(phrase, 1);

        onSegmentDone(0);

        updateIndicator(true);

        refreshProgressBar();
        setPlayStatus(2);
    }

    /**
     * Records the phrase, plays currentSoundId, relabels the next button, then shows a centered
     * tip popup with the phrase that tapping outside does not close. Cue and popup both need
     * Config.enableRecording and the popup also a parent context; the button label is updated
     * regardless.
     */
    private void showPhrase(String phrase, int delay) {
        currentPhrase = phrase;

        // delay is only an on/off switch, not a time, and every call in this class passes 1; the
        // cue plays at priority 1, above the 0 of the other cues.
        if (delay != 0 && Config.enableRecording)
            soundPool.play(currentSoundId, 1, 1, 1, 0, 1);

        // phraseIndex must already point at the shown phrase: with 5 phrases, index 4 sets
        // isLastPhrase and the label 退出, index 3 keeps 下一练习.
        if (phraseIndex == phrases.size() - 1) {
            isLastPhrase = true;
            nextButton.setText("退出");
        } else {
            isLastPhrase = false;
            nextButton.setText("下一练习");
        }

        Context context;
        if ((context = getParentRef()) == null || !Config.enableRecording) {
            return;
        }

        new SelectHandModeTipPopup(context
                , phrase
                , context.getResources().getDrawable(popupIconRes))
                .setPopupGravity(Gravity.CENTER)
                .setOutSideDismiss(false)
                .setBackground(0)
                .showPopupWindow();
    }

    /**
     * Restarts from the saved phrase: the rewind uses savedPhraseIndex, phraseIndex is reset to
     * it, then currentPhrase replays with its cue; onResume and the timeout popup's dismissal both
     * come here.
     */
    @Override
    protected void onActionClick(View parent) {
        super.onActionClick(parent);
        // 返回重新开始
        onPauseClick(savedPhraseIndex);
        phraseIndex = savedPhraseIndex;
        showPhrase(currentPhrase, 1);
        refreshProgressBar();
        updateIndicator(true);
        onSegmentDone(0);
    }

    @Override
    protected void onStartClick(View view) {
        if (!isReady()) {
            showToast("资源加载中请耐心等待");
            return;
        }

        // 正在识别时停止，否则开始弹奏
        if (XSRMService.isListening()) {
            // A press while listening ends the attempt instead of starting one.
            cancelIdleTimer();
            XSRMService.stopRecognize(true);
            setPlayStatus(2);
        } else {
            startButton.setText("结束弹奏");
            startButton.setBackgroundResource(stopButtonBackground);
            updateIndicator(true);

            Record item = phrases.get(phraseIndex);
            // The score scrolls to the record's endPos only when it has a summary, otherwise to
            // system 0: a record with a summary and endPos 3 scrolls to system 3.
            int segment = item.summary != null ? item.endPos : 0;
            scoreView.scrollToSystem(segment, true);

            // Hands phraseIndex to the base class, the step that passes the chosen phrase to the
            // engine for this attempt.
            super.onIndexChanged(phraseIndex);

            if (currentResult != null) {
                currentResult.start_time = System.currentTimeMillis();
            }

            if (selectorEnabled) {
                super.togglePhraseSelector();
            }

            animateButton();

            // The hint label hides on the first start only.
            if (isFirstPhrase) {
                hintLabel.setVisibility(View.GONE);
                isFirstPhrase = false;
            }
        }
    }

    /**
     * Turns the arrow 0 to 180 (the popup's dismiss listener turns it back) and covers anchorView
     * with a hand guide. Once isFinished is set, the same call shows the phrase popup at
     * bottomAnchor if hidden or dismisses it if shown.
     */
    @Override
    protected void showGuide() {
        if (phraseArrowIcon != null) {
            ViewAnimations.rotateView(phraseArrowIcon, 1000, 0, 180);
        }

        HandGuideBuilder builder = new HandGuideBuilder();

        builder.setTargetView(anchorView).setAlpha(150).setCornerRadius(90).setPadding(0);
        phraseGuide = builder.create();
        phraseGuide.show(getParentRef());

        if (isFinished) {
            if (phrasePopup.phrasePopup.isShowing()) {
                phrasePopup.phrasePopup.dismiss();
            } else {
                phrasePopup.phrasePopup.showPopupWindow(bottomAnchor);
            }
        }
    }

    /**
     * Lets a tap on the score toggle the phrase selector while a scroll does not. Each MOVE
     * overwrites touchAllowed, so only the last move counts: down at y=100, move to 110, then back
     * to 101 still counts as a tap. Every event also goes to view.onTouchEvent, so the view keeps
     * scrolling.
     */
    @Override
    protected void onRangeSelected() {
        scoreView.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录按下位置
                        touchDownX = e.getX();
                        touchDownY = e.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        touchAllowed = !isVerticalMoveExceeded(
                                new PointF(touchDownX, touchDownY),
                                e
                        );
                        break;

                    case MotionEvent.ACTION_UP:
                        touchDownX = 0;
                        touchDownY = 0;
                        if (touchAllowed)
                            togglePhraseSelector();
                        touchAllowed = true;
                        break;
                }
                return view.onTouchEvent(e);
            }
        });
    }

    /**
     * Plays the all-complete cue, clears the selection with -1 and shows a centered completion
     * popup that tapping outside does not close; its confirm callback does nothing.
     */
    @Override
    protected void showPracticeEndDialog() {
        Activity activity = getParentRef();
        Context context = getParentRef();
        if (context == null || activity == null)
            return;

        soundPool.play(soundIdsByName.get("two_complete_all"), 1, 1, 0, 0, 1);

        setSelectedIndex(-1, false);
        TwoCompleteAllPopup popup = new TwoCompleteAllPopup(activity, "分句提升已全部完成" + "", "确认", new TwoCompleteAllPopup.TwoCompleteListener() {
            @Override
            public void onConfirmed(int decision) {

            }
        });
        popup.setContainerBackground(context.getDrawable(allCompleteBackgroundRes));
        popup.setUpBackground(context.getDrawable(nextBackgroundRes));
        popup.setOutSideDismiss(false);
        popup.setPopupGravity(Gravity.CENTER);
        popup.showPopupWindow();
    }

    /**
     * On the last phrase this only shows the end dialog. Otherwise the tip names the phrase at
     * currentResult.phrase_index, the popup's decision 0 repeats the current phrase and any other
     * value advances, and finishPhrase runs at once without waiting for the choice.
     */
    @Override
    protected void onSegmentAdvance() {
        if (phraseIndex == phrases.size() - 1) {
            showPracticeEndDialog();
        } else {
            // 获取当前上下文
            Activity activity = getParentRef();
            String tips = "" + phrases.get(currentResult.phrase_index).label + "已完成";

            if (soundIdsByName.get("two_complete_one") != null)
                soundPool.play(soundIdsByName.get("two_complete_one"), 1, 1, 0, 0, 1);
            // 选择重新练习或进入下一分句
            BasePopupWindow popup = new CompleteOnePopup(activity, tips, new CompleteOnePopup.CompleteOneListener() {
                @Override
                public void onResult(int decision) {
                    if (decision == 0) { // 重新练习
                        onPauseClick(phraseIndex);
                        showPhrase(currentPhrase, 1);
                    } else { // 进入下一分句
                        nextPhrase();
                    }
                }
            });
            popup.setPopupGravity(Gravity.CENTER);
            popup.showPopupWindow();

            finishPhrase();
        }
    }

    /**
     * Precondition: phraseIndex is not the last index, since phrases.get throws past the end; both
     * callers check for the last phrase first. The rewind uses the new index before label, cue and
     * tip change, with the same cue rule as selectPhrase.
     */
    private void nextPhrase() {
        phraseIndex++;
        savedPhraseIndex = phraseIndex;
        onPauseClick(phraseIndex);

        updateIndicator(true);

        // 切换到下一乐句
        currentPhrase = phrases.get(phraseIndex).label;
        currentSoundId = currentPhrase.equals("整曲") ? soundIdsByName.get("next_all_yj") : soundIds.get(phraseIndex);
        showPhrase(currentPhrase, 1);

        phraseLabel.setText(currentPhrase);
    }

    /**
     * The first timeout plays wite_time_1 and later ones wite_time_2, since timeoutCount becomes 1
     * and nothing in this class resets it. Dismissing the tip popup restarts the saved phrase
     * through onActionClick.
     */
    @Override
    protected void showRetryDialog() {
        super.showRetryDialog();
        if (timeoutCount == 0)
            soundPool.play(soundIdsByName.get("wite_time_1"), 1, 1, 0, 0, 1);
        else
            soundPool.play(soundIdsByName.get("wite_time_2"), 1, 1, 0, 0, 1);

        timeoutCount = 1;

        // 获取当前上下文
        Context context;
        if ((context = getParentRef()) == null)
            return;
        String tips = "等待超时请重新开始练习";

        SelectHandModeTipPopup window = new SelectHandModeTipPopup(context
                , tips
                , context.getResources().getDrawable(popupIconRes));
        window.setPopupGravity(Gravity.CENTER)
                .setOutSideDismiss(false)
                .setBackground(0)
                .showPopupWindow();

        // 弹窗关闭后重新开始
        window.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onActionClick(null);
            }
        });
    }
}
