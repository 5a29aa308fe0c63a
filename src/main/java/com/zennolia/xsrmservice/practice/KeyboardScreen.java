package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.Helppopup;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.route.Summary;
import com.zennolia.xsrmservice.route.ViewUtils;
import com.zennolia.xsrmservice.view.RoundCornerImageView;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the keyboard practice screens (phrase promote, whole-piece performance, homework, range,
 * note learning, note teaching and the score viewer). It lays out the tool bar, the score board and
 * the start button, loads the lesson through the board, keeps the list of practice records and the
 * hand mode, loads the voice prompts into a SoundPool, and passes the engine's callbacks on to the
 * hooks its subclasses override.
 */
public class KeyboardScreen extends PracticeView implements PracticeListener, ScoreView.ScoreListener, ValueCallback2,
        ChangeHandModePopup.HandModeListener {
    /** Mark colour of wrong notes. */
    public static final int primaryMarkFlag = Color.rgb(240, 68, 56);
    /** Mark colour of the practised range and of notes played right. */
    public static final int rangeMarkFlag = Color.rgb(76, 175, 80);

    // ---- lesson data -------------------------------------------------------------------------
    /** Phrases of the piece, as the board reports them. */
    protected List<Summary> summaries = new ArrayList<>();
    /** Every note group of the piece, in order. */
    protected List<LinkState> notes = new ArrayList<>();
    /** The same list, under the name the range screens use. */
    protected List<LinkState> linkStates = notes;
    /** Practice items: one per phrase or task, plus the whole piece where a screen has it. */
    protected List<Record> records = new ArrayList<>();
    /** The practice items under the names the other screens use. */
    protected List<Record> practiceItems = records;
    protected List<Record> phrases = records;
    protected List<Record> phraseList = records;
    /** Items by phrase title, each a list of three slots: right hand, left hand, both hands. */
    protected Map<String, List<Record>> sectionMap = new LinkedHashMap<>();
    protected Map<String, List<Record>> phraseGroups = sectionMap;
    protected Map<String, List<Record>> groupMap = sectionMap;
    /** Notes of the current item. */
    protected List<LinkState> currentNotes = new ArrayList<>();
    /** Note groups the note-by-note screens walk through. */
    protected List<LinkState> beats = new ArrayList<>();
    protected PieceData piece;
    /** Accompaniments of the piece and the index of the one recognition listens against. */
    protected List<BZ> barInfos = new ArrayList<>();
    protected int soundBarIndex = -1;
    protected DetectionConfig detectionConfig = new DetectionConfig();

    // ---- state -------------------------------------------------------------------------------
    /** True between a start and a stop of recognition. */
    protected boolean active;
    /** 0 phrase, 1 segment, 2 range, 3 report. */
    protected int practiceMode;
    protected int rangeMode;
    protected int selectMode;
    protected int selectedHands;
    protected int currentIndex;
    protected int itemIndex;
    protected int phraseIndex;
    protected int currentStartPos = 3;
    /** Hand mode of the current item; 3 (both hands) is the scored evaluation. */
    protected int taskMode;
    protected int playMode;
    protected double rangeStart;
    protected double startRatio;
    protected int tempo;
    protected boolean tempoEnabled;
    protected boolean hasPiece;
    protected boolean dataReady;
    protected boolean dataLoaded;
    protected boolean loaded;
    protected boolean resourcesLoaded;
    protected boolean soundLoaded;
    protected boolean soundsReady;
    protected boolean hasSettings;
    protected boolean hasRangeFile;
    protected boolean saveAllowed;
    protected boolean metronomeOn;
    protected boolean playbackActive;
    protected double playbackPosition;
    protected boolean toolbarCollapsed;
    protected boolean keyboardShown = true;
    protected boolean panelExpanded = true;
    protected boolean phraseSelectorOpen;
    protected boolean selectorEnabled;
    protected boolean gifTipShown;
    protected boolean tipDisabled;
    protected boolean noRepeatHintPending = true;
    protected boolean rangeSelected;
    protected boolean unsavedChanges;
    protected boolean logEnabled;
    protected int completedCount;
    protected int totalCount;
    protected int totalPlayCount = 1;
    protected int scoreOrientation = 2;
    protected int sideMargin;
    protected int topMargin;
    protected int panelOffset;
    protected int progressFullWidth;
    protected View progressUpdate;
    protected int currentHandIcon;
    protected int handIconRes = R.mipmap.lx_icon_ss_nor;
    protected List<String> debugLog = new ArrayList<>();
    protected List<Sample2> recordedNotes = new ArrayList<>();
    protected List<Sample2> pendingMarks = recordedNotes;
    protected List<Sample2> recordedSamples = new ArrayList<>();
    protected List<Sample2> pendingNotes = new ArrayList<>();
    protected List<LinkState> selectedNotes = new ArrayList<>();
    protected List<BeatEvent> segmentMarks = new ArrayList<>();
    /** Holds the hand-mode popup of the note screens. */
    protected PanelTransition popupHolder = new PanelTransition(false);

    // ---- sounds ------------------------------------------------------------------------------
    protected SoundPool soundPool;
    /** Voice prompts by name. */
    protected Map<String, Integer> soundIds = new HashMap<>();
    protected Map<String, Integer> soundIdsByName = soundIds;
    protected Map<String, Integer> namedSoundIds = new HashMap<>();
    protected Map<String, Integer> soundCodes = namedSoundIds;
    protected Map<String, Integer> soundIdMap = namedSoundIds;
    /** Hand-mode prompts by name: right_mode, left_mode, both_mode. */
    protected Map<String, Integer> modeSoundIds = new HashMap<>();
    protected Map<String, Integer> modeCodes = modeSoundIds;
    protected Map<String, Integer> handModeIds = modeSoundIds;
    protected int currentSoundId;
    protected int modeSoundId = -1;

    // ---- views -------------------------------------------------------------------------------
    /** The screen's root, which holds all its parts (container). */
    protected RelativeLayout rootLayout;
    protected RelativeLayout titleBar;
    protected RelativeLayout toolBarLayout;
    protected RelativeLayout scoreLayout;
    protected RelativeLayout boardLayout;
    protected RelativeLayout keyboardLayout;
    protected RelativeLayout panelLayout;
    protected View slidePanel;
    protected View controlBar;
    protected View normalPracticeBar;
    protected View rangeSideBar;
    protected View rangeTipView;
    protected View scoreBorder;
    protected View guideView;
    protected View guideAnchor;
    protected View popupAnchor;
    protected View bottomAnchor;
    protected View tipView;
    protected View leftPanel;
    protected View rightPanel;
    protected TextView titleView;
    protected TextView hintLabel;
    protected TextView promptView;
    protected TextView phraseLabel;
    protected TextView startButton;
    protected TextView noRepeatHintLabel;
    protected TextView progressLabel;
    protected TextView replayLabel;
    protected TextView soloLabel;
    protected TextView modeText;
    protected ImageView progressBg;
    protected RoundCornerImageView progressFg;
    protected ImageView backButton;
    protected ImageView selectButton;
    protected ImageView selectIcon;
    protected ImageView playIcon;
    protected ImageView soloIcon;
    protected ImageView replayIcon;
    protected ImageView analysisIcon;
    protected ImageView modeImage;
    protected ImageView arrowIcon;
    protected ImageView phraseArrowIcon;
    protected ImageView keepButton;
    protected ImageView openButton;
    protected ImageView feedbackIcon;
    protected ImageView helpIcon;
    protected ImageView trialIcon;
    protected TextView trialText;
    protected View replayButton;
    protected View analysisButton;
    protected View optionButton;
    protected View menuButton;
    protected ImageView turnButton;
    protected View helpView;
    protected List<View> hiddenViews = new ArrayList<>();
    protected List<View> visibleViews = new ArrayList<>();
    /** The tool bar's views the report hid (showControls(false)); null outside the report. */
    protected List<View> reportHidden;
    protected android.widget.Spinner phraseSpinner;
    protected android.widget.ArrayAdapter<String> phraseAdapter;
    /** The score board: the lesson's systems, the range selection and the practice marks. */
    protected PracticeScoreView scoreView;
    protected ViewMargins rangeStyle;

    // ---- look and feature switches set by the subclasses -------------------------------------
    protected boolean showStartButton = true;
    protected boolean showResetButton = true;
    protected boolean showSegmentButton = true;
    protected boolean showSwitchHandButton = true;
    protected boolean showLoopButton;
    protected boolean showFeedbackButton = true;
    protected boolean showHelpButton = true;
    protected boolean showBackButton = true;
    protected boolean showNoRepeatHint;
    protected boolean showProgress;
    protected boolean showTitle = true;
    protected boolean showCountdown = true;
    protected boolean showHandSwitch;
    protected boolean showRangeSelect;
    protected boolean showScoreReport;
    protected boolean showVideoButton;
    protected boolean showTaskButton;
    protected boolean showMetronome;
    protected boolean showHelp;
    protected boolean showHint;
    protected boolean showDemo;
    protected boolean showRepeat;
    protected boolean showIndicator;
    protected boolean showRecordIcon;
    protected boolean showRangeTip;
    protected boolean showPhraseSelector;
    protected boolean showCompleteCount;
    protected boolean showEvaluation;
    protected boolean showToolbar = true;
    protected boolean showScore = true;
    protected boolean showKeyboard = true;
    protected boolean showSpeedControl;
    protected boolean showTips;
    protected boolean showGuide;
    protected boolean showLabel;
    protected boolean showControls = true;
    protected boolean showReplayButton;
    protected boolean showHighScore;
    protected boolean showSpeedButton;
    protected boolean showSettings;
    protected boolean showLoop;
    protected boolean showSegment;
    protected boolean useTempoLayout = true;
    protected boolean soloLayout;
    protected boolean autoScroll;
    protected boolean autoPlay = true;
    protected boolean autoStart = true;
    protected boolean allowReplay;
    protected boolean allowPause;
    protected boolean allowAutoAdvance;
    protected boolean allowSeek = true;
    protected boolean allowRangeSelect;
    protected boolean allowRangeSelection;
    protected boolean allowMultiSelect;
    protected boolean recordEnabled;
    protected boolean recordAudio = true;
    protected boolean recordingAllowed;
    protected boolean baseModeEnabled = true;
    protected boolean completionEnabled;
    protected boolean progressVisible;
    protected boolean fadeOutFlag;
    protected boolean fadeHint;
    protected boolean enableHint = true;
    protected boolean skipEnabled = true;
    protected boolean keepScreenOn = true;
    protected boolean keepButtonsEnabled;
    protected boolean playOnStart;
    protected boolean stopOnComplete = true;
    protected boolean loopPlayback;
    protected boolean pauseOnExit;
    protected boolean scrollLocked;
    protected boolean highlightNotes;
    protected boolean useTempo;
    protected boolean repeatEnabled = true;
    protected boolean pieceScoreEnabled;
    protected boolean singMode = true;
    protected String countLabel = "练习遍数";
    protected String countLabelPrefix = "";
    protected String helpTitle = "";
    protected String highlightColorHex = "#FF844D";
    protected int startButtonBackground = R.drawable.r_ff844d_90;
    protected int stopButtonBackground = R.drawable.r_6086ff_r90;
    protected int startBackgroundRes = R.drawable.r_6086ff_r90;
    protected int startBackgroundResRes = R.drawable.r_ff844d_90;
    protected int btnTopStartBg = R.drawable.r_ff844d_90;
    protected int btnTopEndBg = R.drawable.r_6086ff_r90;
    protected int selectStartBackgroundRes = R.drawable.r_ff844d_90;
    protected int selectEndBackgroundRes = R.drawable.r_6086ff_r90;
    protected int changePhraseBackgroundRes = R.drawable.h_phrase_label_bg;
    protected int chooseIconRes = R.mipmap.lx_icon_ss_nor;
    protected int downIconRes = R.mipmap.lx_icon_down_x;
    protected int againIconRes = R.drawable.r_6086ff_r90;
    protected int exitIconRes = R.drawable.r_ff844d_90;
    protected int[] countIcons = {R.mipmap.lx_icon_ys_nor, R.mipmap.lx_icon_zs_nor, R.mipmap.lx_icon_ss_nor};
    protected int[] playIconResIds = {R.mipmap.lx_icon_ys_sel, R.mipmap.lx_icon_zs_sel, R.mipmap.lx_icon_ss_sel};
    protected int[] helpIconResIds = {R.mipmap.sdk_icon_bz_teacher, R.mipmap.sdk_icon_xsyd_nor, R.mipmap.sdk_icon_yfsy_nor_teacher};
    protected ButtonStyle themeStyle;
    protected ProgressStyle progressStyle;
    protected ViewMargins startIcons;
    protected ViewMargins playIcons;
    protected ViewMargins backIcons;
    protected ViewMargins resetIcons;
    protected ViewMargins feedbackIcons;
    protected ViewMargins annotateIcons;
    protected ViewMargins backButtonIcons;
    protected ViewMargins startButtonIcons;
    protected ViewMargins resetButtonIcons;
    protected ViewMargins segmentButtonIcons;
    protected ViewMargins switchHandIcons;
    protected ViewMargins tempoButtonIcons;
    protected ViewMargins feedbackButtonIcons;
    protected ViewMargins guideButtonIcons;
    protected ViewMargins resetState;
    protected ViewMargins startState;
    protected ViewMargins fdState;
    protected ViewMargins ssState;
    protected ViewMargins tzState;
    protected ViewMargins fxState;
    protected ViewMargins fkState;
    protected ViewMargins bzState;
    protected Helppopup.HelpListener helpPopupListener;
    protected android.view.animation.Animation arrowAnimation;
    /** The phrase selector panel; its phrasePopup is the phrase list popup where a screen uses one. */
    protected PanelTransition phrasePopup = new PanelTransition(false);
    protected View startIcon;
    protected View listenIcon;
    protected AlertDialog confirmDialog;
    private TextView countdownText;
    private int countIns;

    public KeyboardScreen(Activity activity) {
        super(activity);
        lessonFileNames.add("json");
        lessonFileNames.add(ViewUtils.abbreviateExtension("mp3"));
        arrowAnimation = new android.view.animation.RotateAnimation(0f, 180f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        arrowAnimation.setDuration(250);
        arrowAnimation.setFillAfter(true);
    }

    // ---- set-up ------------------------------------------------------------------------------

    /**
     * The factories' attach step: the screen registers for the engine's callbacks, builds its
     * views in the given layout and starts loading the lesson.
     */
    @Override
    public void onLayoutReady(RelativeLayout layout) {
        super.onLayoutReady(layout);
        XSRMService.setListener(engineEvents);
        XSRMService.setRecognitionModes(getPlayMode().ordinal(), getRecogMode().ordinal());
        attachBoardContainer(layout);
    }

    /**
     * Fills the metrics under the names the keyboard screens lay out with, from the rows, margins
     * and text sizes computed by the base.
     */
    @Override
    protected void computeLayoutMetrics() {
        super.computeLayoutMetrics();
        LayoutInfo m = layoutMetrics;
        m.width = m.screenWidth;
        m.height = m.screenHeight;
        m.noteScale = m.widthScale;
        m.noteHeight = m.heightScale;
        m.toolbarHeight = m.scoreHeight = m.rowHeight;
        m.toolbarTop = m.rightMarginBar = m.rowOffset;
        m.edgeMargin = m.paddingLeft = m.marginLeft = m.sideMargin;
        m.buttonStartX = m.baseLeftMarginReturn = m.sideMarginBase;
        m.progressLabelHeight = m.progressHeight = m.textSizeLarge;
        m.progressGap = m.boarderDistance = m.textSizeMedium;
        m.progressTextSize = m.rightMarginProcess = m.textBase = m.textSizeSmall;
        m.buttonSpacing = m.btnSize = m.gapWidth;
        m.progressWidth = m.rightPaddingX = m.tempoPad;
        sideMargin = (int) m.sideMargin;
        topMargin = (int) m.textSizeMedium;
    }

    /**
     * Creates the screen's container in layout (once) and lays the screen out in it. A null layout
     * only lays out the existing container again.
     */
    protected void attachBoardContainer(RelativeLayout layout) {
        Activity parent = getParentRef();
        if (parent == null) return;
        if (container == null && layout == null) return;
        if (container == null) {
            rootLayout = container = new RelativeLayout(parent);
            Drawable background = ContextCompat.getDrawable(parent, getBackgroundColorResId());
            if (background != null) {
                container.setBackground(background);
            }
            layout.addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        relayoutBoard(getBuildBasicOnly());
    }

    protected void relayoutBoard(boolean resetLayout) {
        buildLayout(resetLayout);
    }

    /**
     * The tool bar across the top (back, start, reset, range, hand and help buttons, the title and
     * the progress of the count), the score board under it, then the start button, the keyboard
     * and the phrase selector. Views are made on the first call; later calls move them. With
     * showToolbar off the bar keeps only its back button of the tool buttons.
     */
    protected void buildLayout(boolean basicOnly) {
        Activity ctx = getParentRef();
        if (ctx == null) return;
        LayoutInfo m = layoutMetrics;
        int sw = (int) m.screenWidth;
        int sh = (int) m.screenHeight;
        double barHeight = m.toolbarHeight;
        double iconWidth = barHeight / 1.2;
        double iconHeight = m.buttonSpacing / 1.1;
        int barTotal = (int) (m.toolbarTop + iconWidth + m.progressGap * 2);
        m.buttonX = m.buttonStartX;
        m.buttonScale = 1;
        if (toolBarLayout == null) {
            visibleViews.clear();
            hiddenViews.clear();
        }
        if (toolBarLayout == null) {
            toolBarLayout = new RelativeLayout(ctx);
            toolBarLayout.setId(R.id.h_toolBarView);
            toolBarLayout.setBackgroundColor(Color.parseColor("#FFFDF7"));
            container.addView(toolBarLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barTotal));
            titleBar = toolBarLayout;
            controlBar = toolBarLayout;
            if (showBackButton) addBackButton(toolBarLayout, iconWidth, iconHeight);
            if (showToolbar && showStartButton) addStartButton(toolBarLayout, iconWidth, iconHeight);
            if (showToolbar && showResetButton) addResetButton(toolBarLayout, iconWidth, iconHeight);
            if (showToolbar && showSegmentButton) addSegmentButton(toolBarLayout, iconWidth, iconHeight);
            if (showToolbar && showSwitchHandButton) {
                addSwitchHandButton(toolBarLayout, iconWidth, iconHeight);
                refreshSwitchHand();
            }
            if (showToolbar && showLoopButton) addLoopButton(toolBarLayout, iconWidth, iconHeight);
            if (showToolbar && showFeedbackButton) addFeedbackButton(toolBarLayout, iconWidth, iconHeight);
            if (showToolbar && showHelpButton) addHelpButton(toolBarLayout, iconWidth, iconHeight);
            int buttons = toolBarLayout.getChildCount();
            addPhraseSpinner(toolBarLayout, m.buttonX, barHeight, m.toolbarTop, m.progressWidth);
            fitToolButtons(buttons);
            if (showTitle) {
                titleView = new TextView(ctx);
                titleView.setTextColor(Color.parseColor("#3A3A3A"));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) m.progressTextSize);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.topMargin = (int) m.progressGap;
                toolBarLayout.addView(titleView, lp);
                if (title != null) titleView.setText(title);
            }
        }
        if (showProgress) {
            double progH = barHeight / getProgressHeightFactor();
            RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams((int) m.progressWidth, (int) progH);
            bg.leftMargin = (int) (sw - m.edgeMargin - m.progressWidth);
            bg.topMargin = (int) m.toolbarTop;
            if (progressBg == null) {
                progressBg = new ImageView(ctx);
                progressBg.setBackgroundResource(progressStyle != null ? progressStyle.backgroundRes : R.drawable.xs_progress_background);
                toolBarLayout.addView(progressBg, bg);
                progressFg = new RoundCornerImageView(ctx);
                progressFg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                progressFg.setImageResource(progressStyle != null ? progressStyle.foregroundRes : R.drawable.xs_progress_foreground);
                toolBarLayout.addView(progressFg, new RelativeLayout.LayoutParams(0, (int) progH));
                progressLabel = new TextView(ctx);
                progressLabel.setGravity(Gravity.CENTER);
                progressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (m.progressTextSize / 1.2));
                progressLabel.setTextColor(progressStyle != null ? progressStyle.color : Color.GRAY);
                toolBarLayout.addView(progressLabel, new RelativeLayout.LayoutParams((int) m.progressWidth,
                        (int) (m.progressLabelHeight / 1.2)));
            }
            progressBg.setLayoutParams(bg);
            RelativeLayout.LayoutParams fg = new RelativeLayout.LayoutParams(0, (int) progH);
            fg.leftMargin = bg.leftMargin;
            fg.topMargin = bg.topMargin;
            progressFg.setLayoutParams(fg);
            progressFullWidth = (int) m.progressWidth;
            RelativeLayout.LayoutParams label = new RelativeLayout.LayoutParams((int) m.progressWidth,
                    (int) (m.progressLabelHeight / 1.2));
            label.leftMargin = bg.leftMargin;
            label.topMargin = (int) (bg.topMargin + progH + m.progressGap);
            progressLabel.setLayoutParams(label);
            visibleViews.add(progressBg);
            visibleViews.add(progressFg);
            visibleViews.add(progressLabel);
            updateProgressText();
        }
        double playTop = barTotal;
        double playWidth = sw - m.edgeMargin * 2;
        double playHeight = sh - playTop;
        RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams((int) playWidth, (int) playHeight);
        anchorParams.leftMargin = (int) m.edgeMargin;
        anchorParams.topMargin = (int) playTop;
        if (anchorView == null) {
            anchorView = new View(ctx);
            Drawable border = ContextCompat.getDrawable(ctx, getScoreBoarderColorResId());
            if (border != null) anchorView.setBackground(border);
            container.addView(anchorView, anchorParams);
            anchorView.setVisibility(View.INVISIBLE);
            guideAnchor = popupAnchor = bottomAnchor = anchorView;
        } else {
            anchorView.setLayoutParams(anchorParams);
        }
        double inset = barHeight / 15.0;
        RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams((int) (playWidth - inset * 2),
                (int) (playHeight - inset));
        scoreParams.leftMargin = (int) (m.edgeMargin + inset);
        scoreParams.topMargin = (int) (playTop + inset);
        if (scoreLayout == null) {
            scoreLayout = new RelativeLayout(ctx);
            container.addView(scoreLayout, scoreParams);
            scoreLayout.setVisibility(View.GONE);
            scoreLayout.setBackgroundColor(Color.parseColor("#FFFCF7"));
        } else {
            scoreLayout.setLayoutParams(scoreParams);
        }
        RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (scoreView == null) {
            scoreView = createScoreView(ctx, scoreLayout, bookId, pieceId, scoreOrientation);
            scoreView.setOrientation(scoreOrientation);
            scoreView.setIndicatorColorResId(getIndicatorColorResId());
            scoreView.setIndicatorSytle(2);
            scoreLayout.addView(scoreView, fill);
            scoreView.delegate = this;
        } else {
            scoreView.setLayoutParams(fill);
            scoreView.setOrientation(scoreOrientation);
            scoreView.relayout(scoreLayout, layoutMetrics);
        }
        attachContainer(container);
        // the board ends where the band of the controls above the keyboard begins
        anchorParams.height = (int) (keyboardTop() - barHeight * 1.5 - playTop);
        scoreParams.height = (int) (anchorParams.height - inset);
        updateLabels();
        setScoreHeight((int) barHeight);
        applyScreenScale(sw, m.heightScale);
        createDownloadProgress(m.progressWidth, barHeight / 2.5, m.progressTextSize / 1.2, m.progressLabelHeight / 1.2);
        checkVersion();
    }

    /**
     * The tool buttons share the bar with the phrase box (after them, or in the middle where a
     * screen centres it; a progress bar wide, then its arrow and turn button) and the progress bar;
     * where they do not fit, they shrink together, as NoteTeachingView's do beside its progress
     * bar. count: the bar's views up to the last button.
     */
    private void fitToolButtons(int count) {
        LayoutInfo m = layoutMetrics;
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) phraseLabel.getLayoutParams();
        boolean centred = box.getRule(RelativeLayout.CENTER_IN_PARENT) != 0;
        double end = centred ? (m.screenWidth - m.progressWidth) / 2 : m.screenWidth - m.edgeMargin
                - (showProgress ? m.progressWidth + m.progressGap : 0) - m.progressWidth - m.toolbarHeight * (1 + 1 / 1.2);
        double used = m.buttonX - m.buttonStartX;
        double scale = used > 0 ? Math.min(1, (end - m.progressGap - m.buttonStartX) / used) : 1;
        for (int i = 0; i < count; i++) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolBarLayout.getChildAt(i).getLayoutParams();
            lp.leftMargin = (int) (m.buttonStartX + (lp.leftMargin - m.buttonStartX) * scale);
            lp.topMargin = (int) (m.toolbarTop + (lp.topMargin - m.toolbarTop) * scale);
            if (lp.width > 0) lp.width = (int) (lp.width * scale);
            if (lp.height > 0) lp.height = (int) (lp.height * scale);
        }
        m.buttonX = m.buttonStartX + used * scale;
        if (!centred) box.leftMargin = (int) m.buttonX;
    }

    /** Where the keyboard begins: the note screens' keys, else the piano picture. */
    protected int keyboardTop() {
        View keys = keyboardLayout != null ? keyboardLayout.findViewById(R.id.h_keyboard) : super.scoreView;
        if (keys == null) return (int) layoutMetrics.screenHeight;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) keys.getLayoutParams();
        return (int) layoutMetrics.screenHeight - lp.height - lp.bottomMargin;
    }

    /**
     * The parts below the score: the start button, the keyboard panel of the note screens, the
     * phrase selector and the count-in text. Subclasses add their own through onLayoutCreated,
     * addSkipAndNextButtons and updateLayout.
     */
    protected void attachContainer(RelativeLayout layout) {
        Activity ctx = getParentRef();
        if (ctx == null || layout == null) return;
        LayoutInfo m = layoutMetrics;
        if (startButton == null) {
            startButton = new TextView(ctx);
            startButton.setText("开始弹奏");
            startButton.setTextColor(Color.WHITE);
            startButton.setGravity(Gravity.CENTER);
            startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.max(m.progressTextSize, 24));
            startButton.setPadding(60, 20, 60, 20);
            startButton.setBackgroundResource(startButtonBackground);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(startButton, lp);
            startIcon = startButton;
            startButton.setOnClickListener(new PrimaryButtonClickListener(this));
            addReportButtons(ctx, layout);
            addListenButton(ctx, layout);
            hintLabel = addHint(ctx, layout, "点击乐谱选择乐句", RelativeLayout.ALIGN_PARENT_BOTTOM);
            rangeTipView = addHint(ctx, layout, "点击琴谱选择开始/结束音符位置", RelativeLayout.CENTER_IN_PARENT);
            if (noRepeatHintLabel == null) {
                noRepeatHintLabel = addHint(ctx, layout, "\uFF0A 暂不支持反复、跳跃记号", RelativeLayout.ALIGN_PARENT_LEFT);
            }
            guideView = new ImageView(ctx);
            ((ImageView) guideView).setImageResource(R.mipmap.sdk_img_ts_h);
            RelativeLayout.LayoutParams guide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            guide.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(guideView, guide);
            guideView.setVisibility(View.GONE);
            rangeSideBar = new View(ctx);
            rangeSideBar.setBackgroundResource(R.drawable.xs_indicator_bar);
            RelativeLayout.LayoutParams side = new RelativeLayout.LayoutParams((int) (m.toolbarHeight / 8),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            side.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(rangeSideBar, side);
            rangeSideBar.setVisibility(View.GONE);
            normalPracticeBar = startButton;
            loadSounds();
            onReset();
            createScorePanel((int) m.screenWidth, m.heightScale);
            buildPhraseSelector(ctx, layout);
            onLayoutCreated(null, m.densityDpi / 25.4);
            addSkipAndNextButtons(m, m.heightScale);
        }
        // 开始弹奏 and 试听 stand in a band above the keyboard, the hint over the board's foot
        double band = m.toolbarHeight * 1.5;
        int keys = (int) m.screenHeight - keyboardTop();
        for (View view : new View[] {startButton, (View) soloIcon.getParent(), hintLabel}) {
            view.measure(0, 0);
            ((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin = (int) (view == hintLabel
                    ? keys + band : keys + (band - view.getMeasuredHeight()) / 2);
        }
        updateLayout(m, m.heightScale);
        onLayoutReady(true);
    }

    /** A line of text over the score, hidden until a screen shows it. */
    private TextView addHint(Activity ctx, RelativeLayout layout, String text, int rule) {
        TextView hint = new TextView(ctx);
        hint.setText(text);
        hint.setTextColor(Color.parseColor("#6A6A6A"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(rule);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = lp.bottomMargin = (int) (layoutMetrics.toolbarHeight * 1.5);
        layout.addView(hint, lp);
        hint.setVisibility(View.GONE);
        return hint;
    }

    /** An icon with a label under it, for the listen and report buttons. */
    private View addLabeledButton(Activity ctx, ImageView icon, TextView label, String text) {
        android.widget.LinearLayout button = new android.widget.LinearLayout(ctx);
        button.setOrientation(android.widget.LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        int size = (int) (layoutMetrics.toolbarHeight / 1.2);
        button.addView(icon, new android.widget.LinearLayout.LayoutParams(size, size));
        label.setText(text);
        label.setTextColor(Color.parseColor("#9E9A94"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (layoutMetrics.progressTextSize / 1.2));
        button.addView(label);
        return button;
    }

    /** The listen button: plays the piece's sound to listen to, with the screen's startIcons where set. */
    private void addListenButton(Activity ctx, RelativeLayout layout) {
        soloIcon = trialIcon = new ImageView(ctx);
        soloLabel = trialText = new TextView(ctx);
        if (startIcons != null) setViewState(soloIcon, startIcons);
        else registerViewStates(soloIcon, R.mipmap.sdk_icon_st, R.mipmap.sdk_icon_tz, 0);
        View button = addLabeledButton(ctx, soloIcon, soloLabel, "试听");
        button.setId(R.id.ll_h_right_btns);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = (int) layoutMetrics.edgeMargin;
        layout.addView(button, lp);
        if (hasSettings) addTempoBox(layout, button);
        listenIcon = soloIcon;
        button.setOnClickListener(new SecondaryButtonClickListener(this));
    }

    /**
     * The report's buttons (replay, analysis, task and menu), in a row centred in the band above
     * the keyboard, level with 试听 (where 开始弹奏 stands, which the report hides), shown only
     * while a report is open.
     */
    private void addReportButtons(Activity ctx, RelativeLayout layout) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(ctx);
        replayIcon = new ImageView(ctx);
        replayLabel = new TextView(ctx);
        registerViewStates(replayIcon, R.mipmap.banzou_btn_again_nor, R.mipmap.banzou_btn_again_sel, 0);
        replayButton = addLabeledButton(ctx, replayIcon, replayLabel, "回放");
        analysisIcon = new ImageView(ctx);
        registerViewStates(analysisIcon, R.mipmap.moshi_icon_score, R.mipmap.moshi_icon_score, 0);
        analysisButton = addLabeledButton(ctx, analysisIcon, new TextView(ctx), "分析");
        ImageView taskIcon = new ImageView(ctx);
        taskIcon.setImageResource(R.mipmap.chuangguan_btn_ranking);
        optionButton = addLabeledButton(ctx, taskIcon, new TextView(ctx), "作业");
        optionButton.setId(R.id.to_report);
        optionButton.setOnClickListener(new DelegateClickListener(this));
        ImageView menuIcon = new ImageView(ctx);
        menuIcon.setImageResource(R.mipmap.banzou_btn_more_nor);
        menuButton = addLabeledButton(ctx, menuIcon, new TextView(ctx), "更多");
        menuButton.setId(R.id.img_ss);
        menuButton.setOnClickListener(new DelegateClickListener(this));
        for (View button : new View[] {replayButton, analysisButton, optionButton, menuButton}) {
            row.addView(button, new android.widget.LinearLayout.LayoutParams((int) layoutMetrics.buttonSpacing,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            button.setVisibility(View.GONE);
            hiddenViews.add(button);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ll_h_right_btns);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(row, lp);
    }

    /**
     * A panel above the bottom edge listing the practice items; a tap on an item selects it.
     * Hidden until togglePhraseSelector shows it.
     */
    private void buildPhraseSelector(Activity ctx, RelativeLayout layout) {
        panelLayout = new RelativeLayout(ctx);
        panelLayout.setBackgroundResource(R.drawable.xs_roundcorner_select);
        android.widget.LinearLayout list = new android.widget.LinearLayout(ctx);
        list.setOrientation(android.widget.LinearLayout.VERTICAL);
        list.setId(R.id.layoutItems);
        panelLayout.addView(list, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                (int) (layoutMetrics.toolbarHeight * getPhraseSelectorWidth()), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(panelLayout, lp);
        slidePanel = panelLayout;
        panelLayout.setVisibility(View.GONE);
        panelExpanded = false;
        phrasePopup.panel = panelLayout;
        phraseSpinner = new android.widget.Spinner(ctx);
        phraseAdapter = new android.widget.ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, new ArrayList<String>());
        phraseSpinner.setAdapter(phraseAdapter);
    }

    /** Fills the phrase selector with one line per practice item. */
    protected void refreshPhrase() {
        Activity ctx = getParentRef();
        if (ctx == null || panelLayout == null) return;
        android.widget.LinearLayout list = panelLayout.findViewById(R.id.layoutItems);
        list.removeAllViews();
        phraseAdapter.clear();
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            TextView item = new TextView(ctx);
            item.setText(record.label);
            item.setPadding(40, 16, 40, 16);
            item.setOnClickListener(new KeyAnimationClickListener(this, i));
            list.addView(item);
            phraseAdapter.add(record.label);
        }
        setSelectedIndex(startIndex, false);
        if (phraseLabel != null && startIndex < records.size() && records.get(startIndex).label != null) {
            phraseLabel.setText(records.get(startIndex).label);
        }
    }

    // ---- tool bar buttons --------------------------------------------------------------------

    /**
     * One button at layoutMetrics.buttonX, as tall as the bar's icons and width wide; buttonX then
     * moves on by height, the pitch of the icons (more by the extra width of a wide one). The icons
     * come from the screen's ViewMargins when it set one, else from the defaults.
     */
    protected ImageView addToolButton(RelativeLayout parent, double width, double height, ViewMargins icons,
                                      int normalRes, int selectedRes, View.OnClickListener listener) {
        ImageView button = new ImageView(parent.getContext());
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (icons != null) {
            setViewState(button, icons);
        } else {
            registerViewStates(button, normalRes, selectedRes, 0);
        }
        button.setOnClickListener(listener);
        double size = layoutMetrics.toolbarHeight * layoutMetrics.buttonScale / 1.2;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) size);
        lp.leftMargin = (int) layoutMetrics.buttonX;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        parent.addView(button, lp);
        layoutMetrics.buttonX += width - size + height;
        visibleViews.add(button);
        return button;
    }

    protected void addBackButton(RelativeLayout parent, double width, double height) {
        backButton = addToolButton(parent, width, height, backButtonIcons, R.mipmap.lx_icon_back_nor,
                R.mipmap.lx_icon_back_sel, new ReturnClickListener(this));
    }

    protected void addStartButton(RelativeLayout parent, double width, double height) {
        double ratio = startButtonIcons != null ? startButtonIcons.ratio : 1;
        playIcon = addToolButton(parent, width * ratio, height, startButtonIcons, R.mipmap.sdk_icon_ks,
                R.mipmap.sdk_icon_zt, new HostClickListener(this));
    }

    protected void addResetButton(RelativeLayout parent, double width, double height) {
        addToolButton(parent, width, height, resetButtonIcons, R.mipmap.sdk_icon_cz_nor, R.mipmap.sdk_icon_cz_sel,
                new DelegateClickListener(this)).setId(R.id.again);
    }

    protected void addSegmentButton(RelativeLayout parent, double width, double height) {
        selectIcon = selectButton = addToolButton(parent, width, height, segmentButtonIcons, R.mipmap.sdk_icon_fd,
                R.mipmap.sdk_icon_fda, new DelegateClickListener(this));
        selectIcon.setId(R.id.btnSelect);
    }

    protected void addSwitchHandButton(RelativeLayout parent, double width, double height) {
        arrowIcon = addToolButton(parent, width, height, switchHandIcons, handIconRes, handIconRes,
                new DelegateClickListener(this));
        arrowIcon.setId(R.id.rec_hands_mode);
        if (isHandModeEnabled()) {
            modeImage = addToolButton(parent, width, height, null, R.mipmap.lx_icon_biaozhun_sel,
                    R.mipmap.lx_icon_biaozhun_sel, new DelegateClickListener(this));
            modeImage.setId(R.id.rl_stand);
            modeText = new TextView(parent.getContext());
            modeText.setText("标准模式");
            modeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (layoutMetrics.progressTextSize / 1.2));
            RelativeLayout.LayoutParams icon = (RelativeLayout.LayoutParams) modeImage.getLayoutParams();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = icon.leftMargin;
            lp.topMargin = icon.topMargin + icon.height;
            parent.addView(modeText, lp);
        }
    }

    protected void addLoopButton(RelativeLayout parent, double width, double height) {
        addToolButton(parent, width, height, tempoButtonIcons, R.mipmap.sdk_icon_bs_nor, R.mipmap.sdk_icon_bs_sel,
                new DelegateClickListener(this)).setId(R.id.speed);
    }

    protected void addFeedbackButton(RelativeLayout parent, double width, double height) {
        feedbackIcon = addToolButton(parent, width, height, feedbackButtonIcons, R.mipmap.sdk_icon_fk_teacher,
                R.mipmap.sdk_icon_fk_sel_teacher, new DelegateClickListener(this));
        feedbackIcon.setId(R.id.img_diff);
    }

    protected void addHelpButton(RelativeLayout parent, double width, double height) {
        helpIcon = addToolButton(parent, width, height, guideButtonIcons, R.mipmap.sdk_icon_xsyd_nor,
                R.mipmap.sdk_icon_xsyd_sel, new DelegateClickListener(this));
        helpIcon.setId(R.id.img_help);
        helpView = helpIcon;
    }

    /**
     * The tempo box, as the score-play screens have it: the tempo and an arrow on the skin's
     * background, 5/3 of a button wide, left of 试听 (which plays at it); a tap opens the tempo
     * popup, whose value the box follows.
     */
    protected void addTempoBox(RelativeLayout parent, View listen) {
        double size = layoutMetrics.toolbarHeight / 1.2;
        contentLayout = new RelativeLayout(parent.getContext());
        contentLayout.setBackgroundResource(skin.backgroundRes);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTempoPopup();
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (size * 5 / 3), (int) size);
        lp.addRule(RelativeLayout.LEFT_OF, listen.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, listen.getId());
        lp.rightMargin = (int) layoutMetrics.edgeMargin;
        parent.addView(contentLayout, lp);
        tempoValueText = new TextView(parent.getContext());
        tempoValueText.setText(String.valueOf(tempoBpm));
        tempoValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * 14 / 30));
        tempoValueText.setTextColor(skin.tintColor);
        tempoValueText.setGravity(Gravity.CENTER);
        // the arrow at the box's right, the tempo across the rest
        RelativeLayout.LayoutParams value = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        value.rightMargin = (int) (size / 2);
        contentLayout.addView(tempoValueText, value);
        rotateIcon = new ImageView(parent.getContext());
        rotateIcon.setImageResource(R.mipmap.lianxi_btn_down);
        rotateIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams arrow = new RelativeLayout.LayoutParams((int) (size / 3), (int) (size / 3));
        arrow.rightMargin = (int) (size / 10);
        arrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrow.addRule(RelativeLayout.CENTER_VERTICAL);
        contentLayout.addView(rotateIcon, arrow);
        syncTempoText = true;
    }

    /**
     * The title of the current item at left (after the tool buttons), with an arrow and the turn
     * button; a tap opens or closes the phrase selector.
     */
    protected void addPhraseSpinner(RelativeLayout parent, double left, double height, double top, double width) {
        Activity ctx = getParentRef();
        if (ctx == null || parent == null) return;
        phraseLabel = new TextView(ctx);
        phraseLabel.setId(R.id.id_m_labelPhrase);
        phraseLabel.setBackgroundResource(changePhraseBackgroundRes);
        phraseLabel.setTextColor(Color.parseColor("#3A3A3A"));
        phraseLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        phraseLabel.setGravity(Gravity.CENTER);
        phraseLabel.setPadding(60, 0, 60, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) height);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = (int) left;
        parent.addView(phraseLabel, lp);
        phraseArrowIcon = new ImageView(ctx);
        phraseArrowIcon.setImageResource(downIconRes);
        RelativeLayout.LayoutParams arrow = new RelativeLayout.LayoutParams((int) (height / 2), (int) (height / 2));
        arrow.addRule(RelativeLayout.RIGHT_OF, R.id.id_m_labelPhrase);
        arrow.addRule(RelativeLayout.CENTER_VERTICAL);
        parent.addView(phraseArrowIcon, arrow);
        ForwardClickListener forward = new ForwardClickListener(this);
        phraseLabel.setOnClickListener(forward);
        phraseArrowIcon.setOnClickListener(forward);
        promptView = phraseLabel;
        turnButton = new ImageView(ctx);
        registerViewStates(turnButton, R.mipmap.jiangjie_btn_turn_nor, R.mipmap.jiangjie_btn_turn_sel,
                R.mipmap.jiangjie_btn_turn_dis);
        RelativeLayout.LayoutParams turn = new RelativeLayout.LayoutParams((int) (height / 1.2), (int) (height / 1.2));
        turn.addRule(RelativeLayout.RIGHT_OF, R.id.id_m_labelPhrase);
        turn.addRule(RelativeLayout.CENTER_VERTICAL);
        turn.leftMargin = (int) height;
        parent.addView(turnButton, turn);
        turnButton.setOnClickListener(forward);
    }

    /** Sends a tool bar click to the action of the button that was clicked. */
    protected void handleClick(View view) {
        int id = view.getId();
        if (id == R.id.again) {
            flashViewPressed(view);
            onActionClick(view);
        } else if (id == R.id.btnSelect) {
            onSelectRangeClick(view);
        } else if (id == R.id.rec_hands_mode) {
            onHandClick(view);
        } else if (id == R.id.rl_stand) {
            showModeChooser();
        } else if (id == R.id.speed) {
            showRepeatDialog(view);
        } else if (id == R.id.img_diff) {
            onExtraClick(view);
        } else if (id == R.id.img_help) {
            showHelpPopup(view);
        } else if (id == R.id.img_yd) {
            onVideoClick(view);
        } else if (id == R.id.to_report) {
            onTaskClick();
        } else if (id == R.id.img_ss) {
            onMenuClick();
        }
    }

    /** The start button of the tool bar. */
    protected void performHostAction() {
        onPopupDismiss(playIcon);
    }

    /** Back; leaving the report it also hides the report's buttons and shows the tool bar's views it hid. */
    protected void returnToHost() {
        onBackButton(backButton);
        if (reportHidden != null) {
            // the replay (togglePlayback) set the board's times to the take's and the accompaniment to
            // start with a session (and a seek to mark one); back to the piece's tempo, and off
            scoreView.setTempoFactor(detectionConfig.scaleFactor);
            XSRMService.setPlaybackEnabled(false);
            showReportControls(false);
            showControls(true);
        }
    }

    /** The turn button moves on to the next item; the phrase title opens or closes the selector. */
    protected void onForwardClick(View view) {
        if (view == turnButton) {
            if (startIndex + 1 < records.size()) {
                selectPhrase(startIndex + 1);
            }
        } else {
            togglePhraseSelector();
        }
    }

    /** The listen button: plays the piece to listen to, or stops it. */
    protected void updateStatusView(View view) {
        onPlayPauseClick(view);
    }

    /**
     * The start button: with a count-in, 3, 2, 1 are shown a second apart before the start.
     */
    protected void startCountdown(final View view) {
        Activity ctx = getParentRef();
        if (ctx == null) return;
        if (!showsCountIn() || !isCountdownEnabled() || XSRMService.isListening()) {
            onStartClick(view);
            return;
        }
        if (countdownText == null) {
            countdownText = new TextView(ctx);
            countdownText.setTextColor(Color.parseColor(highlightColorHex));
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(countdownText, lp);
        }
        // a tap during the count-in starts it again: only the last one counts and starts
        final int countIn = ++countIns;
        for (int i = 0; i < 3; i++) {
            final String number = String.valueOf(3 - i);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (countIn != countIns) return;
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(number);
                }
            }, i * 1000L);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countIn != countIns) return;
                countdownText.setVisibility(View.GONE);
                // a screen closed during the count-in starts nothing
                if (isAttachedToWindow()) onStartClick(view);
            }
        }, 3000L);
    }

    /**
     * Index of the first task of tasks that still needs plays, or -1 when every task is done or
     * there are none.
     */
    public static int loadPhrases(List<XSPracticeTask> tasks) {
        if (tasks == null) return -1;
        for (int i = 0; i < tasks.size(); i++) {
            if (!tasks.get(i).isFinished()) {
                return i;
            }
        }
        return -1;
    }

    // ---- lesson loading ----------------------------------------------------------------------

    /** Checks the cached lesson against the server's version, then loads it, once. */
    @Override
    protected void checkVersion() {
        if (!hasPiece) {
            super.checkVersion();
        }
    }

    @Override
    protected void onNetworkReady() {
        if (scoreView != null && !hasPiece) {
            scoreView.startDownload();
        }
    }

    /**
     * The version check's answer: newer data on the server deletes the cached lesson and fetches
     * it again, otherwise the cached lesson is loaded.
     */
    @Override
    public void onStatusMessage(String key, String value, String extra) {
        if ("ver".equals(key)) {
            verChecking = false;
            if (!hasVersionLine(String.format("\"v\" : %s", value.trim()), 3)) {
                deleteLessonFiles(lessonFileNames);
                startDownloadCheck();
            } else {
                onNetworkReady();
            }
        }
    }

    @Override
    public void onProgress(int p) {
        setProgress(p);
    }

    @Override
    public void onPieceLoaded(PieceData loaded) {
        piece = loaded;
        hasPiece = true;
        if (loaded.accompaniments != null) {
            barInfos = loaded.accompaniments;
        }
        allowedHands = loaded.handMode;
        // the piece's sound (the accompaniment PracticeScreen2 chose), which loadAudioTrack hands to the engine
        downloadTask = new DownloadTask();
        downloadTask.resourceId = bookId;
        downloadTask.fileId = pieceId;
        downloadTask.nameSuffix = getSoundFileNameAppend();
        downloadTask.fileType = getSoundFileSuffix();
        downloadTask.silent = true;
        downloadTask.setCallback(this);
        downloadTask.execute();
    }

    /**
     * The board's phrases and notes: the practice items are built from them, the first is
     * selected, and the screen's intro (voice prompt and selector) is shown.
     */
    @Override
    public void onNotesReady(List<Summary> phrases, List<LinkState> notes) {
        this.summaries = phrases;
        this.notes = notes;
        this.linkStates = notes;
        if (getParentRef() == null) return;
        if (!prepareSegments()) {
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            initRecord(i);
        }
        dataLoaded = loaded = resourcesLoaded = true;
        startNewResult();
        refreshPhrase();
        onScoreLoaded();
        onPhraseSelected(startIndex);
        onScreenShown();
    }

    @Override
    public boolean shouldSeek(double fraction) {
        return allowSeek && !XSRMService.isListening();
    }

    @Override
    public boolean onRangeChanged(double start, double end) {
        return true;
    }

    @Override
    public void onLoadFinished() {
        // the score is ready: the loading text gives way to it, as on the other screens
        if (downloadLayout != null) {
            downloadLayout.setVisibility(View.GONE);
        }
        if (scoreLayout != null) {
            scoreLayout.setVisibility(View.VISIBLE);
        }
        if (boardLayout != null) {
            boardLayout.setVisibility(View.VISIBLE);
        }
        if (anchorView != null) {
            anchorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError2(String err, String type, String detail) {
        showDownloadFailedPopup(err);
    }

    /** The board's drawing handler reports here once a system is drawn. */
    @Override
    public void accept2(int value) {
        onBoardAction(value);
    }

    protected void onBoardAction(int touchIndex) {
        if (touchIndex == 2) {
            loadAudioTrack();
        }
    }

    /**
     * Hands the piece's sound file to the engine at the chosen tempo (the board's times scaled to
     * it), for 试听; the engine answers through onLoadComplete.
     */
    protected void loadAudioTrack() {
        if (scoreView == null || !hasPiece || dataReady) return;
        String fileName = getLessonFolder() + "/" + pieceId + getSoundFileNameAppend() + "."
                + ViewUtils.abbreviateExtension(getSoundFileSuffix());
        detectionConfig = scoreView.buildPlaybackParams(fileName, false, tempoBpm);
        scoreView.setTempoFactor(detectionConfig.scaleFactor);
        XSRMService.processEvent(detectionConfig);
    }

    /** Builds the practice items; true when there is at least one. */
    protected boolean prepareSegments() {
        return buildPhraseList();
    }

    /**
     * One item per phrase with the piece's hand mode, then the whole piece.
     */
    protected boolean buildPhraseList() {
        records.clear();
        for (int i = 0; i < summaries.size(); i++) {
            Record record = new Record();
            record.label = "第" + PhraseRangeView.chineseNumerals[i] + "乐句";
            record.kind = records.size();
            record.summary = summaries.get(i);
            record.startPos = summaries.get(i).fillCount != 0 ? summaries.get(i).fillCount : allowedHands;
            records.add(record);
        }
        Record whole = new Record();
        whole.label = "整曲";
        whole.kind = records.size();
        whole.startPos = allowedHands;
        records.add(whole);
        phraseCount = records.size();
        return phraseCount > 0;
    }

    /** Hands the piece to the engine for following. */
    protected void loadPiece(PieceData data) {
        XSRMService.submitPiece(data);
    }

    protected void initRecord(int index) {
        refreshRange(index);
    }

    protected void prepareItem(int index) {
        refreshRange(index);
    }

    /** Fills the entries of record index from its phrase; PracticeScreen2 does it for all screens. */
    protected void refreshRange(int index) {
    }

    /**
     * Writes the tasks' ranges and hand modes into the practice items: a task with a selection
     * practises notes start_index..end_index.
     */
    protected void applyPracticeTask(List<Summary> phrases, List<LinkState> notes) {
        if (tasks == null) return;
        for (int i = 0; i < tasks.size() && i < records.size(); i++) {
            XSPracticeTask task = tasks.get(i);
            Record record = records.get(i);
            record.startPos = task.hand_mode;
            if (task.has_selection && task.end_index < notes.size()) {
                Summary summary = new Summary();
                summary.items = new ArrayList<>(notes.subList(task.start_index, task.end_index + 1));
                summary.fillCount = task.hand_mode;
                record.summary = summary;
            }
            refreshRange(i);
        }
    }

    // ---- practice items and state ------------------------------------------------------------

    /** Makes record index the current item: its notes, hand mode and title. */
    protected void setCurrentPhrase(int index) {
        if (index < 0 || index >= records.size()) return;
        startIndex = index;
        Record record = records.get(index);
        currentNotes = record.entries;
        taskMode = handMode;
        if (currentResult != null) {
            currentResult.phrase_index = index;
            currentResult.hand_mode = handMode;
        }
        if (phraseLabel != null && record.label != null) {
            phraseLabel.setText(record.label);
        }
        refreshPhraseState();
    }

    protected void selectPhrase(int index) {
        setCurrentPhrase(index);
        onIndexChanged(index);
    }

    /** An item picked in the phrase list popup, by its index and title. */
    public void selectPhrase(int index, String phrase) {
        selectPhrase(index);
    }

    protected void selectItem(int index) {
        itemIndex = index;
        setCurrentPhrase(index);
    }

    protected void updateIndex(int index) {
        setCurrentPhrase(index);
    }

    /** A phrase chosen in the selector. */
    protected void onPhraseSelected(int index) {
        setCurrentPhrase(index);
    }

    protected void onIndexChanged(int index) {
    }

    /** Shows the current item in the phrase selector and on the hand button. */
    protected void refreshPhraseState() {
        setSelectedIndex(startIndex, false);
        refreshSwitchHand();
    }

    /** The hand button shows the current hand mode: 1 right, 2 left, 3 both. */
    protected void refreshSwitchHand() {
        int mode = handMode & allowedHands;
        if (mode == 0) mode = allowedHands;
        int[] icons = playIconResIds;
        handIconRes = mode == 1 ? icons[0] : mode == 2 ? icons[1] : icons[2];
        if (arrowIcon != null) {
            registerViewStates(arrowIcon, handIconRes, handIconRes, 0);
        }
    }

    /**
     * Applies handMode (narrowed to selectedHands when a range chose them) to the score and the
     * engine.
     */
    protected void applyHandMode() {
        if (selectedHands != 0 && (handMode & selectedHands) == 0) {
            handMode = selectedHands;
        }
        ChartConfig.mode = handMode;
        refreshSwitchHand();
        if (scoreView != null) {
            scoreView.invalidateAllSystems();
        }
    }

    /** The hand chosen in the hand-mode popup. */
    public void setHandMode2(int mode) {
        if (mode < 1 || mode > 3 || (mode & allowedHands) == 0) {
            showToast("曲目不支持当前选择手模式");
            return;
        }
        handMode = mode;
        applyHandMode();
        onHandModeChanged(mode);
        setPlayMode(handMode);
    }

    protected void setPlayMode(int mode) {
        playMode = mode;
        ChartConfig.mode = mode;
    }

    protected void onHandModeChanged(int mode) {
    }

    /**
     * 1 practising, 2 finished or waiting, 3 stopped. The screen stays on while practising.
     */
    protected void setPlayStatus(int status) {
        active = status == 1 || active && status != 3;
        Activity parent = getParentRef();
        if (parent != null && keepScreenOn) {
            if (status == 1) {
                parent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        if (playIcon != null) {
            if (status == 1) setViewOn(playIcon);
            else setViewOff(playIcon);
        }
    }

    protected void updatePlayStatus(int status, boolean keepOn) {
        setPlayStatus(status);
    }

    protected void updateStatus() {
        setPlayStatus(XSRMService.isListening() ? 1 : 3);
    }

    protected boolean isRecognizing() {
        return active;
    }

    /**
     * Marks the practice as started: a new result is opened and the screen's start hook runs.
     */
    protected void startPractice() {
        startNewResult();
        active = true;
        onPracticeStart();
        setPlayStatus(1);
    }

    /** The start button: practice starts on the current item. */
    protected void onStartClick(View view) {
        onStartRequested();
    }

    protected void onStartRequested() {
        startPractice();
        selectPhrase(startIndex);
    }

    protected void startPhrase(int index) {
        startPractice();
        selectPhrase(index);
    }

    /** Stops recognition and the practice of the current item. */
    protected void stopPractice() {
        XSRMService.stopRecognize(false);
        setPlayStatus(3);
    }

    /** Starts listening again on the current item. */
    protected void startListening() {
        XSRMService.setListening(true);
    }

    protected void stopRecognition() {
        XSRMService.stopSession();
    }

    /** The current item is done: its result goes to the app. */
    protected void finishPhrase() {
        active = false;
        if (currentResult != null && currentResult.end_time == 0) {
            currentResult.end_time = System.currentTimeMillis();
        }
        deliverResult();
    }

    /**
     * The engine's grading of a pass goes into the screen's result of the current item (which
     * keeps its own start, item and task).
     */
    protected void takeGrades(XSRMPracticeResult graded) {
        if (currentResult == null) {
            startNewResult();
        }
        XSRMPracticeResult r = currentResult;
        r.error = graded.error;
        r.message = graded.message;
        r.rm = graded.rm;
        r.pitch_accuracy = graded.pitch_accuracy;
        r.beat_accuracy = graded.beat_accuracy;
        r.continuity = graded.continuity;
        r.completeness = graded.completeness;
        r.total_score = graded.total_score;
        r.total_devi = graded.total_devi;
        r.total_count = graded.total_count;
        r.start_index = graded.start_index;
        r.end_index = graded.end_index;
        r.play_mode = graded.play_mode;
        r.hand_mode = handMode;
    }

    protected void finishSession() {
        XSRMService.stopSession();
        active = false;
        setPlayStatus(3);
    }

    protected void resetRecognition() {
        recordedNotes.clear();
        recordedSamples.clear();
        startNewResult();
    }

    protected void resetPlayback() {
        XSRMService.stopSession();
        playbackPosition = 0;
    }

    protected void resetPlaybackState() {
        resetPlayback();
        updatePlayButton();
    }

    protected void pausePlayback() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    protected void stopPlayback() {
        if (player.isPlaying()) {
            toggleDemoPlayback();
        }
    }

    protected void resetPractice() {
        XSRMService.stopRecognize(false);
        startNewResult();
        updateProgressText();
    }

    protected void resetSegment() {
        resetSegmentView();
    }

    protected void resetSegmentView() {
        if (scoreView != null) {
            scoreView.invalidateAllSystems();
        }
    }

    /** The chosen range becomes the range's record (item 1), for the screen's hand. */
    protected void resetRangeSelection() {
        currentStartPos = handMode;
        buildSoloRangeRecord();
    }

    protected void buildSoloRangeRecord() {
    }

    protected void clearSelection() {
        if (scoreView != null) {
            scoreView.setIsSelectRange(false);
            scoreView.setSelectRangeMode(0);
        }
        rangeMode = 0;
    }

    protected void clearMarks() {
        if (scoreView != null) {
            scoreView.clearAllMarks();
        }
    }

    protected void refreshScore() {
        if (scoreView != null) {
            scoreView.invalidateAllSystems();
        }
    }

    protected void refreshView() {
        refreshSwitchHand();
        refreshScore();
    }

    protected void refreshState() {
        setPlayStatus(XSRMService.isListening() ? 1 : 3);
    }

    protected void refreshPlayState() {
        refreshState();
    }

    protected void refreshRangeState() {
        if (selectIcon != null) {
            if (rangeMode == 3) setViewOn(selectIcon);
            else setViewOff(selectIcon);
        }
    }

    protected void refreshMetronome() {
        metronomeEnabled = metronomeOn;
        if (modeToggleIcon != null) {
            if (metronomeOn) setViewOn(modeToggleIcon);
            else setViewOff(modeToggleIcon);
        }
        ChartConfig.enabled = metronomeOn;
    }

    protected void refreshProgressBar() {
        updateProgressText();
    }

    /**
     * "countLabel completed/total" under the progress bar, whose filled part grows with it; a
     * screen's countLabelPrefix is its own name for the count, in countLabel's place.
     */
    protected void updateProgressText() {
        int total = totalCount > 0 ? totalCount : totalPlayCount;
        if (progressLabel != null) {
            progressLabel.setText((countLabelPrefix.isEmpty() ? countLabel + " " : countLabelPrefix) + completedCount + "/" + total);
        }
        if (progressFg != null && total > 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressFg.getLayoutParams();
            lp.width = (int) (progressFullWidth * Math.min(1.0, completedCount / (double) total));
            progressFg.setLayoutParams(lp);
        }
    }

    protected void updateTask(XSPracticeTask task) {
        completedCount = task.practiced_count;
        totalCount = task.total_count;
        updateProgressText();
    }

    /** The task's hand and plays, also handed to the current result (after a pass is counted). */
    protected String describeTask(XSPracticeTask task) {
        if (currentResult != null) {
            currentResult.hand_mode = task.hand_mode;
            currentResult.practiced_count = task.practiced_count;
            currentResult.total_count = task.total_count;
        }
        String hands = task.hand_mode == 3 ? "双手" : task.hand_mode == 2 ? "左手" : task.hand_mode == 1 ? "右手" : "";
        return hands + task.practiced_count + "/" + task.total_count;
    }

    protected void updateLabels() {
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        updateProgressText();
    }

    protected void updateControlViews() {
        refreshSwitchHand();
        refreshRangeState();
    }

    protected void updatePlayButton() {
        if (soloIcon != null) {
            setViewOff(soloIcon);
            soloLabel.setText("试听");
        }
    }

    protected void updatePlayButtons() {
        updatePlayButton();
    }

    protected void updateTrialButton() {
        updatePlayButton();
    }

    protected void setRecognizeEnabled(boolean enabled) {
        XSRMService.setRecognizeEnabled(enabled);
    }

    /** Highlights item index in the phrase selector; -1 highlights none. */
    protected void setSelectedIndex(int index, boolean scroll) {
        if (panelLayout == null) return;
        android.widget.LinearLayout list = panelLayout.findViewById(R.id.layoutItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            ((TextView) list.getChildAt(i)).setTextColor(i == index ? Color.parseColor(highlightColorHex)
                    : Color.parseColor("#3A3A3A"));
        }
    }

    protected void setHintShown(boolean shown) {
        if (hintLabel != null) {
            hintLabel.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    protected void setPanelState(int state) {
        if (controlBar != null) {
            controlBar.setVisibility(state == 2 && !showControls ? View.GONE : View.VISIBLE);
        }
    }

    protected void setScoreHeight(int height) {
        ScoreView2.scoreHeight = height;
    }

    protected void applyScreenScale(int width, double scale) {
        RenderConfig.maxScale = width / 1920.0;
    }

    protected void setTotalPlayCount(int count) {
        totalPlayCount = count;
        updateProgressText();
    }

    /**
     * The span of a pass (its notes are painted by applyMarks). The board's range marks stay the
     * chosen range's: leaving the report reads them to tell a range pass from a whole one.
     */
    protected void markRange(LinkState first, LinkState last, List<LinkState> notes) {
    }

    /** The report hides the tool bar's views but back, its way out; show brings back those it hid. */
    protected void showControls(boolean show) {
        if (show) {
            for (View view : reportHidden) view.setVisibility(View.VISIBLE);
            reportHidden = null;
            return;
        }
        reportHidden = new ArrayList<>();
        for (View view : visibleViews) {
            if (view != backButton && view.getVisibility() == View.VISIBLE) {
                reportHidden.add(view);
                view.setVisibility(View.GONE);
            }
        }
    }

    protected void showReportControls(boolean show) {
        for (View view : hiddenViews) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void fadeView(View view, long delay) {
        if (view == null) return;
        view.animate().alpha(0f).setStartDelay(delay).setDuration(300).start();
    }

    protected void highlightButton(View view) {
        flashViewPressed(view);
    }

    protected void skipSegment() {
        XSRMService.stopRecognize(false);
        onSegmentDone(1);
    }

    protected void onSegmentDone(int mode) {
    }

    // ---- messages and dialogs ----------------------------------------------------------------

    protected void showNoNotePrompt() {
        showToast("没有听到弹奏，请再弹一遍");
    }

    /** A short tip in the middle of the screen: the mode name or a hint. */
    protected void showModeTip(String text, int duration, int style) {
        Activity parent = getParentRef();
        if (parent == null) return;
        Toast toast = Toast.makeText(parent, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showConfirmDialog(String message, boolean cancelOnTouchOutside, String negativeText,
                                     View.OnClickListener onNegative, String positiveText, View.OnClickListener onPositive) {
        showQueryDialog(message, cancelOnTouchOutside, negativeText, onNegative, positiveText, onPositive);
    }

    protected void dismissDialog() {
        dismissQueryDialog();
        dismissMessageDialog();
    }

    protected void setDialogVisible(int which, boolean visible) {
        if (!visible) {
            dismissDialog();
        }
    }

    protected void setDialogVisibility(int which, boolean visible) {
        setDialogVisible(which, visible);
    }

    /**
     * The play count chooser: the number of times the current item is to be played.
     */
    protected void showPlayCountDialog(View anchor) {
        Activity parent = getParentRef();
        if (parent == null) return;
        final AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_set_play_count);
        final TextView countText = window.findViewById(R.id.xs_tvCount);
        countText.setText(String.valueOf(totalPlayCount));
        if (themeStyle != null) {
            countText.setBackgroundResource(themeStyle.countTextBackground);
            window.findViewById(R.id.xs_btnOk).setBackgroundResource(themeStyle.confirmBackground);
        }
        window.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countText.setText(String.valueOf(Math.min(99, Integer.parseInt(countText.getText().toString()) + 1)));
            }
        });
        window.findViewById(R.id.btnReduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countText.setText(String.valueOf(Math.max(1, Integer.parseInt(countText.getText().toString()) - 1)));
            }
        });
        window.findViewById(R.id.xs_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        window.findViewById(R.id.xs_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setTotalPlayCount(Integer.parseInt(countText.getText().toString()));
            }
        });
    }

    protected void showRepeatDialog(View anchor) {
        showPlayCountDialog(anchor);
    }

    protected void showHelpPopup(View anchor) {
        flashViewPressed(anchor);
        Activity parent = getParentRef();
        if (parent == null) return;
        new Helppopup(parent, helpPopupListener, helpIconResIds).showPopupWindow(anchor);
    }

    /** The hand-mode chooser: right, left or both hands. */
    protected void showHandModePopup() {
        Activity parent = getParentRef();
        if (parent == null) return;
        handModePopup = new ChangeHandModePopup(parent, playIconResIds, this);
        handModePopup.showPopupWindow(arrowIcon != null ? arrowIcon : anchorView);
    }

    protected void showHandModeChooser() {
        showHandModePopup();
    }

    protected void onHandClick(View view) {
        showHandModeChooser();
    }

    /**
     * The items chooser shown on entering: the hand-mode popup where the items are grouped by
     * phrase and hand (sectionMap), else the phrase list.
     */
    protected void showPhraseSelector() {
        refreshPhrase();
        if (sectionMap.size() > 0) {
            showHandModePopup();
        }
    }

    /** Opens or closes the phrase selector panel. */
    protected void togglePhraseSelector() {
        if (panelLayout == null) return;
        if (phraseSelectorOpen) {
            phrasePopup.hide();
        } else {
            refreshPhrase();
            panelLayout.startAnimation(phrasePopup.showAnimation);
            panelLayout.setVisibility(View.VISIBLE);
        }
        phraseSelectorOpen = !phraseSelectorOpen;
        panelExpanded = phraseSelectorOpen;
        keyboardShown = !phraseSelectorOpen;
        if (phraseArrowIcon != null) {
            phraseArrowIcon.setRotation(phraseSelectorOpen ? 180f : 0f);
        }
    }

    protected void toggleToolbar() {
        toolbarCollapsed = !toolbarCollapsed;
        if (toolBarLayout != null) {
            toolBarLayout.setVisibility(toolbarCollapsed ? View.GONE : View.VISIBLE);
        }
    }

    protected void showGuide() {
        if (guideView != null) {
            guideView.setVisibility(View.VISIBLE);
        }
    }

    protected void showModeChooser() {
        showHandModeChooser();
    }

    // ---- engine callbacks --------------------------------------------------------------------

    /** A recognised chord of the note-by-note screens. */
    protected void onRecogResult(SessionData result) {
    }

    /** A beat of the followed performance was heard, or timed out. */
    public void onBeatEvent(NoteCache item, boolean isTimeout) {
    }

    /** Called while listening with the idle time so far. */
    public void onIdleTick(long ms) {
    }

    public void onSystemChanged(int startBeat, int endBeat) {
        if (scoreView != null && autoScroll) {
            scoreView.scrollToSystem(endBeat, false);
        }
    }

    /** The evaluation of a whole performance: the result, its marks and the heard notes. */
    public void onPracticeFinished(XSRMPracticeResult result, List<BeatEvent> marks, List<NoteCache> notes) {
    }

    /** Hands a finished performance to the UI thread. */
    public void deliverPracticeFinished(final XSRMPracticeResult result, final List<BeatEvent> marks,
                                        final List<NoteCache> notes) {
        post(new Runnable() {
            @Override
            public void run() {
                onPracticeFinished(result, marks, notes);
            }
        });
    }

    public void deliverPracticeResult(final XSRMPracticeResult result) {
        post(new Runnable() {
            @Override
            public void run() {
                onPracticeResult(result);
            }
        });
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {
    }

    public void onAnalysisStarted() {
    }

    public void onAnalysisFinished() {
    }

    public void onPlaybackComplete(String error) {
        updatePlayButton();
    }

    /** Extra tags the screen writes into a saved test case. */
    public void writeExtraXml(XmlSerializer serializer) throws IOException {
    }

    @Override
    public void onSession(final SessionData data) {
        post(new Runnable() {
            @Override
            public void run() {
                onRecogResult(data);
            }
        });
    }

    /**
     * The end of a pass: a pass with heard notes is evaluated (onPracticeFinished); one in which
     * nothing was heard is given up (onPracticeResult with an error, as the screens read it).
     */
    @Override
    public void onResultDetail(XSRMPracticeResult result, List<BeatEvent> hits, List<NoteCache> notes) {
        boolean heard = notes != null && !notes.isEmpty();
        if (!heard && result.error == 0) {
            result.error = 1;
            result.message = "未识别到任何音符";
        }
        if (practiceMode == 2) {
            // a pass over a chosen range reports the range (its beats), as 确认范围 and a task's range do
            result.has_selection = true;
            result.start_index = scoreView.getStartBeatIndex();
            result.end_index = scoreView.getEndBeatIndex();
        }
        takeGrades(result);
        if (!heard) {
            deliverPracticeResult(result);
        } else {
            deliverPracticeFinished(result, hits, notes);
        }
    }

    /**
     * What the engine calls: every callback goes to the screen, but the end of a pass only once,
     * through onResultDetail (the engine follows it with onPracticeResult and onFinished for the
     * same pass).
     */
    protected final PracticeListener engineEvents = new PracticeListener() {
        @Override public void onPair(int fixed, int mode) { KeyboardScreen.this.onPair(fixed, mode); }
        @Override public void onLoadComplete(boolean success) { KeyboardScreen.this.onLoadComplete(success); }
        @Override public void onPosition(long ms) { KeyboardScreen.this.onPosition(ms); }
        @Override public void onOutput(short[] samples, double level) { KeyboardScreen.this.onOutput(samples, level); }
        @Override public void onAudioData(short[] samples, double level) { KeyboardScreen.this.onAudioData(samples, level); }
        @Override public void onTick(long ms) { KeyboardScreen.this.onTick(ms); }
        @Override public void onDuration(long ms) { KeyboardScreen.this.onDuration(ms); }
        @Override public void onRemaining(long seconds) { KeyboardScreen.this.onRemaining(seconds); }
        @Override public void onCode(int code) { KeyboardScreen.this.onCode(code); }
        @Override public void onLog(String text) { KeyboardScreen.this.onLog(text); }
        @Override public void onDetection(boolean active, double level, long ms) { KeyboardScreen.this.onDetection(active, level, ms); }
        @Override public void onIndexTime(int index, long ms) { KeyboardScreen.this.onIndexTime(index, ms); }
        @Override public void onPhraseTime(int index, long ms) { KeyboardScreen.this.onPhraseTime(index, ms); }
        @Override public void onResultDetail(XSRMPracticeResult result, List<BeatEvent> hits, List<NoteCache> notes) {
            KeyboardScreen.this.onResultDetail(result, hits, notes);
        }
        @Override public void onSession(SessionData data) { KeyboardScreen.this.onSession(data); }
        @Override public void onTimeout(long ms) { KeyboardScreen.this.onTimeout(ms); }
        @Override public void onPause() { }
        @Override public void onSeek(long ms) { KeyboardScreen.this.onSeek(ms); }
        @Override public void onStopped() { KeyboardScreen.this.onStopped(); }
        @Override public void onNoteChanged(NoteCache note, boolean ghost) { KeyboardScreen.this.onNoteChanged(note, ghost); }
        @Override public void onSampleLevel(Sample2 sample, double level) { KeyboardScreen.this.onSampleLevel(sample, level); }
        @Override public void onMessage(String msg) { KeyboardScreen.this.onMessage(msg); }
        @Override public void onPracticeResult(XSRMPracticeResult result) { }
        @Override public void onWriteSettings(XmlSerializer serializer) throws IOException { KeyboardScreen.this.onWriteSettings(serializer); }
    };

    /** A heard note; a ghost (no key really played) counts as a timeout, not as a beat. */
    @Override
    public void onNoteChanged(final NoteCache note, final boolean ghost) {
        post(new Runnable() {
            @Override
            public void run() {
                onBeatEvent(note, ghost);
            }
        });
    }

    @Override
    public void onTick(final long ms) {
        post(new Runnable() {
            @Override
            public void run() {
                onIdleTick(ms);
            }
        });
    }

    @Override
    public void onPair(final int fixed, final int mode) {
        post(new Runnable() {
            @Override
            public void run() {
                onSystemChanged(fixed, mode);
            }
        });
    }

    @Override
    public void onLoadComplete(final boolean success) {
        post(new Runnable() {
            @Override
            public void run() {
                dataReady = soundLoaded = soundsReady = success;
                if (!success) {
                    onPlaybackComplete("load");
                }
            }
        });
    }

    @Override
    public void onSampleLevel(Sample2 sample, double level) {
        recordedNotes.add(sample);
        recordedSamples.add(sample);
    }

    /** The player's time reports: while the piece plays (试听), the cursor goes with the music. */
    @Override
    public void onDetection(final boolean playing, final double seconds, final long at) {
        post(new Runnable() {
            @Override
            public void run() {
                if (playing && scoreView != null) {
                    scoreView.setIndicatorByProgress(seconds + (System.currentTimeMillis() - at) / 1000.0);
                }
            }
        });
    }

    /** The input stopped: the screens stop their own listening, nothing follows from it. */
    @Override
    public void onStopped() {
    }

    /** The accompaniment or replay played to its end (null) or failed (the engine's text). */
    @Override
    public void onMessage(final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                onPlaybackComplete(msg);
            }
        });
    }

    @Override
    public void onWriteSettings(XmlSerializer serializer) throws IOException {
        writeExtraXml(serializer);
    }

    @Override
    public void onProcessingDone() {
    }

    @Override
    public void onPosition(long ms) {
    }

    @Override
    public void onOutput(short[] samples, double level) {
    }

    @Override
    public void onAudioData(short[] samples, double level) {
    }

    @Override
    public void onDuration(long ms) {
    }

    @Override
    public void onRemaining(long seconds) {
    }

    @Override
    public void onCode(int code) {
    }

    @Override
    public void onLog(String text) {
        if (logEnabled) {
            debugLog.add(text);
        }
    }

    @Override
    public void onIndexTime(int index, long ms) {
    }

    /**
     * Load progress on the scale of 100 (PracticePanel's phase/100): a kept decode of the same
     * sound at the same tempo is reported only at full scale, which completes the load as well.
     */
    @Override
    public void onPhraseTime(int index, long ms) {
        if (index >= 100 && !dataReady) onLoadComplete(true);
    }

    @Override
    public void onTimeout(long ms) {
    }

    @Override
    public void onPause() {
        if (active) {
            XSRMService.stopRecognize(false);
        }
        if (player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onSeek(long ms) {
    }

    @Override
    public void onDestroy() {
        XSRMService.removeScoreListener(engineEvents);
        if (soundPool != null) {
            soundPool.release();
        }
        resultDelegate = null;
        player.release();
    }

    // ---- hooks of the screens ----------------------------------------------------------------

    protected ScoreView createBoard(Activity activity, RelativeLayout parent, int bookId, int pieceId, int orientation) {
        return new PhraseRangeView(activity, parent, bookId, pieceId, orientation);
    }

    protected PracticeScoreView createScoreView(Activity activity, RelativeLayout parent, int bookId, int pieceId,
                                                int orientation) {
        return (PracticeScoreView) createBoard(activity, parent, bookId, pieceId, orientation);
    }

    /** Loads the screen's voice prompts into soundPool. */
    protected void loadSounds() {
    }

    /** Called once the screen is laid out: the screens make their SoundPool of prompts here. */
    protected void onReset() {
    }

    protected void onLayoutReady(boolean enabled) {
    }

    protected void onLayoutCreated(RenderConfig config, double pixelsPerMillimeter) {
    }

    protected void addSkipAndNextButtons(LayoutInfo layout, double scale) {
    }

    protected void updateLayout(LayoutInfo layout, double scale) {
    }

    protected void onScoreLoaded() {
    }

    /** The screen's intro: its voice prompt and selector. */
    protected void onScreenShown() {
        onEnterPage();
    }

    protected void onEnterPage() {
        showPhraseSelector();
    }

    protected void onActionClick(View view) {
        XSRMService.stopRecognize(false);
        setPlayStatus(3);
    }

    protected void onPlayPauseClick(View view) {
        toggleDemoPlayback();
    }

    protected void onPauseClick(View view) {
        stopPractice();
    }

    /** Stops the current attempt and makes record index the current item. */
    protected void onPauseClick(int index) {
        XSRMService.stopRecognize(false);
        setCurrentPhrase(index);
        setPlayStatus(2);
    }

    protected void onRangeClick(View view) {
    }

    protected void onSelectRangeClick(View view) {
        onRangeClick(view);
    }

    protected void setSelectionMode(int mode) {
        rangeMode = mode;
    }

    protected void onVideoClick(View view) {
        if (resultDelegate != null) {
            resultDelegate.playVideo(0);
        }
    }

    protected void onTaskClick() {
        if (resultDelegate != null) {
            resultDelegate.showPopup(1);
        }
    }

    protected void onMenuClick() {
        toggleToolbar();
    }

    protected void onExtraClick(View view) {
        if (resultDelegate != null) {
            resultDelegate.showPopup(0);
        }
    }

    protected void onSaveClick(View view) {
        saveRecording(view);
    }

    /** Saves the last performance with its marks as a test case. */
    protected void saveRecording(View view) {
        String stem = "XSRM_" + System.currentTimeMillis() / 1000 + "_" + getPlayModeName();
        showToast(XSRMService.saveWithMarks(stem + ".xml", stem + ".wav", recordedNotes)
                ? stem + ".wav 已保存" : "无法保存 " + stem + ".wav");
    }

    protected void replayPhrase() {
        selectPhrase(startIndex);
    }

    protected void resumeItem() {
        selectPhrase(startIndex);
    }

    protected void onPracticeResumed() {
    }

    protected void onPracticeReset() {
    }

    protected void resetService() {
        XSRMService.stopSession();
    }

    protected void configureRecognition() {
        XSRMService.setRecognizeEnabled(true);
    }

    protected void publishResult() {
        deliverResult();
    }

    protected void playGuideVideo() {
        if (resultDelegate != null) {
            resultDelegate.playVideo(0);
        }
    }

    protected void showNotCompletePopup() {
        showToast("您的弹奏未到及格");
    }

    protected void applyRecognizeResult(LinkState group) {
    }

    protected void addSelectionTestCase() {
    }

    protected void showTestCasePicker(View anchor) {
    }

    protected void updateIndicator(boolean includeScroll) {
    }

    protected boolean canChangeTask() {
        return tasks != null && tasks.size() > 1 && !XSRMService.isListening();
    }

    protected boolean canRepeat() {
        return repeatEnabled;
    }

    protected boolean canShowHint() {
        return enableHint;
    }

    protected boolean isAutoExit() {
        return finishOnExit;
    }

    protected boolean isTimerEnabled() {
        return true;
    }

    protected boolean isBoardClickable() {
        return true;
    }

    protected boolean needsLabel() {
        return true;
    }

    protected boolean isPlaybackBlocked() {
        return XSRMService.isListening();
    }

    /** The tempo changes while nothing plays or listens (the screens' isPlaybackBlocked). */
    @Override
    protected boolean isTempoAllowed() {
        return !isPlaybackBlocked();
    }

    protected boolean isRecordingAllowed() {
        return recordingAllowed;
    }

    protected boolean isHandModeEnabled() {
        return false;
    }

    protected boolean isNormalMode() {
        return true;
    }

    protected boolean isSelectable() {
        return false;
    }

    protected boolean isPieceScoreEnabled() {
        return pieceScoreEnabled;
    }

    protected boolean isCountdownEnabled() {
        return showCountdown;
    }

    protected boolean isLoopEnabled() {
        return showLoopButton;
    }

    protected boolean hasRangeMode() {
        return false;
    }

    protected boolean supportsRangeSelect() {
        return showRangeSelect;
    }

    protected boolean supportsReplay() {
        return allowReplay;
    }

    protected boolean showsCountIn() {
        return showCountdown;
    }

    protected boolean allowsHandSwitch() {
        return showHandSwitch;
    }

    protected boolean allowsLoop() {
        return showLoopButton;
    }

    protected double getPhraseSelectorWidth() {
        return 5;
    }

    protected double getProgressHeightFactor() {
        return 4.0;
    }

    protected boolean getBuildBasicOnly() {
        return true;
    }

    protected int getIndicatorColorResId() {
        return 0;
    }

    protected String getSoundFileNameAppend() {
        return "";
    }

    protected String getSoundFileSuffix() {
        return "mp3";
    }
}
