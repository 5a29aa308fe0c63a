/*
 * Runs a score-playing practice screen. It lays out a row of controls, a progress bar and a score
 * view from layoutMetrics, loads the lesson's accompaniment and drives XSRMService to start,
 * resume, suspend and stop recognition. The download task, score view and service report back
 * through callbacks that set soundLoaded and recognizerReady, and the two readiness callbacks call
 * startPractice once both are true. Completion callbacks count passes against totalPlayCount,
 * deliver results, and then either restart or show a finish dialog. The practicing and paused
 * flags, together with XSRMService.isPlayPending(), decide what the play button does on each tap.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.route.Summary;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.view.RoundCornerImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * 视奏练习视图
 */
public class PracticePanel extends PracticeView implements DownloadTask.DownloadCallback, ValueCallback2, PracticeListener, ScoreView.ScoreListener {

    /**
     * Assigned 0 in the static initializer below rather than at the declaration.
     */
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        new SimpleDateFormat("mm:ss.SSS", Locale.US);
    }

    protected TextView titleText;
    ImageView backButton;
    ImageView playButton;
    ImageView againButton;
    ImageView practiceButton;
    /**
     * Optional style overrides for the sing, metronome, repeat-count and extra buttons. When one
     * is non-null, layoutControls applies it with setViewState and makes that button ratio times
     * the row height wide. Otherwise the button is square and uses the default mipmap pair.
     */
    protected ViewMargins singStyle;
    protected ViewMargins metronomeStyle;
    protected ViewMargins bianshuStyle;
    protected ViewMargins practiceStyle;
    /**
     * Starting tempo read from currentTrack.minLevel in loadLessonSound; minTempo and maxTempo are
     * derived from it.
     */
    float tempoValue;
    protected RelativeLayout indicatorLayout;
    protected ScoreView scoreView2;
    /**
     * Set by the first play tap and by a successful seek, and cleared on completion and reset.
     * Together with XSRMService.isPlayPending() it picks the play button's branch.
     */
    boolean practicing;

    /**
     * Both flags must be true, with keepAwake, for isReady. They are volatile, so a write made on
     * one thread is seen on the others.
     */
    volatile boolean soundLoaded;
    volatile boolean recognizerReady;

    /** 是否已暂停 */
    boolean paused;
    /**
     * Playback parameters last sent with XSRMService.processEvent. onPopupDismiss compares them
     * with the current tempo and track path to detect a change made during a pause.
     */
    DetectionConfig currentTrack;
    /**
     * Fraction from 0 to 1 of the accompaniment handled so far: onPhraseTime stores phase/100 and
     * onLoadComplete stores 1.0. shouldSeek accepts only times below it, so with phase 40 a tap at
     * 0.5 is refused.
     */
    protected double playProgress;
    /**
     * progressValue and scoreLevel are blended 70/30 into the download progress bar by
     * updateProgressBar.
     */
    int progressValue;
    int scoreLevel;

    /**
     * Searched by getDefaultBgIndex and getSingBgIndex to pick the accompaniment entry, and
     * indexed by bgIndex.
     */
    protected List<BZ> lessonItems = new ArrayList<>();

    /**
     * Current pixel width of the progress-bar fill, reapplied by layoutControls after each
     * relayout.
     */
    int progressWidth;
    /**
     * Zero means no landscape reading is being timed; otherwise it holds the time of the first
     * reading in the landscape ranges.
     */
    long orientationStartTime;
    /**
     * Baseline and latest wall-clock seconds and progress used by onPhraseTime to estimate
     * processing speed. All four are reset to 0 whenever a new track is sent to the service.
     */
    double firstTimestamp;
    double firstProgress;
    double lastTimestamp;
    double lastProgress;

    /**
     * Non-null only while the remaining-time hint dialog exists.
     */
    AlertDialog lightHintDialog;

    /**
     * The target number of passes (at least 1) and the passes finished so far; both appear in the
     * count label.
     */
    int totalPlayCount = 1;
    int completedCount = 0;

    /**
     * Index into lessonItems of the accompaniment chosen by toggleSingMode.
     */
    protected int bgIndex = 0;
    /**
     * Position given to scoreView2.setIndicatorByProgress. A value of 0 also makes checkVersion
     * select the first note.
     */
    double indicatorProgress = 0;
    /**
     * State of the hint dialog. hintFinished stops a second close, hintShowTime enforces the
     * 3-second minimum display, and -1 in hintStartProgress means the first remaining-time value
     * is not yet recorded.
     */
    boolean hintFinished = false;
    long hintShowTime = 0;
    double hintStartProgress = -1;
    protected boolean hasSoundFile = true;
    // the sing (accompaniment switch) and extra (guide video) buttons are shown only when set
    protected boolean singEnabled;
    protected boolean extraEnabled;
    // usable inner width of the progress bar, handed to the service with the play count
    int hintIndex;
    /**
     * Created only when isOrientationLockEnabled() returns true; it disables itself after it
     * unlocks rotation once.
     */
    OrientationEventListener orientationListener;

    /**
     * Stops any practice first through onPause, then swaps the stored width and height, so the
     * existing container is relaid out for the rotated size. buildContainer(null) only reuses an
     * existing container and never creates one.
     */
    @Override
    public void pauseView() {
        // 宽高互换后重新布局
        onPause();
        double tmp = layoutMetrics.width;
        layoutMetrics.width = layoutMetrics.height;
        layoutMetrics.height = tmp;
        layoutMetrics.screenWidth = layoutMetrics.width;
        layoutMetrics.screenHeight = layoutMetrics.height;
        computeLayoutMetrics();
        buildContainer(null);
    }

    /**
     * Does nothing unless the score has notes to play. The path has the form
     * folder/pieceId[_append].ext; for example, piece 12 with no append gives folder/12 plus the
     * abbreviated "mp3" extension.
     */
    protected void loadLessonSound() {
        if (scoreView2.hasPlayableNotes()) {
            String soundPath = getLessonFolder() + "/" + pieceId + (!getSoundFileNameAppend().isEmpty() ? "_" + getSoundFileNameAppend() : "") + "."
                    + ViewUtils.abbreviateExtension(getSoundFileSuffix());
            // "@empty" is sent as the path when the lesson has no sound file.
            String trackPath = !hasSoundFile ? "@empty" : soundPath;
            currentTrack = scoreView2.buildPlaybackParams(trackPath, false, 0.0);
            currentTrack.enableFilter = false;
            currentTrack.enableNoise = true;

            // Tempo bounds come from the track tempo. At 80, minTempo is 60 (0.75 factor) and
            // maxTempo is 160, clamped to 120. At 50, maxTempo is 100. At 150 (120 or more),
            // maxTempo is 150 itself.
            tempoValue = (float) currentTrack.minLevel;
            minTempo = (int) (tempoValue * getMinTempoFactor());
            if (tempoValue >= 120.0F) {
                maxTempo = (int) tempoValue;
            } else if ((maxTempo = (int) (tempoValue * 2.0F)) > 120) {
                maxTempo = 120;
            }
            // Copies the track tempo into tempoBpm and the tempo label before the track is sent.
            onPracticeResumed();

            // The remaining-time estimate restarts from zero for the new track.
            lastProgress = 0.0;
            firstProgress = 0.0;
            lastTimestamp = 0.0;
            firstTimestamp = 0.0;

            XSRMService.setHighlightEnabled(false);
            XSRMService.processEvent(currentTrack);
        }
    }

    /**
     * On failure, practice goes back to idle and a load-failure popup is shown. On success the
     * whole accompaniment counts as processed, so shouldSeek accepts any earlier position.
     */
    @Override
    public void onLoadComplete(boolean status) {
        if (!status) {
            resetPlayback();
            showDownloadFailedPopup("资源加载失败");
            return;
        }
        playProgress = 1.0;
    }

    /**
     * Play-button handler, also called with null after an unfinished pass. It refuses until
     * isReady(), stops demo playback, and resends the track if tempo or accompaniment changed. It
     * then starts, resumes or stops depending on practicing and XSRMService.isPlayPending().
     */
    @Override
    protected void onPopupDismiss(View v) {
        if (!isReady()) {
            showToast("正在加载资源需耐心等待");
            return;
        }
        super.onPopupDismiss(v);

        if (player.isPlaying()) {
            toggleDemoPlayback();
        }

        // change is a bitmask: 1 means the tempo differs, 2 means the track path differs, 3 means
        // both.
        int change;
        if (currentTrack == null) {
            change = 0;
        } else {
            String soundFileNameAppend = getSoundFileNameAppend();
            String append = !soundFileNameAppend.isEmpty() ? "_" + soundFileNameAppend : "";
            String trackPath = getLessonFolder() + "/" + pieceId + append + "."
                    + ViewUtils.abbreviateExtension(getSoundFileSuffix());
            if (!hasSoundFile) {
                trackPath = "@empty";
            }
            // For example, a track built at 80 with tempoBpm now 90 and the same path gives change
            // 1.
            change = currentTrack.minLevel != tempoBpm ? 1 : 0;
            if (!currentTrack.outputPath.equals(trackPath)) change += 2;
            if (change != 0) {
                // The track is rebuilt at the new tempo, and the score's tempo factor and the four
                // timing fields are reset before it is resent.
                currentTrack = scoreView2.buildPlaybackParams(trackPath, false, tempoBpm);
                currentTrack.enableFilter = false;
                currentTrack.enableNoise = true;
                scoreView2.setTempoFactor(currentTrack.scaleFactor);
                lastProgress = 0.0;
                firstProgress = 0.0;
                lastTimestamp = 0.0;
                firstTimestamp = 0.0;
                XSRMService.processEvent(currentTrack);
            }
        }
        // A path change (2 or 3) takes precedence over the tempo message when both differ.
        if (change == 2 || change == 3) {
            showToast("检测到背景音乐与暂停前不同，\n即将重新开始练习");
        } else if (change == 1) {
            showToast("检测到练习速度与暂停前不同，\n即将重新开始练习");
        }
        // Any change discards the paused pass so the new track starts from the beginning.
        if (change != 0) {
            restartPractice(null);
            syncRecording();
        }

        // First start. The result delegate can veto it by returning false from
        // onPracticeAction(0); in that case no result is started and the flags stay unchanged.
        if (!practicing) {
            if (resultDelegate != null && !resultDelegate.onPracticeAction(0)) return;
            startNewResult();
            practicing = true;
            setViewOn(playButton);
            practicing = true;
            setViewOn(playButton);
            scoreView2.resetScroll();
            scoreView2.invalidateAllSystems();
            XSRMService.startRecognize();

            // Vertical orientation scrolls to the top. Otherwise the view scrolls to the first
            // system less a scaled margin: a top of 300, offset 20 and margin 40 at scale 1 give
            // 240, while a top of 30 stays 30 because it is not above the margin.
            if (scoreView2.orientation == 1) {
                scoreView2.scrollView.smoothScrollTo(0, 0);
            } else {
                ScoreView2 sv = scoreView2.systemViews.get(0);
                int currentTop = (int) (scoreView2.systemTops[0] - sv.getScrollTopOffset());
                int scrollMargin = (int) (scoreView2.scrollMargin * sv.getImageYScale());
                if (currentTop > scrollMargin) {
                    currentTop -= scrollMargin;
                }
                scoreView2.scrollView.smoothScrollTo(0, currentTop);
            }
        } else if (XSRMService.isPlayPending()) {
            // 暂停后继续
            scoreView2.scrollToPreviousSystem();
            startNewResult();
            XSRMService.pauseSession();
            setViewOn(playButton);
        } else {
            // Stop. A paused session is reset completely; a running one is paused, accompaniment
            // and input, and the next tap goes on. In both cases the result so far is timestamped
            // and delivered.
            if (paused) {
                restartPractice(null);
            } else {
                XSRMService.suspendRecognize();
            }
            setViewOff(playButton);
            currentResult.end_time = System.currentTimeMillis();
            deliverResult();
            formatPracticeTime(0, false);
        }
    }

    /**
     * Places the controls left to right along one row, then the progress bar at the right edge,
     * the count label below it and the score area beneath the row. Each view is created on the
     * first call and only gets new layout params later, so the method can run on every resize.
     * showAll creates most secondary controls invisible and keeps them out of popupViews.
     */
    protected void layoutControls(boolean showAll) {
        Activity activity = getParentRef();
        if (activity == null) return;
        int w = (int) layoutMetrics.width;
        int h = (int) layoutMetrics.height;
        double avgScale = (layoutMetrics.widthScale + layoutMetrics.heightScale) / 2.0;
        double sz = layoutMetrics.rowHeight * 0.8;
        double y = layoutMetrics.rowOffset;
        double sideMargin = layoutMetrics.sideMargin;
        double labelHeight = layoutMetrics.textSizeLarge;
        double margin = layoutMetrics.textSizeMedium;
        double textSize = layoutMetrics.textSizeSmall;
        double x = layoutMetrics.sideMarginBase;
        double spacing = layoutMetrics.gapWidth;
        double progressbarWidth = layoutMetrics.tempoPad;
        double sideSpace = minWidthRatio();
        layoutMetrics.compressRatio = 1.0;
        // Row width left for buttons. For example, w 1000, side margins 20 and a bar 200 wide
        // leave 760. With spacing 120 that is 6.33 spacing units, below the 7.5 from
        // minWidthRatio, so the scale becomes 760/7.5/120 ≈ 0.84.
        double availableWidth = w - (sideMargin * 2.0) - progressbarWidth;
        double tempY = 0.0;
        if (availableWidth / spacing < sideSpace) { // 按钮超出边界时整体缩小
            double scale = (availableWidth / sideSpace) / spacing;
            double oldRenderButtonW = sz;
            sz *= scale;
            layoutMetrics.compressRatio = scale;
            // Half of the height lost by shrinking is added to y, which keeps the smaller buttons
            // centred in the original row.
            tempY = (oldRenderButtonW - sz) / 2.0;
            y += tempY;
            spacing *= scale;
        }
        // Basic mode uses the row offset as the left margin too, so buttons sit as far from the
        // left edge as from the top.
        if (isBasicMode()) { // 基本模式横坐标和纵坐标一样
            x = y;
            sideMargin = x;
        }
        // 返回按钮
        double s1Width = pendingConfig != null ? pendingConfig.ratio * sz : sz;
        RelativeLayout.LayoutParams s1Params = new RelativeLayout.LayoutParams((int) s1Width, (int) sz);
        s1Params.leftMargin = (int) x;
        s1Params.topMargin = (int) y;
        if (backButton == null) {
            backButton = new ImageView(activity);
            if (pendingConfig != null) setViewState(backButton, pendingConfig);
            else registerViewStates(backButton, R.mipmap.lianxi_btn_back_nor, R.mipmap.lianxi_btn_back_sel, 0);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(v);
                }
            });
            container.addView(backButton, s1Params);
        } else {
            backButton.setLayoutParams(s1Params);
        }

        // 播放按钮
        double s2X = pendingConfig != null ? x + ((s1Width + (spacing - sz))) : x + spacing;
        double p1Width = prevAnimConfig != null ? prevAnimConfig.ratio * sz : sz;
        RelativeLayout.LayoutParams p1Params = new RelativeLayout.LayoutParams((int) p1Width, (int) sz);
        p1Params.leftMargin = (int) s2X;
        p1Params.topMargin = (int) y;
        if (playButton == null) {
            playButton = new ImageView(activity);
            if (prevAnimConfig != null) setViewState(playButton, prevAnimConfig);
            else registerViewStates(playButton, R.mipmap.lianxi_btn_start_sel, R.mipmap.lianxi_btn_zanting_sel, 0);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupDismiss(v);
                }
            });
            container.addView(playButton, p1Params);
            // Play and restart join popupViews, so hideControls and showControls toggle them
            // together with the other controls.
            popupViews.add(playButton);
        } else {
            playButton.setLayoutParams(p1Params);
        }

        // 重新开始
        double s3X = prevAnimConfig != null ? s2X + ((p1Width + (spacing - sz))) : s2X + spacing;
        double a1Width = jumpConfig != null ? jumpConfig.ratio * sz : sz;
        RelativeLayout.LayoutParams a1Params = new RelativeLayout.LayoutParams((int) a1Width, (int) sz);
        a1Params.leftMargin = (int) s3X;
        a1Params.topMargin = (int) y;
        if (againButton == null) {
            againButton = new ImageView(activity);
            if (jumpConfig != null) setViewState(againButton, jumpConfig);
            else registerViewStates(againButton, R.mipmap.lianxi_btn_again_nor, R.mipmap.lianxi_btn_again_sel, 0);
            againButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartPractice(v);
                }
            });
            container.addView(againButton, a1Params);
            popupViews.add(againButton);
        } else {
            againButton.setLayoutParams(a1Params);
        }
        double s4X = jumpConfig != null ? s3X + ((a1Width + (spacing - sz))) : s3X + spacing;
        // 伴奏切换
        if (singEnabled) {
            double c1Width = singStyle != null ? singStyle.ratio * sz : sz;
            RelativeLayout.LayoutParams r0Params = new RelativeLayout.LayoutParams((int) c1Width, (int) sz);
            r0Params.leftMargin = (int) s4X;
            r0Params.topMargin = (int) y;

            // Created only while singEnabled is true; updateSingButton later shows, hides and
            // toggles it.
            if (sideImage == null) {
                sideImage = new ImageView(activity);
                if (singStyle != null) setViewState(sideImage, singStyle);
                else
                    registerViewStates(sideImage, R.mipmap.lianxi_btn_sing_nor, R.mipmap.lianxi_btn_sing_sel, 0);
                sideImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSingMode();
                    }
                });
                container.addView(sideImage, r0Params);
                if (showAll) {
                    sideImage.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(sideImage);
                }
            } else {
                sideImage.setLayoutParams(r0Params);
            }
            s4X = singStyle != null ? s4X + (c1Width + (spacing - sz)) : s4X + spacing;
        }
        // 节拍器
        double n1Width = metronomeStyle != null ? metronomeStyle.ratio * sz : sz;
        RelativeLayout.LayoutParams n1Params = new RelativeLayout.LayoutParams((int) n1Width, (int) sz);
        n1Params.leftMargin = (int) s4X;
        n1Params.topMargin = (int) y;
        if (recordIcon == null) {
            recordIcon = new ImageView(activity);
            if (metronomeStyle != null) setViewState(recordIcon, metronomeStyle);
            else
                registerViewStates(recordIcon, R.mipmap.lianxi_btn_metronome_nor, R.mipmap.lianxi_btn_metronome_sel, 0);
            recordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMetronome2();
                }
            });
            container.addView(recordIcon, n1Params);
            // The metronome icon's on/off look is set from the base class state as soon as it is
            // added.
            updateRecordIcon();
            if (showAll) {
                recordIcon.setVisibility(View.INVISIBLE);
            } else {
                popupViews.add(recordIcon);
            }
        } else {
            recordIcon.setLayoutParams(n1Params);
        }
        s4X = metronomeStyle != null ? s4X + (n1Width + (spacing - sz)) : s4X + spacing;
        // 遍数
        double k1Width = bianshuStyle != null ? bianshuStyle.ratio * sz : sz;
        RelativeLayout.LayoutParams k1Params = new RelativeLayout.LayoutParams((int) k1Width, (int) sz);
        k1Params.leftMargin = (int) s4X;
        k1Params.topMargin = (int) y;
        if (secondaryIcon == null) {
            secondaryIcon = new ImageView(activity);
            if (bianshuStyle != null) setViewState(secondaryIcon, bianshuStyle);
            else
                registerViewStates(secondaryIcon, R.mipmap.lianxi_btn_bianshu_nor, R.mipmap.lianxi_btn_bianshu_sel, 0);
            secondaryIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRepeatDialog(v);
                }
            });
            container.addView(secondaryIcon, k1Params);
            if (showAll) {
                secondaryIcon.setVisibility(View.INVISIBLE);
            }
            // Unlike the neighbouring controls, the repeat-count button joins popupViews even when
            // showAll made it invisible, so showControls reveals it.
            popupViews.add(secondaryIcon);
        } else {
            secondaryIcon.setLayoutParams(k1Params);
        }
        double s5X = bianshuStyle != null ? s4X + (k1Width + (spacing - sz)) : s4X + spacing;
        if (useMetronome) {
            RelativeLayout.LayoutParams modeIconLayoutParams = new RelativeLayout.LayoutParams((int) sz, (int) sz);
            modeIconLayoutParams.leftMargin = (int) s5X;
            modeIconLayoutParams.topMargin = (int) y;
            if (modeToggleIcon != null) {
                modeToggleIcon.setLayoutParams(modeIconLayoutParams);
            } else {
                modeToggleIcon = new ImageView(activity);
                registerViewStates(modeToggleIcon, R.mipmap.lianxi_btn_black_nor, R.mipmap.lianxi_btn_black_sel, 0);
                modeToggleIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMetronome();
                    }
                });
                container.addView(modeToggleIcon, modeIconLayoutParams);
                if (showAll) {
                    modeToggleIcon.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(modeToggleIcon);
                }
            }
            s5X += spacing;
        }
        // 指法显示
        if (useSpecialMode) {
            RelativeLayout.LayoutParams modeIconLayoutParams2 = new RelativeLayout.LayoutParams((int) sz, (int) sz);
            modeIconLayoutParams2.leftMargin = (int) s5X;
            modeIconLayoutParams2.topMargin = (int) y;
            if (hintToggleIcon != null) {
                hintToggleIcon.setLayoutParams(modeIconLayoutParams2);
            } else {
                hintToggleIcon = new ImageView(activity);
                registerViewStates(hintToggleIcon, R.mipmap.lianxi_btn_fingering_nor, R.mipmap.lianxi_btn_fingering_sel, 0);
                hintToggleIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleHint();
                    }
                });
                container.addView(hintToggleIcon, modeIconLayoutParams2);
                if (showAll) {
                    hintToggleIcon.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(hintToggleIcon);
                }
            }
            s5X += spacing;
        }
        // 左右手模式
        if (leftLocked) {
            RelativeLayout.LayoutParams imitModeIconParams = new RelativeLayout.LayoutParams((int) sz, (int) sz);
            imitModeIconParams.leftMargin = (int) s5X;
            imitModeIconParams.topMargin = (int) y;
            // isCreated decides whether the hand popup is built or only moved; either way it is
            // anchored below the centre of the hand button.
            boolean isCreated = false;
            if (modeIcon == null) {
                modeIcon = new ImageView(activity);
                modeIcon.setImageResource(R.mipmap.lianxi_btn_both_sel);
                modeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHandModeClick();
                    }
                });
                container.addView(modeIcon, imitModeIconParams);
                if (showAll) {
                    modeIcon.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(modeIcon);
                }
                isCreated = true;
            } else {
                modeIcon.setLayoutParams(imitModeIconParams);
            }
            if (isCreated) {
                createHandPopup(activity, s5X + (sz / 2.0), y + sz + margin, sz, true);
            } else {
                updateHandPopupLayout(s5X + (sz / 2.0), y + sz + margin, sz, true);
            }
            s5X += spacing;
        }
        // 非匀速模式 // 速度按钮
        if (syncTempoText) {
            double w_panel_tempo = sz * 1.6666666666666667;
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) w_panel_tempo, (int) sz);
            containerParams.leftMargin = (int) s5X;
            containerParams.topMargin = (int) y;
            boolean isCreated = false;
            if (contentLayout == null) {
                contentLayout = new RelativeLayout(activity);
                contentLayout.setBackgroundResource(skin != null ? skin.backgroundRes : R.drawable.xs_change_tempo_newbg);
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleTempoPopup();
                    }
                });
                container.addView(contentLayout, containerParams);
                if (showAll) {
                    contentLayout.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(contentLayout);
                }
                isCreated = true;
            } else {
                contentLayout.setLayoutParams(containerParams);
            }
            RelativeLayout.LayoutParams valueLayoutParams = new RelativeLayout.LayoutParams((int) sz, (int) sz);
            valueLayoutParams.leftMargin = (int) (5.0 * sz / 30.0);
            valueLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (tempoValueText == null) {
                tempoValueText = new TextView(activity);
                // Placeholder text that onPracticeResumed replaces with the track tempo.
                tempoValueText.setText("56");
                tempoValueText.setTextSize(0, (int) (sz * 0.4666666666666667));
                if (skin != null) tempoValueText.setTextColor(skin.selectedIndex);
                else tempoValueText.setTextColor(Color.WHITE);
                tempoValueText.setGravity(Gravity.CENTER);
                contentLayout.addView(tempoValueText, valueLayoutParams);
            } else {
                tempoValueText.setLayoutParams(valueLayoutParams);
            }
            int iconWidth = (int) (10.0 * sz / 30.0);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
            iconParams.leftMargin = (int) (1.1333333333333333 * sz);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (rotateIcon == null) {
                rotateIcon = new ImageView(activity);
                rotateIcon.setImageResource(R.mipmap.lianxi_btn_down);
                rotateIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                contentLayout.addView(rotateIcon, iconParams);
            } else {
                // On relayout, any running rotation animation on the arrow is cleared before it is
                // moved.
                rotateIcon.clearAnimation();
                rotateIcon.setLayoutParams(iconParams);
                rotateIcon.invalidate();
            }
            if (isCreated) {
                createTempoPopup(activity, (w_panel_tempo / 2.0) + s5X, y + sz + margin, sz, true);
            } else {
                updateTempoPopupLayout(s5X + (w_panel_tempo / 2.0), y + sz + margin, sz, true);
            }
            s5X += w_panel_tempo + (spacing - sz);
        } else {  // 匀速模式
            // Uniform-tempo layout: the value label spans w_panel_tempo + sz, and the minus and
            // plus buttons sit over its two ends. With sz 40 the label covers 0–125, minus covers
            // 0–40 and plus starts at 85.
            double w_panel_tempo = sz * 2.125;
            RelativeLayout.LayoutParams tempoLayoutParams = new RelativeLayout.LayoutParams((int) (w_panel_tempo + sz), (int) sz);
            tempoLayoutParams.leftMargin = (int) s5X;
            tempoLayoutParams.topMargin = (int) y;
            if (tempoValueText == null) {
                tempoValueText = new TextView(activity);
                tempoValueText.setTextColor(Color.WHITE);
                tempoValueText.setGravity(Gravity.CENTER);
                tempoValueText.setBackgroundResource(R.drawable.xs_change_tempo_background);
                container.addView(tempoValueText, tempoLayoutParams);
                if (showAll) {
                    tempoValueText.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(tempoValueText);
                }
            } else {
                tempoValueText.setLayoutParams(tempoLayoutParams);
            }
            tempoValueText.setText(String.valueOf(tempoBpm));
            tempoValueText.setTextSize(0, (int) (1.5 * textSize));
            RelativeLayout.LayoutParams subButtonParams = new RelativeLayout.LayoutParams((int) sz, (int) sz);
            subButtonParams.leftMargin = (int) s5X;
            subButtonParams.topMargin = (int) y;
            if (subtractButton == null) {
                subtractButton = new ImageView(activity);
                registerViewStates(subtractButton, R.mipmap.tmpo_btn_subtract_nor, R.mipmap.tmpo_btn_subtract_sel, 0);
                subtractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDecreaseClick(v);
                    }
                });
                // A long press starts the repeating change only once; longPressing blocks
                // re-entry. ACTION_UP or ACTION_CANCEL clears it. The touch listener returns false
                // so click and long-click are still delivered. While tempo changes are not
                // allowed, both listeners return false and nothing repeats.
                subtractButton.setLongClickable(true);
                subtractButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isTempoAllowed()) return false;
                        if (!longPressing) {
                            longPressing = true;
                            setViewOn(v);
                            repeatDecreaseTempo();
                        }
                        return true;
                    }
                });
                subtractButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!isTempoAllowed()) return false;
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            longPressing = false;
                            setViewOff(v);
                        }
                        return false;
                    }
                });
                container.addView(subtractButton, subButtonParams);
                if (showAll) {
                    subtractButton.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(subtractButton);
                }
            } else {
                subtractButton.setLayoutParams(subButtonParams);
            }
            double plusButtonLeft = w_panel_tempo + s5X;
            RelativeLayout.LayoutParams plusButtonParams = new RelativeLayout.LayoutParams((int) sz, (int) sz);
            plusButtonParams.leftMargin = (int) plusButtonLeft;
            plusButtonParams.topMargin = (int) y;
            if (plusButton == null) {
                plusButton = new ImageView(activity);
                registerViewStates(plusButton, R.mipmap.tmpo_btn_plus_nor, R.mipmap.tmpo_btn_plus_sel, 0);
                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onIncreaseClick(v);
                    }
                });
                // Same press-and-hold pattern as the minus button, repeating increases instead.
                plusButton.setLongClickable(true);
                plusButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isTempoAllowed()) return false;
                        if (!longPressing) {
                            longPressing = true;
                            setViewOn(v);
                            repeatIncreaseTempo();
                        }
                        return true;
                    }
                });
                plusButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!isTempoAllowed()) return false;
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            longPressing = false;
                            setViewOff(v);
                        }
                        return false;
                    }
                });
                container.addView(plusButton, plusButtonParams);
                if (showAll) {
                    plusButton.setVisibility(View.INVISIBLE);
                } else {
                    popupViews.add(plusButton);
                }
            } else {
                plusButton.setLayoutParams(plusButtonParams);
            }
            // The extra button, if shown, goes one spacing after the plus button.
            s5X = plusButtonLeft + spacing;
        }
        // 附加功能
        if (extraEnabled) {
            double e1Width = practiceStyle != null ? practiceStyle.ratio * sz : sz;
            RelativeLayout.LayoutParams e1Params = new RelativeLayout.LayoutParams((int) e1Width, (int) sz);
            e1Params.leftMargin = (int) s5X;
            e1Params.topMargin = (int) y;
            if (practiceButton == null) {
                practiceButton = new ImageView(activity);
                if (this.practiceStyle != null) setViewState(practiceButton, this.practiceStyle);
                else
                    registerViewStates(practiceButton, R.mipmap.sdk_icon_xsyd_nor, R.mipmap.sdk_icon_xsyd_sel, 0);
                practiceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onExtraClick(v);
                    }
                });
                container.addView(practiceButton, e1Params);
            } else {
                practiceButton.setLayoutParams(e1Params);
            }
        }

        // 进度条
        double progressBarHeight = sz / getProgressHeightFactor() * avgScale;
        double progressbarX = w - sideMargin - progressbarWidth;
        double progressbarY = y - tempY;
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams((int) progressbarWidth, (int) progressBarHeight);
        backParams.leftMargin = (int) progressbarX;
        backParams.topMargin = (int) progressbarY;
        if (hintBackView == null) {
            hintBackView = new ImageView(activity);
            hintBackView.setBackgroundResource(progressStyle != null ? progressStyle.backgroundRes : R.drawable.xs_progress_background);
            container.addView(hintBackView, backParams);
            popupViews.add(hintBackView);
        } else {
            hintBackView.setLayoutParams(backParams);
        }
        double progressHeightMargin = getProgressMarginFactor() * sz * avgScale;
        double progressWidthMargin = getProgressMarginFactor() * sz * avgScale;
        // The fill starts with zero width and is inset on all sides by 0.04 × sz × avgScale. With
        // a 200-pixel bar, sz 50 and scale 1, the inset is 2 and the usable width stored in
        // hintIndex is 196.
        RelativeLayout.LayoutParams bbParams = new RelativeLayout.LayoutParams(0, (int) (progressBarHeight - (progressWidthMargin * 2)));
        bbParams.leftMargin = (int) (progressbarX + progressHeightMargin);
        bbParams.topMargin = (int) (progressbarY + progressWidthMargin);
        hintIndex = (int) (progressbarWidth - (progressHeightMargin * 2.0));
        if (roundImage == null) {
            roundImage = new RoundCornerImageView(activity);
            roundImage.setRadiusDp(20);
            roundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (progressStyle != null) {
                roundImage.setImageResource(progressStyle.foregroundRes);
            } else {
                roundImage.setImageResource(R.drawable.xs_progress_foreground);
            }
            container.addView(roundImage, bbParams);
            popupViews.add(roundImage);
        } else {
            roundImage.setLayoutParams(bbParams);
        }
        // Reapplies the stored fill width to the freshly sized fill view.
        onIndexTime(progressWidth, 0);

        // 遍数文字
        RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams((int) progressbarWidth, (int) labelHeight);
        rr.leftMargin = (int) progressbarX;
        rr.topMargin = (int) (progressbarY + progressBarHeight + margin);
        if (noteText == null) {
            noteText = new TextView(activity);
            noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
            if (progressStyle != null) noteText.setTextColor(progressStyle.color);
            else noteText.setTextColor(Color.WHITE);
            noteText.setGravity(Gravity.CENTER);
            container.addView(noteText, rr);
            if (showAll) {
                noteText.setVisibility(View.INVISIBLE);
            } else {
                popupViews.add(noteText);
            }
        } else {
            noteText.setLayoutParams(rr);
        }
        updateCountText();
        // The score area starts two text margins below the button row, spans the width between the
        // side margins and fills the rest of the height.
        double vt = y + sz + tempY + margin + margin;
        double sw = w - sideMargin * 2.0;
        double sh = h - vt;
        RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams((int) sw, (int) sh);
        anchorParams.leftMargin = (int) sideMargin;
        anchorParams.topMargin = (int) vt;
        // Border view behind the score, kept invisible until startPractice or checkVersion shows
        // it.
        if (anchorView == null) {
            anchorView = new View(activity);
            Drawable dr = ContextCompat.getDrawable(activity, getScoreBoarderColorResId());
            if (dr != null) {
                anchorView.setBackground(dr);
            }
            container.addView(anchorView, anchorParams);
            anchorView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setLayoutParams(anchorParams);
        }

        // The score container is inset by sz/15 × avgScale inside the border and stays GONE until
        // startPractice.
        double indent = (sz / 15.0) * avgScale;
        RelativeLayout.LayoutParams stLayoutParams = new RelativeLayout.LayoutParams((int) (sw - (indent * 2.0)), (int) (sh - indent));
        stLayoutParams.leftMargin = (int) (sideMargin + indent);
        stLayoutParams.topMargin = (int) (vt + indent);
        if (indicatorLayout == null) {
            indicatorLayout = new RelativeLayout(activity);

            container.addView(indicatorLayout, stLayoutParams);
            indicatorLayout.setVisibility(View.GONE);
        } else {
            indicatorLayout.setLayoutParams(stLayoutParams);
        }

        // Static note-head scale read by ScoreView2. It is set before the score view is created or relaid
        // out.
        ScoreView2.noteScale = avgScale;
        RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The first layout creates the score view in orientation 2 and makes this panel its
        // delegate; later layouts only relay it out with the current metrics and orientation.
        if (scoreView2 == null) {
            orientation = 2;
            scoreView2 = createScoreView(activity, indicatorLayout, bookId, pieceId, 2);
            scoreView2.setOrientation(orientation);
            scoreView2.setIndicatorColorResId(getIndicatorColorResId());
            indicatorLayout.addView(scoreView2, sp);
            scoreView2.delegate = this;
            scoreView2.setIndicatorSytle(2);
        } else {
            scoreView2.setLayoutParams(sp);
            scoreView2.setOrientation(orientation);
            scoreView2.relayout(indicatorLayout, layoutMetrics);
        }
        onScoreViewReady(scoreView2);
        // Resending the play count also passes the newly computed hintIndex to the service.
        setTotalPlayCount(totalPlayCount);
        createDownloadProgress(progressbarWidth, progressBarHeight, textSize, labelHeight);
        checkVersion();
    }

    /**
     * Hook for subclasses, called after every layout with the score view; it does nothing here.
     */
    protected void onScoreViewReady(ScoreView scoreView) {
    }

    /**
     * 播放完成
     */
    @Override
    public void onMessage(String errorInfo) {
        if (errorInfo != null) {
            showDownloadFailedPopup("资源播放错误");
            return;
        }
        practicing = false;
        setViewOff(playButton);

        XSRMService.stopRecognize(false);
        completedCount++;
        updateCountText();
        // Counts are copied before the result is delivered, and the comparison uses those copies.
        int completedCount2 = this.completedCount;
        int totalPlayCount2 = this.totalPlayCount;
        finishPracticeResult();
        formatPracticeTime(0, false);
        if (completedCount2 >= totalPlayCount2) { // 播放完成弹窗
            showFinishDialog();
        } else {
            restartPractice(null);
            // restartPractice has cleared practicing, so this call takes the first-start branch
            // and begins the next pass.
            onPopupDismiss(null);
        }
    }

    /**
     * Shows the completed pass count. "Try again" resets the count only when every pass is done,
     * then restarts; "exit" leaves the practice. Whether an outside tap closes it follows
     * Config.verbose.
     */
    protected void showFinishDialog() {
        Activity activity = getParentRef();
        if (activity == null) return;
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(Config.verbose);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_finish_play);
        TextView strLabel = window.findViewById(R.id.xs_tvMessage);
        strLabel.setText("您已完成" + completedCount + "遍练习");

        Button btnContinue = window.findViewById(R.id.xs_btnTryAgain);
        Button btnExit = window.findViewById(R.id.xs_btnExit);
        scaleDialogButtons(window, new Button[]{btnContinue, btnExit});
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (completedCount >= totalPlayCount) {      // 再来一遍
                    completedCount = 0;
                    updateCountText();
                }
                restartPractice(null);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() { // 退出
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                exitPractice();
            }
        });
    }

    /**
     * 显示重复次数设置对话框
     */
    protected void showRepeatDialog(View v) {
        if (isPracticing()) {
            showToast("停止播放后方可调整遍数");
            return;
        }
        Activity activity = getParentRef();
        if (activity == null) return;
        flashViewPressed(v);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_set_play_count);
        ImageView subtractButton = window.findViewById(R.id.btnReduce);
        if (skin != null && skin.buttonStyle != null) {
            setViewState(subtractButton, skin.buttonStyle);
        } else {
            registerViewStates(subtractButton, R.mipmap.moshi_btn_subtract_nor, R.mipmap.moshi_btn_subtract_sel, 0);
        }
        ImageView plusButton = window.findViewById(R.id.btnPlus);
        if (skin != null && skin.plusButtonStyle != null) {
            setViewState(plusButton, skin.plusButtonStyle);
        } else {
            registerViewStates(plusButton, R.mipmap.moshi_btn_plus_nor, R.mipmap.moshi_btn_plus_sel, 0);
        }
        Button cancelButton = window.findViewById(R.id.xs_btnCancel);
        Button exitButton = window.findViewById(R.id.xs_btnOk);
        exitButton.setBackground(activity.getDrawable(notifyBackgroundRes));
        final TextView countView = window.findViewById(R.id.xs_tvCount);
        if (skin != null) {
            countView.setBackgroundResource(skin.tempoBackgroundRes);
        }
        countView.setText(String.valueOf(totalPlayCount));
        TextView tvSDKVer = window.findViewById(R.id.xs_tvSDKVer);
        tvSDKVer.setText(XSRMService.getVersion());
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewStateMap.remove(subtractButton);
                viewStateMap.remove(plusButton);
            }
        });
        subtractButton.setOnClickListener(new View.OnClickListener() { // 减号
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                // The displayed text is the only copy of the pending count, so it is parsed back
                // on every press.
                int count = Integer.valueOf(countView.getText().toString());
                if (count > 1) { // 最少遍数
                    count--;
                }
                countView.setText(String.valueOf(count));
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() { // 加号
            @Override
            public void onClick(View v) {
                flashViewPressed(v);
                int count = Integer.valueOf(countView.getText().toString());
                if (count < 100) { // 最多遍数
                    count++;
                }
                countView.setText(String.valueOf(count));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() { // 取消
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                viewStateMap.remove(subtractButton);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() { // 确认
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                viewStateMap.remove(plusButton);
                int newCount = Integer.valueOf(countView.getText().toString());
                setTotalPlayCount(newCount);
            }
        });
    }

    /**
     * Shows a toast only while Config.paused is true.
     */
    protected void showLowMemoryHint() {
        if (Config.paused) {
            showToast("低内存模式已开启");
        }
    }

    /**
     * Needs sideImage to exist, which layoutControls guarantees while singEnabled is true. The
     * button is hidden when no sing accompaniment entry exists and otherwise reflects sideFlag.
     */
    protected void updateSingButton() {
        if (singEnabled) {
            boolean hasSingBg = getSingBgIndex() != -1;
            if (hasSingBg) {
                sideImage.setVisibility(View.VISIBLE);
                if (sideFlag) {
                    setViewOn(sideImage);
                } else {
                    setViewOff(sideImage);
                }
            } else {
                sideImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the score download only while the recognizer has not yet received its piece.
     */
    @Override
    protected void onNetworkReady() {
        if (!recognizerReady) {
            scoreView2.startDownload();
        }
    }

    /**
     * Unregisters from the service before releasing bitmaps and the player, and drops the result
     * delegate so no result is delivered afterwards.
     */
    @Override
    public void onDestroy() {
        XSRMService.removeScoreListener(this);
        if (orientationListener != null) orientationListener.disable();
        if (scoreView2 != null) scoreView2.releaseBitmaps();
        resultDelegate = null;
        player.release();
    }

    /**
     * Subclass hook that can refuse the rotation unlock; it allows it here.
     */
    protected boolean isOrientationAllowed(int orientation) {
        return true;
    }

    /**
     * Acts only after startPractice has set keepAwake. It stops demo playback, then resets a
     * paused pass or suspends a running one, without delivering a result.
     */
    @Override
    public void onPause() {
        if (keepAwake) {
            if (player.isPlaying()) {
                toggleDemoPlayback();
            }
            if (paused) {
                restartPractice(null);
            } else {
                XSRMService.suspendRecognize();
            }
            setViewOff(playButton);
        }
    }

    @Override
    public void onPair(int sec, int divisions) {
    }

    @Override
    public void onSession(SessionData event) {
    }

    /**
     * A piece that needs a newer service version only triggers a warning; loading continues
     * anyway.
     */
    @Override
    public void onPieceLoaded(PieceData info) {
        if (info.requiredVersion > XSRMService.getVersionNumber()) {
            showVersionWarning();
        }
        startLoadTask();
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onProcessingDone() {
    }

    /**
     * Tracks how fast the accompaniment is processed and warns when playback would reach
     * unprocessed audio. The first call once the service reports finished stores a baseline; later
     * calls compare estimated processing time with the remaining playback time.
     */
    @Override
    public void onPhraseTime(int phase, long activeDuration) {
        playProgress = phase / 100.0;

        if (!XSRMService.isFinished()) {
            return;
        }
        if (firstTimestamp == 0.0) {
            firstTimestamp = System.currentTimeMillis() / 1000.0;
            firstProgress = playProgress;
        } else {
            double offset = XSRMService.getProgress();
            // realProgress is the offset over the expected length, capped at 1: offset 30 against
            // 100 gives 0.3, and offset 120 gives 1.
            double expectedTime = (double) XSRMService.getElapsedMillis() / XSRMService.getBeatCount();
            double realProgress = (offset > expectedTime ? expectedTime : offset) / expectedTime;

            lastTimestamp = System.currentTimeMillis() / 1000.0;  //秒
            lastProgress = playProgress;
            double figure = (lastProgress - firstProgress);
            // Guards the division below when progress has barely moved since the baseline.
            if (figure < 0.0001) return;
            // Seconds per unit of progress times the fraction left. From progress 0.2 at second 0
            // to 0.4 at second 4, this gives 4/0.2 × 0.6 = 12.
            double totalSeconds = (lastTimestamp - firstTimestamp) / figure * (1.0 - lastProgress);
            double remainSeconds = expectedTime * (1.0 - realProgress);
            if (remainSeconds < totalSeconds) {
                double diffTime = totalSeconds - remainSeconds;
                // A gap under 60 is shown as a countdown; a larger one is passed as -1.
                if (diffTime < 60.0) { // diffTime为秒
                    showLightHint(pendingHint, diffTime);
                } else {
                    showLightHint(pendingHint, -1.0);
                }
            } else {
                // Processing has caught up, so the hint bar is filled and the dialog closed once,
                // after at least 3 seconds on screen.
                if (lightHintDialog != null && !hintFinished) {
                    setLeftTimeProgress(1.0);
                    long currentTimeMillis = System.currentTimeMillis();
                    long spanTime = currentTimeMillis - hintShowTime;
                    Activity activity;
                    if (spanTime <= 3000 && (activity = getParentRef()) != null) {
                        // 提示至少显示 3 秒后再关闭
                        long delay = 3000 - (currentTimeMillis - hintShowTime);
                        // For example, a hint shown 1200 ms ago is dismissed by the timer task
                        // after another 1800 ms.
                        new Timer().schedule(new DelayedDismissTask(this, activity), delay);
                    } else {
                        lightHintDialog.dismiss();
                        lightHintDialog = null;
                        onHintClosed();
                    }
                }
                // Set even when no dialog was open, so a later catch-up does not try to close
                // again until showLightHint opens a new dialog.
                hintFinished = true;
            }
        }
    }

    /**
     * Download errors show a popup and end the version check.
     */
    @Override
    public void onError2(String category, String code, String msg) {
        showDownloadFailedPopup("下载过程中出现问题啦");
        verChecking = false;
    }

    /**
     * phraseCount goes back to 1; startLoadTask passes it to the download task as its page count.
     */
    public void setLessonIds(int bookId, int recordingId) {
        this.bookId = bookId;
        this.pieceId = recordingId;
        phraseCount = 1;
    }

    /**
     * Registers the four lesson file names that are deleted on a version mismatch. If the
     * orientation lock is enabled, it also starts a listener that unlocks rotation once the device
     * stays near landscape.
     */
    public PracticePanel(final Activity context) {
        super(context);
        lessonFileNames.add("json");
        lessonFileNames.add(ViewUtils.abbreviateExtension("mp3"));
        lessonFileNames.add(ViewUtils.abbreviateExtension("png"));
        lessonFileNames.add(ViewUtils.abbreviateExtension("syn"));
        if (isOrientationLockEnabled()) {
            orientationListener = new OrientationEventListener(context) {
                @Override
                public void onOrientationChanged(int o) {
                    // Landscape here means within 15 degrees of 90 or 270. For example, readings
                    // of 80 and then 95 more than 200 ms later unlock, while a reading of 120 in
                    // between restarts the timer.
                    boolean b1 = (o >= 255 && o <= 285) || (o >= 75 && o <= 105);
                    if (b1) {
                        if (orientationStartTime == 0) {
                            orientationStartTime = System.currentTimeMillis();
                        } else {
                            long milli = System.currentTimeMillis() - orientationStartTime;
                            if (milli > 200) {
                                if (isOrientationAllowed(1)) {
                                    Activity activity = getParentRef();
                                    if (activity != null) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                }
                                // The listener turns itself off after one unlock, whether or not
                                // it was allowed.
                                this.disable();
                            }
                        }
                    } else {
                        orientationStartTime = 0;
                    }
                }
            };
            orientationListener.enable();
        }
    }

    /**
     * The first call creates the dialog, sized to its measured top layout, and resets the hint
     * state. Later calls shrink or grow the time bar: the first later value becomes the start, and
     * the fraction is (start − now)/start, so a start of 20 and a current value of 5 give 0.75.
     */
    private void showLightHint(String message, double offsetInSec) {
        Activity act = getParentRef();
        if (act == null) return;
        if (lightHintDialog == null) {
            cancelToast();
            hintStartProgress = -1;
            hintFinished = false;
            hintShowTime = System.currentTimeMillis();
            // 弹窗
            lightHintDialog = new AlertDialog.Builder(act).create();
            lightHintDialog.setCanceledOnTouchOutside(true);
            lightHintDialog.show();
            Window window = lightHintDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setContentView(R.layout.xs_dialog_light_hint);

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            TextView statusView = window.findViewById(R.id.tvMessageDetails);
            statusView.setText(message);
            RoundCornerImageView progressBar = window.findViewById(R.id.pbTimeLeft);
            TextView numberView = window.findViewById(R.id.tvStatus);
            progressBar.setRadiusDp(6);
            progressBar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            progressBar.setImageResource(R.drawable.xs_progress_foreground);
            LinearLayout topView = window.findViewById(R.id.layoutTop);
            topView.measure(widthMeasureSpec, heightMeasureSpec);
            int w1 = topView.getMeasuredWidth();
            int h1 = topView.getMeasuredHeight();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = w1;
            params.height = h1;
            window.setAttributes(params);
        } else {
            if (hintStartProgress == -1) {
                hintStartProgress = offsetInSec;
            }
            setLeftTimeProgress((hintStartProgress - offsetInSec) / hintStartProgress);
        }
    }

    /**
     * Empty final hook called after the hint dialog is dismissed directly.
     */
    final void onHintClosed() {
    }

    /**
     * Returns to idle at the start: recognition and the accompaniment stop (a paused pass is
     * dropped), flags are cleared, scroll and note selection reset, and the bar is emptied.
     */
    protected void resetPlayback() {
        XSRMService.stopRecognize(true);
        practicing = false;
        paused = false;

        setViewOff(playButton);
        scoreView2.resetScroll();
        scoreView2.invalidateAllSystems();
        scoreView2.hideIndicator();
        scoreView2.selectFirstNote();
        // Empties the progress fill and zeroes progressWidth.
        onIndexTime(0, 0);
    }

    /**
     * For example, download progress 80 and score level 50 give 56 + 15 = 71.
     */
    private void updateProgressBar() {
        int score = (int) (progressValue * 0.7 + scoreLevel * 0.3);
        downloadProgress.setProgress(score);
    }

    /**
     * Builds a result only when a delegate exists, filling in fixed full marks and the finish time
     * before delivery.
     */
    private void finishPracticeResult() {
        if (resultDelegate != null) {
            currentResult.end_time = System.currentTimeMillis();
            currentResult.completeness = 100;
            currentResult.pitch_accuracy = 100;
            currentResult.total_score = 100.0;
            currentResult.all_finished = true;
            deliverResult();
        }
    }

    /** 更新剩余时间进度 */
    private void setLeftTimeProgress(double span) {
        Window window = lightHintDialog.getWindow();
        RelativeLayout bb = window.findViewById(R.id.layoutTimeLeft);
        LinearLayout.LayoutParams llpp = (LinearLayout.LayoutParams) bb.getLayoutParams();
        double totalWidth = llpp.width;
        double width = span * totalWidth;
        RoundCornerImageView dd = window.findViewById(R.id.pbTimeLeft);
        RelativeLayout.LayoutParams rr = (RelativeLayout.LayoutParams) dd.getLayoutParams();
        rr.width = (int) width;
        dd.setLayoutParams(rr);
    }

    /**
     * Before the sound is loaded, the base check runs. Once the recognizer is also ready, the
     * indicator position is restored on the score view's thread and the border is shown. If the
     * sound is loaded but the recognizer is not ready, nothing happens.
     */
    @Override
    protected void checkVersion() {
        if (!soundLoaded) {
            super.checkVersion();
        } else if (recognizerReady) {
            scoreView2.post(new Runnable() {
                @Override
                public void run() {
                    scoreView2.setIndicatorByProgress(indicatorProgress);
                    if (indicatorProgress == 0) scoreView2.selectFirstNote();
                    scoreView2.scrollToPreviousSystem();
                    anchorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Tempo, accompaniment and repeat count may change only when no pass is actively running; a
     * pending play after a pause counts as not running.
     */
    @Override
    protected boolean isTempoAllowed() {
        return !isPracticing();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onTick(long leftTime) {
    }

    /**
     * onDuration clears paused and onPosition sets it. That flag decides whether a stop resets the
     * pass or only suspends it.
     */
    @Override
    public void onDuration(long totalTime) {
        paused = false;
    }

    @Override
    public void onPosition(long offset) {
        paused = true;
    }

    protected void onExtraClick(View view) {
    }

    /**
     * Number of spacing units the button row needs before layoutControls shrinks it.
     */
    protected double minWidthRatio() {
        return 7.5;
    }

    /**
     * Hides every view in popupViews; the back button is not in the list.
     */
    protected void hideControls() {
        for (View btn : popupViews) {
            btn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void accept2(int mode) {
        // Only mode 2 does anything. It loads the lesson sound when the score view supports it and
        // checks the version again otherwise.
        if (scoreView2.canSelectSystem(mode)) {
            if (mode == 2) loadLessonSound();
        } else if (mode == 2) {
            checkVersion();
        }
    }

    /**
     * Uses getBuildBasicOnly() as showAll, which is true here, so the secondary controls start
     * invisible.
     */
    protected void repaintControls() {
        layoutControls(getBuildBasicOnly());
    }

    /**
     * Sets static sizing used by the score classes before the view is constructed.
     */
    protected ScoreView createScoreView(Activity activity, RelativeLayout parent, int bookId, int pieceId, int orientation) {
        ScoreView2.defaultWidth = 200;
        ScoreDrawView.indicatorRatio = 0.6;
        return new ScoreView(activity, parent, bookId, pieceId, orientation);
    }

    /**
     * keepAwake becomes true only at the end of startPractice, so taps before then are refused.
     */
    protected boolean isReady() {
        return keepAwake && soundLoaded && recognizerReady;
    }

    /**
     * Recognition stops while the player is preparing and restarts when the player stops.
     */
    @Override
    protected void onPlaybackStopped() {
        XSRMService.startRecognize();
    }

    @Override
    protected void onPlaybackPrepared() {
        XSRMService.stopRecognize(false);
    }

    /**
     * Scale relative to a 480-wide screen, capped at 1: width 360 gives 0.75 and width 720 gives
     * 1.
     */
    @Override
    protected double getDpiScale() {
        double scale = layoutMetrics.screenWidth / 480.0;
        return scale > 1.0 ? 1.0 : scale;
    }

    /**
     * Index of the first item whose a field is empty and whose s field is "mp3", or 0 when none
     * matches.
     */
    protected int getDefaultBgIndex() {
        int size = lessonItems.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            BZ bz = lessonItems.get(i);
            if (bz.a.equals("") && bz.s.equals("mp3")) {
                index = i;
                break;
            }
        }
        return index;
    }

    protected int getIndicatorColorResId() {
        return 0;
    }

    @Override
    public void onRemaining(long time) {
    }

    @Override
    public void onNoteChanged(NoteCache cache, boolean isSkipGhost) {
    }

    @Override
    public void onSampleLevel(Sample2 sample, double gain) {
    }

    /**
     * A "ver" message compares the local lesson json with the reported version; a mismatch deletes
     * the lesson files and downloads again, and a match continues to the score download. A message
     * keyed by the sound suffix marks the sound loaded and starts practice if the recognizer is
     * ready too.
     */
    @Override
    public void onStatusMessage(String key, String value, String extra) {
        if (key.equals("ver")) {
            if (!hasVersionLine(String.format("\"v\" : %s", value.trim()), 3)) {
                deleteLessonFiles(lessonFileNames);
                startDownloadCheck();
            } else {
                onNetworkReady();
            }
        } else if (key.equals(getSoundFileSuffix())) {
            if (demoButton != null) demoButton.setEnabled(true);
            soundLoaded = true;
            if (soundLoaded && recognizerReady) startPractice();
        }
    }

    protected void showControls() {
        for (View btn : popupViews) {
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the task so cancelDownload can reach it, and names the sound file by book, piece,
     * append and suffix.
     */
    protected void startLoadTask() {
        DownloadTask task = new DownloadTask();
        downloadTask = task;
        task.resourceId = bookId;
        task.fileId = pieceId;
        task.nameSuffix = getSoundFileNameAppend();
        task.fileType = getSoundFileSuffix();
        task.pageCount = phraseCount;
        task.setCallback(this);
        task.execute(new Void[0]);
    }

    protected boolean getBuildBasicOnly() {
        return true;
    }

    protected boolean isTempoChanged() {
        return false;
    }

    protected boolean isOrientationLockEnabled() {
        return true;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlayUnknown";
    }

    protected double getMinTempoFactor() {
        return 3.0 / 4.0;
    }

    /**
     * The base download or a score load in progress both count as downloading.
     */
    @Override
    protected boolean isDownloading() {
        return super.isDownloading() || scoreView2.isLoading();
    }

    /**
     * A play that is pending after a pause is not counted as practising.
     */
    protected boolean isPracticing() {
        return practicing && !XSRMService.isPlayPending();
    }

    protected double getProgressHeightFactor() {
        return 2.5;
    }

    @Override
    protected String getCheckVerionSuffix() {
        return "json";
    }

    @Override
    protected double getProgressMarginFactor() {
        return 0.04;
    }

    @Override
    public XSServiceEnums.PracticeMode getRecogMode() {
        return XSServiceEnums.PracticeMode.SCORE_PLAY;
    }

    /**
     * Index of the first item whose a field is "sc" and whose s field is "mp3", or -1 when none
     * matches; updateSingButton hides the sing button on -1.
     */
    protected int getSingBgIndex() {
        int size = lessonItems.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            BZ bz = lessonItems.get(i);
            if (bz.a.equals("sc") && bz.s.equals("mp3")) {
                index = i;
                break;
            }
        }
        return index;
    }

    protected String getSoundFileNameAppend() {
        return "";
    }

    /**
     * Requires noteText, which is created in layoutControls.
     */
    protected void updateCountText() {
        noteText.setText("遍数：" + completedCount + "/" + totalPlayCount);
    }

    protected String getSoundFileSuffix() { return "mp3"; }

    @Override
    protected String getTempoChangeHint() {
        return "停止播放后才能改变速度";
    }

    /**
     * Refused until ready. A result still open in the service is delivered first; then a new
     * result starts, the indicator and fill return to 0, and playback resets.
     */
    protected void restartPractice(View v) {
        if (!isReady()) {
            showToast("正在加载资源需耐心等待");
            return;
        }
        flashViewPressed(v);
        if (XSRMService.isFinished()) {
            currentResult.end_time = System.currentTimeMillis();
            deliverResult();
        }
        startNewResult();
        progressWidth = 0;
        indicatorProgress = 0;
        updateCountText();
        resetPlayback();
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {

    }

    /**
     * The piece decides which hands are practised: 1 right, 2 left, 3 both, where the hand popup
     * then chooses.
     */
    protected void initHandMode() {
        allowedHands = scoreView2.getSoloPiece().handMode;
        handMode = allowedHands;
        ChartConfig.mode = handMode;
        refreshHandModeIcons();
    }

    /**
     * Hands the score to the recognizer and starts practice if the sound is already loaded.
     */
    @Override
    public void onLoadFinished() {
        XSRMService.submitSoloPiece(scoreView2);
        recognizerReady = true;
        if (soundLoaded && recognizerReady) {
            startPractice();
        }
    }

    public void onProgressUpdate2(int progress2) {
    }

    /**
     * The container is created only on the first call, which must pass a parent; later calls with
     * null just relay out the controls.
     */
    protected void buildContainer(RelativeLayout rlParent) {
        Activity activity = getParentRef();
        if (activity == null) return;
        if (container == null && rlParent == null) return;
        if (container == null) {
            container = new RelativeLayout(activity);
            Drawable dr = ContextCompat.getDrawable(activity, getBackgroundColorResId());
            if (dr != null) {
                container.setBackground(dr);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            rlParent.addView(container, params);
        }
        repaintControls();
    }

    @Override
    public void onResultDetail(XSRMPracticeResult result, List<BeatEvent> evaluations, List<NoteCache> notes) {
    }

    @Override
    public void onLog(String trackId) {
    }

    /**
     * clearCallback detaches this panel before cancelling, so the cancelled task does not report
     * back. A running score load is cancelled the same way.
     */
    @Override
    protected void cancelDownload(boolean clearCallback) {
        if (super.isDownloading()) {
            if (clearCallback) {
                downloadTask.setCallback(null);
            }
            downloadTask.cancel(true);
            verChecking = false;
        }
        if (scoreView2 != null && scoreView2.isLoading()) {
            scoreView2.cancelLoad(clearCallback);
        }
    }

    @Override
    public void onOutput(short[] shortArray, double amp) {
    }

    @Override
    public void setDescription(String desc) {
        super.setDescription(desc);

        // Hides the score area while the description is shown.
        indicatorLayout.setVisibility(View.GONE);
    }

    /**
     * The uniform metronome cannot be turned on for a piece with tempo changes; isTempoChanged is
     * false here.
     */
    protected void toggleMetronome2() {
        if (isTempoChanged()) {
            showToast("曲目存在速度变化，无法开启匀速节拍器");
        } else {
            toggleRecording();
        }
    }

    @Override
    public void onAudioData(short[] shortArray, double amp) {

    }

    protected boolean isBasicMode() {
        return false;
    }

    @Override
    public void onCode(int level) {
    }

    @Override
    public void onSeek(long realTime) {
    }

    /**
     * Order matters: the score listener is registered and the sound loaded before keepAwake is
     * set, and isReady depends on keepAwake. The hand mode is set up only when leftLocked is true.
     */
    public void startPractice() {
        cancelToast();
        downloadLayout.setVisibility(View.GONE);
        anchorView.setVisibility(View.VISIBLE);
        indicatorLayout.setVisibility(View.VISIBLE);
        verChecking = false;
        dismissMessageDialog();
        XSRMService.addScoreListener(this);
        startNewResult();
        loadLessonSound();
        keepAwake = true;
        if (leftLocked) {
            initHandMode();
        }
        showLowMemoryHint();
    }

    @Override
    public void onTimeout(long time) {
    }

    /**
     * Peaks move the indicator only while listening. The reported offset is advanced by the delay
     * since its timestamp: 12.0 seconds reported 150 ms ago gives 12.15.
     */
    @Override
    public void onDetection(boolean isPeak, double offsetInSec, long timeMillis) {
        if (isPeak && XSRMService.isListening()) {
            indicatorProgress = offsetInSec + (System.currentTimeMillis() - timeMillis) / 1000.0;
            scoreView2.setIndicatorByProgress(indicatorProgress);
        }
    }

    /**
     * Refused while practising. It flips sideFlag, picks the matching accompaniment entry, and
     * reapplies it to the score when that entry has t_ch data, then refreshes the button.
     */
    protected void toggleSingMode() {
        if (!isTempoAllowed()) {
            showToast("停止播放后才能切换伴奏");
            return;
        }
        if (sideFlag) {
            sideFlag = false;
            bgIndex = getDefaultBgIndex();
        } else {
            sideFlag = true;
            bgIndex = getSingBgIndex();
        }
        if (lessonItems.get(bgIndex).t_ch != null) {
            scoreView2.getSoloPiece().applyAccompaniment(bgIndex);
            scoreView2.setUseNonUniformTempo(isTempoChanged());
            scoreView2.layoutNotes();
        }
        updateSingButton();
    }

    /**
     * Each call resends the current hintIndex and loop settings to the service before storing the
     * count.
     */
    protected void setTotalPlayCount(int playCount) {
        XSRMService.setPlaybackTrack(true, hintIndex);
        XSRMService.setLoopMode(true, 100);
        totalPlayCount = playCount;
        updateCountText();
    }

    @Override
    public boolean shouldSeek(double time) {
        boolean canSeek = time < playProgress;
        if (!canSeek) {
            showToast("背景音乐在点击处尚未处理，请稍候");
        }
        return canSeek;
    }

    /**
     * A successful seek counts as practising; seeking to 0 resets the pass completely.
     * indicatorProgress takes the key whether or not the seek succeeds.
     */
    @Override
    public boolean onRangeChanged(double key, double snapTime) {
        indicatorProgress = key;
        if (key >= 0 && XSRMService.seekToPosition(key, false)) {
            practicing = true;
            if (key == 0) restartPractice(null);
            return true;
        }
        return false;
    }

    @Override
    public void onNotesReady(List<Summary> measureNotes, List<LinkState> badgeStates) {

    }

    @Override
    protected void startNewResult() {
        // Tags every new result with the current play mode.
        super.startNewResult();
        currentResult.play_mode = getPlayMode().ordinal();
    }

    @Override
    protected void onPracticeResumed() {
        // Needs tempoValueText, which layoutControls creates; the compact tempo text is synced
        // only in variable-tempo mode.
        int val = tempoBpm = (int) currentTrack.minLevel;
        tempoValueText.setText(String.valueOf(val));
        if (syncTempoText) {
            tempoText.setText(tempoValueText.getText());
        }
    }

    @Override
    protected void onSettingChanged() {
        if (scoreView2 != null) {
            scoreView2.invalidateAllSystems();
        }
    }

    /**
     * Configures the recognition service and clears any previous track before the views are built.
     */
    @Override
    public void onLayoutReady(RelativeLayout rlParent) {
        super.onLayoutReady(rlParent);
        XSRMService.setRecognitionModes(getPlayMode().ordinal(), getRecogMode().ordinal());
        XSRMService.setDetectionEnabled(false);
        XSRMService.setKeepScreenOn(false);
        XSRMService.setDebugFlags(false, false, false);
        XSRMService.setAutoPause(false);
        XSRMService.processEvent((DetectionConfig) null);
        XSRMService.setAutoPause(false);
        XSRMService.setContinuousMode(true);
        XSRMService.setAutoPlayEnabled(true);
        XSRMService.setStartPosition(false, 0.0);
        buildContainer(rlParent);
    }

    /**
     * Same naming scheme as loadLessonSound, taken from an item: an empty a field gives
     * folder/pieceId.ext.
     */
    protected String buildSoundFileName(BZ item) {
        String append = !item.a.isEmpty() ? "_" + item.a : "";
        return getLessonFolder() + "/" + pieceId + append + "." + ViewUtils.abbreviateExtension(item.s);
    }

    @Override
    public void onProgress(int level) {
        scoreLevel = level;
        updateProgressBar();
    }

    /**
     * Stores the fill width so layoutControls can reapply it after a relayout.
     */
    @Override
    public void onIndexTime(int width, long time) {
        ViewGroup.LayoutParams layoutParams = roundImage.getLayoutParams();
        layoutParams.width = width;
        roundImage.setLayoutParams(layoutParams);
        progressWidth = width;
    }

    @Override
    public void setProgress(int progress) {
        progressValue = progress;
        updateProgressBar();
    }

}
