/*
 * Runs a solo piano-practice screen: it builds a row of control buttons and a horizontally
 * scrolling score from a downloaded lesson, turns the expected notes into fixed-width time
 * columns, matches live recognition input against those columns, and scores the run when playback
 * ends. Setup runs in a fixed order: onLayoutReady builds the views, onStatusMessage("zip") parses
 * the lesson and sizes the score tiles, and preparePlayback then calls setTempo to fill columnMap
 * and columns before starting service playback. The start button goes through onPopupDismiss to
 * startPractice or stopPractice, and onTick starts the scroll timer. onSession routes each
 * detected input to its column, with playbackTime (set by onDuration and onSeek) as the time
 * origin, and onMessage(null) turns the matcher states into an XSRMPracticeResult.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.DetectionConfig;
import com.zennolia.xsrmservice.LinkedSegment;
import com.zennolia.xsrmservice.NoteBank;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.TempoMatcher;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartLayout;
import com.zennolia.xsrmservice.chart.ChartSeries;
import com.zennolia.xsrmservice.chart.IndexTable;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.chart.SceneRenderer;
import com.zennolia.xsrmservice.chart.ScoreSvgParser;
import com.zennolia.xsrmservice.chart.SeriesList;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Options;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.Sample2;
import com.zennolia.xsrmservice.route.SignalGroup;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public class SoloPracticeScreen extends BaseLessonScreen {
   /**
    * Assigned 0 in the static initializer below.
    */
   public static final int INITIAL_STATE;
   /**
    * Pixel width of the first score tile, set while tiles are built; onScrollChanged divides the
    * scroll x by it to get a tile number.
    */
   protected int firstNoteOffset;
   /**
    * Measure numbers at which each later system header takes over, taken from lessonConfig.k; a
    * null or empty list turns off header switching in onScrollChanged.
    */
   private List<Integer> systemStartIndexes;
   protected ImageView backButton;
   protected ImageView startButton;
   /**
    * 0 when idle and 1 after startPractice; onPopupDismiss reads it together with isPracticing to
    * decide whether the start button starts or stops.
    */
   protected int practiceState;
   protected TextView startLabel;
   protected ImageView hintIcon2;
   protected TextView highScoreView;
   protected int scoreboardHeight;
   /**
    * Created in onLayoutReady and handed to the last ScoreLineView once the lesson's tiles exist.
    */
   protected WeakCallbackHandler playbackHandler;
   /**
    * Created by onTick and cancelled and cleared by stopPractice, so each practice run gets a
    * fresh Timer.
    */
   protected Timer playbackTimer = null;
   protected int countUp = 0;
   /**
    * First measure index read by buildColumns and by the layout loops; measures before it are
    * skipped, and buildColumns places measure 2 at 0 ms.
    */
   protected int startMeasure = 2;
   protected CursorView cursor = null;
   protected long playbackTime = 0L;
   // pixel width of one measure in the score
   protected double scoreWidth = 0.0;
   /**
    * Beats per minute used for playback; setTempo copies it into tempo and doubles it for x/8
    * time.
    */
   protected double baseTempo = 56.0;
   protected double tempo = 50.0;
   /**
    * Ticks per second of the scroll animation; onTick schedules the task every 1000 / 50 = 20 ms.
    */
   protected int refreshRate = 50;
   protected int beatPerMeasure = 4;
   protected double measureWidth = 100.0;
   /**
    * Pixels the cursor advances per millisecond, set in onTick as measureWidth times beats per
    * millisecond.
    */
   protected double pixelPerTick = 0.0;
   protected double offsetScroll = 0.0;
   protected double cursorPos = 0.0;
   protected int longestBeats = 20;
   /**
    * Starts at 100 * 20 * 4 = 8000 and is recomputed by setTempo from the lesson's voice count.
    */
   protected int maxOffsetScroll = (int) 100.0 * 20 * 4;
   /**
    * Horizontal pixel position used as the cursor's bounce point; first set from the default
    * measureWidth, then again after the lesson is laid out.
    */
   protected double bounceUpPos = 1030.0;
   protected long elapsedTime = 0L;
   protected long lastEventTime = 0L;
   protected boolean isPracticing = false;
   protected ScoreSvgParser lessonLoader = new ScoreSvgParser();
   protected IndexTable scoreData = new IndexTable();
   protected List<ScoreLineView> scoreViews = new ArrayList<>();
   protected PieceData currentLesson = null;
   // length of one input column in ms
   protected double tickDuration = 25.0;
   /**
    * Maps an input column index to the segment expected there; one segment normally fills several
    * consecutive keys.
    */
   protected SparseArray<LinkedSegment> columnMap = new SparseArray<>();
   /**
    * Each distinct segment of columnMap once, in ascending column order; scoring and matcher
    * resets walk this list.
    */
   protected List<LinkedSegment> columns = new ArrayList<>();
   protected NoteTable pitchIndexer = new NoteTable();
   protected NoteBank inputTracker = new NoteBank();
   protected DetectionConfig playerSettings = new DetectionConfig();
   /**
    * Raw PCM buffers gathered by onSampleLevel during a run; startPractice clears them.
    */
   protected List<short[]> audioChunks = new ArrayList<>();
   /**
    * Entry 0 is the opening header; each further entry belongs to one measure number in
    * systemStartIndexes.
    */
   protected ArrayList<ScoreCanvas> systemHeaders = new ArrayList<>();
   protected int currentSystemIndex = 0;
   protected int highScore = 0;
   /**
    * Active notes gathered when the lesson loads, in collection order; setTempo builds one timing
    * map per entry.
    */
   protected List<LinkState> noteList = new ArrayList<>();
   /**
    * Maps a note's serial to its position in noteList.
    */
   protected Map<Long, Integer> noteIndexById = new HashMap<>();
   /**
    * Parallel to noteList: one LinearMap per note giving a start and end time in seconds and a
    * start and end value, rebuilt by setTempo.
    */
   protected List<LinearMap> noteIndices = new ArrayList<>();
   protected int practiceIndex = 0;
   protected int lastPlayedIndex = -1;

   static {
      // The date format built on the next line is not stored anywhere.
      INITIAL_STATE = 0;
      new SimpleDateFormat("mm:ss.SSS", Locale.US);
   }

   public SoloPracticeScreen(Activity activity) {
      super(activity);
   }

   /**
    * Resets everything a run depends on and switches the screen to the practicing state;
    * stopPractice undoes the button and state changes. The timer and the isPracticing flag are
    * left to onTick, so practiceState becomes 1 here but isPracticing only turns true once the
    * service calls onTick.
    */
   protected void startPractice() {
      // Each segment may hold a right-hand matcher (before) and a left-hand matcher (after); both
      // are reset so the previous run's matches and deviations do not leak into this score.
      this.startButton.setEnabled(true);

      int size = this.columns.size();
      for (int i = 0; i < size; ++i) {
         LinkedSegment segment = this.columns.get(i);
         TempoMatcher before = segment.before;
         if (before != null) {
            before.reset();
         }

         TempoMatcher after = segment.after;
         if (after != null) {
            after.reset();
         }
      }

      inputTracker.clear();
      int viewCount = this.scoreViews.size();
      for (int i = 0; i < viewCount; ++i) {
         this.scoreViews.get(i).invalidate();
      }

      // Returns the score to the start position computed when the lesson was laid out.
      this.scoreScroll.smoothScrollTo((int) this.offsetScroll, 0);
      practiceIndex = 0;
      lastPlayedIndex = -1;

      // A running demo playback is stopped first so it cannot overlap the practice audio.
      if (this.player.isPlaying()) {
         this.toggleDemoPlayback();
      }

      this.onPracticeStarting();
      inputTracker.clear();
      // A fresh result records the start time, book, piece and play mode before any input arrives.
      this.initPracticeResult();
      this.audioChunks.clear();

      this.setScoreSrollable(true);
      this.startButton.setImageResource(R.mipmap.lianxi_btn_suspend_sel);
      this.startLabel.setText("停止");

      // If the service reports the microphone is not in use, an error popup is shown; the state
      // still switches to practicing below.
      if (!XSRMService.isUsingMic()) {
         showDownloadFailedPopup("意外错误");
      }

      this.practiceState = 1;
   }

   /**
    * Configures the recognition service for this mode, then builds the whole view tree: a
    * full-size container, the button row with a label under each button, the score board, the
    * scroll area, the download progress bar, the cursor and the score panel. If the activity is
    * gone, it returns after setting up the service and before creating any view. Buttons whose
    * flags are off are never created, so their fields stay null.
    */
   @Override
   public void onLayoutReady(RelativeLayout layout) {
      super.onLayoutReady(layout);
      // 设置演奏模式
      XSRMService.setRecognitionModes(this.getPlayMode().ordinal(), this.getRecogMode().ordinal());
      XSRMService.setDetectionEnabled(false);
      XSRMService.setKeepScreenOn(false);
      XSRMService.setDebugFlags(true, false, false);
      // Passing null here clears the detection settings until preparePlayback supplies real ones.
      XSRMService.processEvent((DetectionConfig) null);
      XSRMService.setAutoPause(true);
      XSRMService.setContinuousMode(false);
      XSRMService.setAutoPlayEnabled(true);
      XSRMService.setMuteOutput(false, false);

      Activity parentRef = this.getParentRef();
      if (parentRef == null) {
         return;
      }
      this.pitchIndexer.buildTable();
      this.playbackHandler = new WeakCallbackHandler(this);
      this.container = new RelativeLayout(parentRef);
      Drawable bgDrawable = ContextCompat.getDrawable(parentRef, this.getBackgroundColorResId());
      if (bgDrawable != null) {
         this.container.setBackground(bgDrawable);
      }

      // -1 is MATCH_PARENT for both sides, so the container covers the supplied layout.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
      layout.addView(this.container, params);
      int width = layout.getWidth();
      layout.getHeight();

      //添加控制区域(左)
      LayoutInfo metrics = this.layoutMetrics;
      double scaleX = metrics.widthScale;
      double scaleY = metrics.heightScale;
      double spacing = metrics.spacing;
      double buttonSize = metrics.buttonSize;
      double buttonTop = metrics.buttonTop;
      double scoreLeft = metrics.scoreLeft;
      double labelHeight = metrics.labelHeight;
      double labelGap = metrics.labelGap;
      double textSize = metrics.textSizeSmall;
      // currentX is set to buttonLeft and then moved back one gap, so the first += gap lands the
      // back button exactly on buttonLeft. With buttonLeft 100 and a gap of 80, back sits at 100,
      // start at 180 and metronome at 260.
      double startX = metrics.currentX = metrics.buttonLeft;
      double gap = metrics.buttonSpacing;
      metrics.currentX = startX - gap;

      //返回键
      backButton = new ImageView(parentRef);
      this.registerViewStates(backButton, R.mipmap.lianxi_btn_back_nor, R.mipmap.lianxi_btn_back_sel, 0);
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            SoloPracticeScreen.this.onBackButton(view);
         }
      });
      this.layoutMetrics.currentX += gap;
      int buttonPx = (int) buttonSize;
      RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(buttonPx, buttonPx);
      backParams.leftMargin = (int) this.layoutMetrics.currentX;
      int buttonTopPx = backParams.topMargin = (int) buttonTop;
      this.container.addView(backButton, backParams);
      TextView backLabel = new TextView(parentRef);
      backLabel.setText("返回");
      // The size is truncated to whole pixels; setTextSize with unit 0 takes it as raw pixels.
      float labelTextSize = (int) textSize;
      backLabel.setTextSize(0, labelTextSize);
      // -1 is the ARGB color 0xFFFFFFFF, white; gravity 17 centers the text both ways.
      backLabel.setTextColor(-1);
      backLabel.setGravity(17);
      int labelPx = (int) labelHeight;
      RelativeLayout.LayoutParams backLabelParams = new RelativeLayout.LayoutParams(buttonPx, labelPx);
      backLabelParams.leftMargin = backParams.leftMargin;
      // Each label sits under its button: the button's top plus its height plus labelGap.
      backLabelParams.topMargin = (int) (backParams.topMargin + buttonSize + labelGap);
      this.container.addView(backLabel, backLabelParams);

      //开始按钮
      this.startButton = new ImageView(parentRef);
      this.startButton.setImageResource(R.mipmap.lianxi_btn_start_sel);
      this.startButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The start button shares the popup-dismiss path, which decides between starting and
            // stopping.
            SoloPracticeScreen.this.onPopupDismiss(view);
         }
      });
      this.layoutMetrics.currentX += gap;
      RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(buttonPx, buttonPx);
      startParams.leftMargin = (int) this.layoutMetrics.currentX;
      startParams.topMargin = buttonTopPx;
      this.container.addView(this.startButton, startParams);

      this.startLabel = new TextView(parentRef);
      this.startLabel.setText("开始");
      this.startLabel.setTextSize(0, labelTextSize);
      this.startLabel.setTextColor(-1);
      this.startLabel.setGravity(17);
      RelativeLayout.LayoutParams startLabelParams = new RelativeLayout.LayoutParams(buttonPx, labelPx);
      startLabelParams.leftMargin = startParams.leftMargin;
      startLabelParams.topMargin = (int) (startParams.topMargin + buttonSize + labelGap);
      this.container.addView(this.startLabel, startLabelParams);

      //示范
      this.demoButton = new ImageView(parentRef);
      this.demoButton.setImageResource(R.drawable.xs_icon_dem);
      this.demoButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Demo playback is ignored while a practice run is active.
            if (!SoloPracticeScreen.this.isPracticing) {
               SoloPracticeScreen.this.toggleDemoPlayback();
            }
         }
      });
      RelativeLayout.LayoutParams demoParams = new RelativeLayout.LayoutParams(buttonPx, buttonPx);
      // The demo button does not advance currentX; it is centered on 324 scaled pixels from the
      // left.
      demoParams.leftMargin = (int) (324.0 * scaleX - buttonSize / 2.0);
      demoParams.topMargin = buttonTopPx;
      // Created disabled and hidden (visibility 8 is GONE); the zip handler enables it after a
      // lesson loads, but it and its label stay GONE.
      this.demoButton.setEnabled(false);
      this.container.addView(this.demoButton, demoParams);
      this.demoButton.setVisibility(8);

      TextView demoLabel = new TextView(parentRef);
      demoLabel.setText("示范");
      demoLabel.setTextSize(0, labelTextSize);
      demoLabel.setTextColor(-1);
      demoLabel.setGravity(17);
      RelativeLayout.LayoutParams demoLabelParams = new RelativeLayout.LayoutParams(buttonPx, labelPx);
      demoLabelParams.leftMargin = demoParams.leftMargin;
      demoLabelParams.topMargin = (int) (demoParams.topMargin + buttonSize + labelGap);
      this.container.addView(demoLabel, demoLabelParams);
      demoLabel.setVisibility(8);

      //节拍器
      this.recordIcon = new ImageView(parentRef);
      this.registerViewStates(recordIcon, R.mipmap.lianxi_btn_metronome_nor, R.mipmap.lianxi_btn_metronome_sel, 0);
      recordIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            SoloPracticeScreen screen = SoloPracticeScreen.this;
            // The recording toggle is refused with a toast while practicing.
            if (screen.isPracticing) {
               screen.showToast("停止练习后才能改变节拍器状态");
            } else {
               screen.toggleRecording();
            }
         }
      });
      this.layoutMetrics.currentX += gap;
      RelativeLayout.LayoutParams metronomeParams = new RelativeLayout.LayoutParams(buttonPx, buttonPx);
      metronomeParams.leftMargin = (int) this.layoutMetrics.currentX;
      metronomeParams.topMargin = buttonTopPx;
      this.container.addView(recordIcon, metronomeParams);
      TextView metronomeLabel = new TextView(parentRef);
      metronomeLabel.setText("节拍器");
      metronomeLabel.setTextSize(0, labelTextSize);
      metronomeLabel.setTextColor(-1);
      metronomeLabel.setGravity(17);
      RelativeLayout.LayoutParams metronomeLabelParams = new RelativeLayout.LayoutParams(buttonPx, labelPx);
      metronomeLabelParams.leftMargin = metronomeParams.leftMargin;
      metronomeLabelParams.topMargin = (int) (metronomeParams.topMargin + buttonSize + labelGap);
      this.container.addView(metronomeLabel, metronomeLabelParams);

      //黑键
      if (this.useMetronome) {
         this.modeToggleIcon = new ImageView(parentRef);
         this.registerViewStates(this.modeToggleIcon, R.mipmap.lianxi_btn_black_nor, R.mipmap.lianxi_btn_black_sel, 0);
         this.modeToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               SoloPracticeScreen.this.toggleMetronome();
            }
         });
         this.layoutMetrics.currentX += gap;
         RelativeLayout.LayoutParams blackKeyParams = new RelativeLayout.LayoutParams(buttonPx, buttonPx);
         blackKeyParams.leftMargin = (int) this.layoutMetrics.currentX;
         blackKeyParams.topMargin = buttonTopPx;
         this.container.addView(this.modeToggleIcon, blackKeyParams);
         TextView blackKeyLabel = new TextView(parentRef);
         blackKeyLabel.setText("黑键");
         blackKeyLabel.setTextSize(0, labelTextSize);
         blackKeyLabel.setTextColor(-1);
         blackKeyLabel.setGravity(17);
         RelativeLayout.LayoutParams blackKeyLabelParams = new RelativeLayout.LayoutParams(buttonPx, labelPx);
         blackKeyLabelParams.leftMargin = blackKeyParams.leftMargin;
         blackKeyLabelParams.topMargin = (int) (blackKeyParams.topMargin + buttonSize + labelGap);
         this.container.addView(blackKeyLabel, blackKeyLabelParams);
      }

      //指法
      if (this.useSpecialMode) {
         this.hintToggleIcon = new ImageView(parentRef);
         this.registerViewStates(this.hintToggleIcon, R.mipmap.lianxi_btn_fingering_nor, R.mipmap.lianxi_btn_fingering_sel, 0);
         this.hintToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               SoloPracticeScreen.this.toggleHint();
            }
         });
         this.layoutMetrics.currentX += gap;
         RelativeLayout.LayoutParams fingeringParams = new RelativeLayout.LayoutParams(buttonPx, buttonPx);
         fingeringParams.leftMargin = (int) this.layoutMetrics.currentX;
         fingeringParams.topMargin = buttonTopPx;
         this.container.addView(this.hintToggleIcon, fingeringParams);
         TextView fingeringLabel = new TextView(parentRef);
         fingeringLabel.setText("指法");
         fingeringLabel.setTextSize(0, labelTextSize);
         fingeringLabel.setTextColor(-1);
         fingeringLabel.setGravity(17);
         RelativeLayout.LayoutParams fingeringLabelParams = new RelativeLayout.LayoutParams(buttonPx, labelPx);
         fingeringLabelParams.leftMargin = fingeringParams.leftMargin;
         fingeringLabelParams.topMargin = (int) (fingeringParams.topMargin + buttonSize + labelGap);
         this.container.addView(fingeringLabel, fingeringLabelParams);
      }

      // Hook for subclasses to add views after the button row and before the score area.
      this.addExtraViews(layout);

      //稿纸
      double layoutWidth = width;
      // The score fills the width right of scoreLeft. The board is 6 scaled pixels wider, moved
      // that far left, and 12 scaled pixels taller: with width 1920, scoreLeft 300 and scale 1,
      // the area is 1620 and the board 1626 by 362.
      double scoreAreaWidth = layoutWidth - scoreLeft;
      double scoreHeight = 350.0 * scaleY;
      this.scoreboardHeight = (int) scoreHeight;
      double borderX = 6 * scaleX;
      int borderWidth = (int) (scoreAreaWidth + borderX);
      int borderHeight = (int) (12 * scaleY + scoreHeight);
      this.anchorView = new View(parentRef);
      Drawable scoreBoard = ContextCompat.getDrawable(parentRef, this.getScoreBoarderColorResId());
      if (scoreBoard != null) {
         this.anchorView.setBackground(scoreBoard);
      }
      RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams(borderWidth, borderHeight);
      boardParams.leftMargin = (int) (scoreLeft - borderX);
      // Rule 15 is CENTER_VERTICAL, so the board is centered in the container.
      boardParams.addRule(15);
      this.container.addView(this.anchorView, boardParams);
      // Invisible (4) until the zip handler has loaded a lesson and shows it.
      this.anchorView.setVisibility(4);
      this.createScoreScroll(scoreAreaWidth, scoreHeight, scoreLeft, scaleX);

      //指示条
      this.createDownloadProgress((int) (240.0 * scaleX), (int) (42.0 * scaleX), textSize, labelHeight);
      // Uses the default measureWidth of 100; the zip handler recomputes this once the real
      // measure width is known.
      this.bounceUpPos = layoutWidth / 2.0 - this.measureWidth;

      Activity cursorParent = this.getParentRef();
      if (cursorParent != null) {
         this.cursor = new CursorView(cursorParent);
         RelativeLayout.LayoutParams cursorParams = new RelativeLayout.LayoutParams(-1, this.scoreboardHeight);
         // The cursor spans the container width at score height, starting 36 scaled pixels from
         // the left, and stays invisible until a lesson loads.
         cursorParams.leftMargin = (int) (this.layoutMetrics.widthScale * 36.0);
         cursorParams.addRule(15);
         this.cursor.setBounceUpPos(this.bounceUpPos);
         this.container.addView(this.cursor, cursorParams);
         this.cursor.setBeatPerMeasure(this.beatPerMeasure);
         this.cursor.setVisibility(4);
      }

      this.createScorePanel(width, scaleY);
      this.checkVersion();
   }

   /**
    * Ends a run: recognition stops, the scroll timer is cancelled and dropped so onTick must
    * create a new one (a cancelled Timer cannot be scheduled again), and the button returns to its
    * start image, label and state 0.
    */
   protected void stopPractice() {
      XSRMService.stopRecognize(false);

      Timer timer = this.playbackTimer;
      if (timer != null) {
         timer.cancel();
         this.playbackTimer = null;
      }
      this.isPracticing = false;

      this.startButton.setImageResource(R.mipmap.lianxi_btn_start_sel);
      this.startLabel.setText("开始");
      this.practiceState = 0;
   }

   /**
    * Called by the service when playback starts; it zeroes the cursor and counters, derives the
    * scroll speed, then starts the scroll animation. With measureWidth 100 and tempo 50,
    * pixelPerTick is 100 * 50 / 60000, about 0.083 pixels per millisecond.
    */
   @Override
   public void onTick(long startTime) {
      cursorPos = 0.0;
      elapsedTime = 0L;
      lastEventTime = 0L;
      countUp = 0;

      double beatsPerMs = tempo / 60000.0;
      pixelPerTick = measureWidth * beatsPerMs;
      (this.playbackTimer = new Timer()).schedule(new ScrollAnimationTask(this), 0L, 1000 / this.refreshRate);
      isPracticing = true;
   }

   /**
    * Fills columnMap and columns for the current lesson and builds the note timing maps.
    * this.tempo comes from baseTempo (56, or 112 in x/8 time); the tempoValue argument is used
    * only for the timing maps. currentLesson must be loaded and noteList filled before the call,
    * which the zip handler guarantees before preparePlayback runs.
    */
   protected void setTempo(double tempoValue) {
      double base = tempo = this.baseTempo;
      PieceData lesson = this.currentLesson;
      if (lesson.beatDenominator == 8) {
         tempo = base * 2.0;
      }

      int measureCount = longestBeats = lesson.getMaxVoiceCount();
      // With measureWidth 100, 20 voices, 4 beats and bounceUpPos 1030 this gives 100 * 16 * 4 -
      // 1030 = 5370.
      maxOffsetScroll = (int) (measureWidth * (measureCount - 4) * beatPerMeasure - bounceUpPos);

      PieceData piece = this.currentLesson;
      columnMap.clear();
      columns.clear();
      boolean hasPrimary = true;
      // The right hand goes first so its segments own their columns; left-hand groups then attach
      // to a segment already starting at the same column.
      this.buildColumns(piece, piece.rightNotesByMeasure, true);
      this.buildColumns(piece, piece.leftNotesByMeasure, false);

      // keep each segment once, in column order
      LinkedSegment previous = null;
      // SparseArray iterates keys in ascending order, so the columns of one segment are adjacent
      // and collapse to a single entry.
      int segmentCount = columnMap.size();
      for (int i = 0; i < segmentCount; ++i) {
         LinkedSegment segment = columnMap.valueAt(i);
         if (segment != previous) {
            columns.add(segment);
            previous = segment;
         }
      }

      PieceData timing = this.currentLesson;
      this.noteIndices.clear();
      // Timing is in seconds. With tempoValue 56 and minInterval 0.25, one unit is 60 / 56 * 0.25,
      // about 0.268 s, so a note of weight 4 starts about 1.071 s after startTime + 0.1.
      double startTime = timing.startTime + 0.1;
      double secondsPerUnit = 60.0 / tempoValue * timing.minInterval;
      int noteCount = this.noteList.size();
      for (int i = 0; i < noteCount; ++i) {
         LinkState note = this.noteList.get(i);
         double position = note.weight * secondsPerUnit + startTime;
         LinearMap map = new LinearMap();
         map.timestamp = note.serial;
         map.endIndex = note.startIndex;
         // The start value is the note's best index minus 12.5.
         map.startValue = note.getBestIndex() - 12.5;
         map.startPos = position;
         this.noteIndices.add(map);
      }

      int lastIndex = noteCount - 1;
      int nextIndex;
      // Each map ends where the next begins. Its end value rises to the next map's start value
      // only when both share an endIndex and the next value is higher; otherwise it uses the
      // note's own index minus 12.5. An empty noteList skips this loop.
      for (int i = 0; i < lastIndex; i = nextIndex) {
         LinearMap current = this.noteIndices.get(i);
         nextIndex = i + 1;
         LinearMap next = this.noteIndices.get(nextIndex);
         double endValue;
         if (next.endIndex != current.endIndex || !((endValue = next.startValue) > current.startValue)) {
            endValue = this.noteList.get(i).getIndex() - 12.5;
         }
         current.endValue = endValue;
         current.endPos = next.startPos;
         current.computeSlope();
      }

      // The last note has no successor, so its end is derived from the weight of its primary or
      // secondary detail.
      if (this.noteList.size() > 0) {
         LinkState last = this.noteList.get(this.noteList.size() - 1);
         LinearMap lastMap = this.noteIndices.get(this.noteIndices.size() - 1);
         Options secondary = last.secondary;
         SignalGroup secondaryDetail;
         boolean hasSecondary;
         if (secondary != null && (secondaryDetail = secondary.detail) != null && secondaryDetail.label != null) {
            hasSecondary = true;
         } else {
            hasSecondary = false;
         }

         Options primary = last.primary;
         SignalGroup primaryDetail;
         if (primary == null || (primaryDetail = primary.detail) == null || primaryDetail.label == null) {
            hasPrimary = false;
         }

         double extra = 0.0;
         double secondaryWeight;
         if (hasSecondary) {
            secondaryWeight = secondary.detail.weight;
         } else {
            secondaryWeight = 0.0;
         }

         double primaryWeight;
         if (hasPrimary) {
            primaryWeight = primary.detail.weight;
         } else {
            primaryWeight = 0.0;
         }

         // When both details exist the larger weight wins, with secondary taken on a tie; with
         // only one, its weight is used; with neither, extra stays 0 and the map ends where it
         // starts.
         if (hasSecondary && hasPrimary) {
            if (!(primaryWeight > secondaryWeight)) {
               extra = secondaryWeight;
            } else {
               extra = primaryWeight;
            }
         } else if (!hasPrimary || hasSecondary) {
            if (hasSecondary && !hasPrimary) {
               extra = secondaryWeight;
            }
         } else {
            extra = primaryWeight;
         }

         // extra / minInterval * secondsPerUnit reduces to extra * 60 / tempoValue: an extra of 1
         // at 56 bpm adds about 1.071 s.
         lastMap.endPos = lastMap.startPos + extra / timing.minInterval * secondsPerUnit;
         lastMap.endValue = last.getIndex() - 12.5;
         lastMap.computeSlope();
      }
   }

   /**
    * Turns each measure's note groups for one hand into segments keyed by 25 ms input column, and
    * fills each segment's matcher with the notes expected there. Example for 3/8 at tempo 112:
    * beatMs is about 535.7, measureMs about 1607, and measureLength 1.5 quarter notes.
    */
   private void buildColumns(PieceData lesson, SparseArray<List<SignalGroup>> measures, boolean rightHand) {
      double beatMs = 60000.0 / this.tempo;
      double beats = lesson.beatNumerator;
      double measureMs = beatMs * beats;
      double measureLength = 1.0 / (lesson.beatDenominator / 4.0) * beats;
      int measureCount = measures.size();

      for (int measure = this.startMeasure; measure < measureCount; ++measure) {
         double measureStart = (measure - 2) * measureMs;
         double offset = 0.0;

         // Groups are fetched by position in the SparseArray, not by key.
         List<SignalGroup> list = measures.valueAt(measure);
         int groupCount = list.size();
         for (int g = 0; g < groupCount; ++g) {
            SignalGroup group = list.get(g);

            boolean hasTarget = false;
            search:
            for (Map.Entry<String, SeriesList> entry : group.itemsByKey.entrySet()) {
               SeriesList value = entry.getValue();
               int seriesCount = value.series.size();
               for (int j = 0; j < seriesCount; ++j) {
                  if (value.series.get(j).primaryRule.owner != null) {
                     hasTarget = true;
                     break search;
                  }
               }
            }

            if (hasTarget && !group.label.equals("N")) {
               // The group's start in ms from measure 2. Its half duration gives its width in
               // columns: a quarter note in 4/4 at tempo 56 lasts about 1071 ms, half is 536, and
               // 536 / 25 gives 21 columns, capped to 7.
               double start = measureStart + offset / measureLength * measureMs;  // in ms
               double halfDuration = group.level / measureLength * measureMs * 0.5; // in ms
               double tick = this.tickDuration;
               int columnWidth = (int) (halfDuration / tick);

               if (columnWidth > 7) {
                  columnWidth = 7;
               }

               // Truncation puts the group in the column containing its start time.
               int startColumn = (int) (start / tick);

               TempoMatcher matcher;
               if (rightHand) {
                  // A right-hand group always gets a new segment, written over any keys it covers;
                  // depth records the last column it spans.
                  LinkedSegment segment = new LinkedSegment(measure);
                  segment.before = new TempoMatcher();
                  for (int c = 0; c < columnWidth; ++c) {
                     columnMap.put(startColumn + c, segment);
                  }
                  segment.depth = startColumn + columnWidth - 1;
                  matcher = segment.before;
               } else {
                  // The left hand only looks at the start column; a segment found there gets an
                  // after matcher if it has none, otherwise a new segment is created and spread
                  // over the columns like the right hand.
                  LinkedSegment segment = columnMap.get(startColumn);
                  if (segment == null) {
                     segment = new LinkedSegment(measure);
                     segment.after = new TempoMatcher();
                     for (int c = 0; c < columnWidth; ++c) {
                        columnMap.put(startColumn + c, segment);
                     }
                     segment.depth = startColumn + columnWidth - 1;
                  } else if (segment.after == null) {
                     segment.after = new TempoMatcher();
                  }
                  matcher = segment.after;
               }

               // The expected start in ms lets the matcher measure how early or late input is.
               matcher.expectedOffset = start;
               NoteTable table = this.pitchIndexer;
               // A label may list several note names separated by "|"; each name is looked up in
               // the note table and in the group's items.
               for (String label : group.label.split("\\|")) {
                  int note = table.getIndexByName(label);
                  SeriesList items = group.itemsByKey.get(label);
                  int itemCount = items.series.size();

                  for (int r = 0; r < itemCount; ++r) {
                     ChartSeries item = items.series.get(r);
                     // Series without a parent are onsets: their note becomes a pending key and
                     // the series is stored once under it, and typeId 12 adds to the matcher's
                     // count. Series with a parent are stored once under the secondary markers.
                     if (item.getParent() == null) {
                        matcher.pendingKeys.add(note);
                        SeriesList seriesList = matcher.onsetMarkers.get(note);
                        if (seriesList == null) {
                           seriesList = new SeriesList();
                           matcher.onsetMarkers.put(note, seriesList);
                        }
                        if (!seriesList.series.contains(item)) {
                           seriesList.series.add(item);
                        }
                        if (item.typeId == 12) {
                           matcher.count++;
                        }
                     } else {
                        SeriesList seriesList = matcher.secondaryMarkers.get(note);
                        if (seriesList == null) {
                           seriesList = new SeriesList();
                           matcher.secondaryMarkers.put(note, seriesList);
                        }
                        if (!seriesList.series.contains(item)) {
                           seriesList.series.add(item);
                        }
                     }
                  }
               }
            }
            // offset advances for every group, including skipped ones, so later groups in the
            // measure keep their true start time.
            offset += group.level;
         }
      }
   }

   /**
    * A failed load ends any run and reports the error in a popup; success needs nothing here.
    */
   @Override
   public void onLoadComplete(boolean success) {
      if (!success) {
         this.stopPractice();
         this.showDownloadFailedPopup("资源加载失败");
      }
   }

   /**
    * Called when playback ends: a non-null message is an error and only shows a popup, while null
    * means a finished run that gets scored. The start button is disabled for 1.5 s so a quick tap
    * cannot restart at once.
    */
   @Override
   public void onMessage(String message) {
      this.stopPractice();
      if (message != null) {
         this.showDownloadFailedPopup("资源播放错误");
         return;
      }

      this.startButton.setEnabled(false);
      this.startButton.postDelayed(new Runnable() {
         @Override
         public void run() {
            SoloPracticeScreen.this.startButton.setEnabled(true);
         }
      }, 1500L);
      if (this.currentResult == null) {
         this.initPracticeResult();
      }

      this.currentResult.end_time = System.currentTimeMillis();

      XSRMPracticeResult res = this.currentResult;
      res.all_finished = true;

      int size = this.columns.size();
      int total = 0;
      double rhythmError = 0.0;
      double missed = 0.0;
      double wrongPitch = 0.0;

      // calc: pitch match, beat match
      for (int i = 0; i < size; ++i) {
         LinkedSegment seg = this.columns.get(i);
         TempoMatcher after = seg.after;
         if (after != null) {
            ++total;
            if (after.hasPending()) {
               if (seg.after.alternate) {
                  wrongPitch += 1.0;
               } else {
                  missed += 1.0;
               }
            } else {
               rhythmError += seg.after.peakDeviation;
            }
         }
         TempoMatcher before = seg.before;
         if (before != null) {
            ++total;
            boolean pending = before.hasPending();
            TempoMatcher matcher = seg.before;
            if (pending) {
               if (matcher.alternate) {
                  wrongPitch += 1.0;
               } else {
                  missed += 1.0;
               }
            } else {
               rhythmError += matcher.peakDeviation;
            }
         }
      }

      // get valid range
      int ixFrom = 0;
      for (int i = 0; i < size; ++i) {
         LinkedSegment seg = this.columns.get(i);
         if ((seg.after != null && seg.after.alternate) || (seg.before != null && seg.before.alternate)) {
            ixFrom = i;
            break;
         }
      }
      int ixTo = size - 1;
      for (int i = ixTo; i >= 0; --i) {
         LinkedSegment seg = this.columns.get(i);
         if ((seg.after != null && seg.after.alternate) || (seg.before != null && seg.before.alternate)) {
            ixTo = i;
            break;
         }
      }

      // calc: columns where neither hand played
      double gaps = 0.0;
      for (int i = ixFrom; i <= ixTo; ++i) {
         LinkedSegment seg = this.columns.get(i);
         TempoMatcher after = seg.after;
         // A hand is silent in a segment when it has no matcher, or its matcher is still pending
         // without the alternate flag; a gap needs both hands silent.
         boolean afterSilent = !(after != null && (!after.hasPending() || seg.after.alternate));
         TempoMatcher before = seg.before;
         boolean beforeSilent = !(before != null && (!before.hasPending() || seg.before.alternate));
         if (afterSilent && beforeSilent) {
            gaps += 1.0;
         }
      }

      // calc score
      double totalCount = total;
      double played = totalCount - missed;
      double completeness = played * 100.0 / totalCount;
      double span = ixTo - ixFrom + 1;
      int pitchAccuracy = res.pitch_accuracy = (int) ((played - wrongPitch) / played * completeness);
      int beatAccuracy = res.beat_accuracy = (int) ((played - rhythmError) / played * completeness);
      res.completeness = (int) completeness;
      double totalScore = res.total_score = (int) (pitchAccuracy * 0.6 + beatAccuracy * 0.3
              + (res.continuity = (int) (completeness * ((span - gaps) / span))) * 0.1 + 0.5);
      // A 99 with no wrong pitch is raised to a full 100.
      if (wrongPitch == 0.0 && totalScore == 99.0) {
         res.total_score = 100.0;
      }

      // set new highscore
      this.setHighScore((int) this.currentResult.total_score);

      if (this.resultDelegate != null) {
         // The result is handed to the delegate later via post, after this method returns.
         post(new Runnable() {
            @Override
            public void run() {
               SoloPracticeScreen.this.deliverResult();
            }
         });
      }

      this.onPracticeFinished();
   }

   /**
    * Handles service status: "ver" checks the stored version line and either deletes the lesson
    * files to download again or starts the download task; "zip" loads the unpacked lesson. The zip
    * path shows the score, parses the SVG, sizes one tile per voice, builds the system headers and
    * note list, and on success calls preparePlayback.
    */
   @Override
   public void onStatusMessage(String type, String value, String extra) {
      if (type.equals("ver")) {
         if (!this.hasVersionLine(String.format("\"v\" : %s", value.trim()), 3)) {
            this.deleteLessonFiles(this.lessonFileNames);
            this.startDownloadCheck();
         } else {
            this.onNetworkReady();
         }
      } else if (type.equals("zip")) {
         this.cancelToast();
         try {
            this.loadConfig();
         } catch (IOException e) {
            e.printStackTrace();
         }

         ImageView demo = this.demoButton;
         if (demo != null) {
            demo.setEnabled(true);
         }

         this.downloadLayout.setVisibility(8);
         View anchor = this.anchorView;
         if (anchor != null) {
            anchor.setVisibility(0);
         }

         HorizontalScrollView scroll = this.scoreScroll;
         if (scroll != null) {
            scroll.setVisibility(0);
         }

         View cursorView = this.cursor;
         if (cursorView != null) {
            cursorView.setVisibility(0);
         }

         // Earlier tiles and input are discarded so a reload starts from an empty score.
         this.scoreContent.removeAllViews();
         this.scoreViews.clear();
         this.inputTracker.clear();
         String svgPath = this.getLessonFolder() + "/" + String.format("%d.svg", pieceId);
         PieceData lesson = new PieceData();
         this.currentLesson = lesson;
         lesson.bookId = bookId;
         lesson.pieceId = pieceId;
         this.getPlayMode().ordinal();
         this.lessonLoader.setLayout(this.currentLesson);

         boolean loaded;
         if (this.lessonLoader.loadFromFile(svgPath)) {
            PieceData loadedLesson = this.currentLesson;
            this.setScoreThresholds(loadedLesson.maxNoteNum, loadedLesson.minNoteNum);
            this.applyEdgeRatio();
            double scale = RenderConfig.pivotRatio + 1.0;
            ChartLayout chartLayout = new ChartLayout();

            //设置上下区域
            chartLayout.setDataSets(this.lessonLoader.getPrimaryStaves(), this.lessonLoader.getUpStaves(), this.lessonLoader.getDownStaves());
            PieceData piece = this.currentLesson;
            // beatUnit is quarter notes per beat and measureBeats quarter notes per measure: 6/8
            // gives 0.5 and 3. The smallest interval is never below 0.25.
            double beatUnit = 4.0 / piece.beatDenominator;
            double measureBeats = piece.beatNumerator * beatUnit;
            double minInterval = piece.minInterval;
            if (minInterval < 0.25) {
               minInterval = 0.25;
            }

            int measureCount = piece.leftNotes.size();
            double stepSum = 0.0;
            double maxScore = 0.0;
            // 找每个小节里面最宽的符号，定这个宽度
            for (int ix = this.startMeasure; ix < measureCount; ++ix) {
               List<SignalGroup> groups = piece.rightNotesByMeasure.get(ix);
               if (groups != null && groups.size() > 0) {
                  SignalGroup first = groups.get(0);
                  if (first.label != null) {
                     double score = first.maxScore();
                     if (score > maxScore) {
                        maxScore = score;
                     }
                  }
               }

               List<SignalGroup> leftGroups = piece.leftNotesByMeasure.get(ix);
               if (leftGroups != null && leftGroups.size() > 0) {
                  SignalGroup first = leftGroups.get(0);
                  if (first.label != null) {
                     double score = first.maxScore();
                     if (score > maxScore) {
                        maxScore = score;
                     }
                  }
               }
            }

            // Step width depends on the smallest interval: 115 by default, linear from 46 to 77
            // between 0.25 and 0.5 (0.375 gives 61.5), 77 at 0.5 and 70 at exactly 0.333333.
            // intervalWidth stays 46 only at 0.25.
            double baseStepWidth = maxScore * 9.0 + 38.0;
            double stepWidth = 115.0;
            double intervalWidth = 46.0;
            if (minInterval < 0.5 && minInterval > 0.25) {
               stepWidth = (minInterval - 0.25) * 31.0 / 0.25 + 46.0;
            }

            if (minInterval == 0.5) {
               stepWidth = 77.0;
            }

            if (minInterval == 0.333333) {
               stepWidth = 70.0;
            }

            if (minInterval != 0.25) {
               intervalWidth = stepWidth;
            }

            //找出最小的左右区间
            PieceData spanLesson = this.currentLesson;
            double minLength = spanLesson.beatNumerator * (4.0 / spanLesson.beatDenominator);
            int spanCount = spanLesson.leftNotes.size();
            for (int ix = this.startMeasure; ix < spanCount; ++ix) {
               List<SignalGroup> groups = spanLesson.rightNotesByMeasure.get(ix);
               if (groups != null && groups.size() > 0) {
                  SignalGroup last = groups.get(groups.size() - 1);
                  if (last.label != null) {
                     double level = last.level;
                     if (level < minLength) {
                        minLength = level;
                     }
                  }
               }

               List<SignalGroup> leftGroups = spanLesson.leftNotesByMeasure.get(ix);
               if (leftGroups != null && leftGroups.size() > 0) {
                  SignalGroup last = leftGroups.get(leftGroups.size() - 1);
                  if (last.label != null) {
                     double level = last.level;
                     if (level < minLength) {
                        minLength = level;
                     }
                  }
               }
            }

            // If the shortest group would be less than 27 wider than the base step, the unit width
            // grows so it becomes baseStepWidth + 27. Example: intervalWidth 46, both lengths
            // 0.25, maxScore 2 gives a base of 56 and delta -10, so unitWidth is (46 + 37) / 1 =
            // 83.
            double shortestWidth = intervalWidth * minLength / minInterval;
            double delta = shortestWidth - baseStepWidth;
            double unitWidth = delta < 27.0 ? (int) ((shortestWidth + (27.0 - delta)) / (minLength / minInterval)) : intervalWidth;
            double noteAreaWidth = baseStepWidth * scale;
            double unit = this.layoutMetrics.baseUnit;
            int notePx = (int) (noteAreaWidth * unit);
            int tileCount = this.currentLesson.getMaxVoiceCount();

            this.cursor.setDurMinWidth(this.layoutMetrics.baseUnit * 150.0);
            int scrollWidth = this.scoreScroll.getWidth();
            PieceData sizeLesson = this.currentLesson;
            // A measure is at least viewWidth / ((1/den + 2) * 2) wide: a 1600 pixel view in x/4
            // gives 1600 / 4.5, about 356.
            double fullWidth = unitWidth * scale * unit * sizeLesson.beatNumerator * (beatUnit / minInterval) + 0;
            double viewWidth = scrollWidth;
            double measurePx = viewWidth / ((1.0 / sizeLesson.beatDenominator + 2.0) * 2.0);
            if (!(fullWidth < measurePx)) {
               measurePx = fullWidth;
            }
            this.scoreWidth = measurePx;
            int boardHeight = this.scoreboardHeight;

            // The first tile's step uses a set holding only 6; the other tiles use
            // lessonConfig.me, or null when it is empty.
            HashSet<Integer> firstHidden = new HashSet<>();
            List<Integer> hiddenIds = lessonConfig.me;
            HashSet<Integer> hidden;
            if (hiddenIds != null && hiddenIds.size() > 0) {
               hidden = new HashSet<>(lessonConfig.me);
            } else {
               hidden = null;
            }
            firstHidden.add(6);

            Activity parentRef = this.getParentRef();
            if (parentRef == null) {
               loaded = false;
            } else {
               double firstStep = 0.0;
               int firstWidth = 0;
               // Each tile gets a width in proportion to its measure length: measurePx 400 and a
               // length of 2 in 4/4 give 200. The width is stored in scoreData, the tile gets its
               // renderer, and each hand's groups are spread over it.
               for (int i = 0; i < tileCount; ++i) {
                  double length = this.currentLesson.measureLength(i);
                  int tileWidth = (int) (measurePx * length / measureBeats);
                  this.scoreData.keys.add(tileWidth);
                  this.scoreData.countByKey.put(i, i);

                  ScoreLineView lineView = new ScoreLineView(parentRef, i, i);
                  if (i == 0) {
                     firstStep = chartLayout.calculateStep(i, firstHidden);
                     this.firstNoteOffset = tileWidth;
                     firstWidth = tileWidth;
                  } else {
                     chartLayout.calculateStep(i, hidden);
                  }
                  stepSum += chartLayout.initViewTransform(tileWidth, boardHeight, 0, false);

                  SceneRenderer renderer = chartLayout.createRenderer(this.scoreData);
                  lineView.setSvgScoreDrawer(renderer);
                  this.scoreContent.addView(lineView, new LinearLayout.LayoutParams(tileWidth, boardHeight));
                  this.scoreViews.add(lineView);

                  PieceData notesLesson = this.currentLesson;
                  Date lastDate = ChartBuilder.lastDate;
                  List<SignalGroup> rightGroups = notesLesson.rightNotesByMeasure.get(i);
                  if (rightGroups != null) {
                     ChartBuilder.spreadPositions(rightGroups, notePx, length, renderer);
                  }
                  List<SignalGroup> leftGroups = notesLesson.leftNotesByMeasure.get(i);
                  if (leftGroups != null) {
                     ChartBuilder.spreadPositions(leftGroups, notePx, length, renderer);
                  }
               }

               //为最后ScoreLineView注册一个handler
               ScoreLineView lastView = this.scoreViews.get(this.scoreViews.size() - 1);
               lastView.setHandler(this.playbackHandler);
               lastView.setLastView(true);
               RenderConfig.baseScale = stepSum / tileCount * (RenderConfig.pivotRatio * RenderConfig.maxScale + 1.0);
               RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) this.scoreScroll.getLayoutParams();
               this.systemHeaders.clear();

               // Header widths are scaled by the first tile's width over its step so headers match
               // the tile scale.
               double headerStep = chartLayout.calculateSecondary(0, 1, null);
               double firstWidthValue = firstWidth;
               chartLayout.initViewTransform((int) (headerStep * firstWidthValue / firstStep), boardHeight, 0, false);
               ScoreCanvas header = createSystemHeader(parentRef, chartLayout.createRenderer(this.scoreData), boardHeight, scrollParams.leftMargin);
               this.systemHeaders.add(header);

               List<Integer> selectedIds = this.lessonConfig.k;
               this.systemStartIndexes = selectedIds;
               int systemCount;
               if (selectedIds != null) {
                  systemCount = selectedIds.size();
               } else {
                  systemCount = 0;
               }

               if (systemCount > 0) {
                  for (int k = 0; k < systemCount; ++k) {
                     // Each selected measure number is mapped to its system page, and a header is
                     // built with that page's repeat count.
                     int startMeasureNumber = this.systemStartIndexes.get(k);
                     int pageIndex = this.currentLesson.getStartTick(startMeasureNumber);
                     SystemPageMapJson page = this.currentLesson.systemPages.get(pageIndex);
                     int repeats = this.currentLesson.countRepeats(pageIndex, page.p);
                     chartLayout.initViewTransform((int) (chartLayout.calculateSecondary(page.p, repeats, null) * firstWidthValue / firstStep), boardHeight, 0, false);
                     ScoreCanvas systemHeader = createSystemHeader(parentRef, chartLayout.createRenderer(this.scoreData), boardHeight, scrollParams.leftMargin);
                     this.systemHeaders.add(systemHeader);
                  }
               }

               this.setSystemHeaderVisibilityByIndex(0);

               // update measure width
               double bouncePos = this.bounceUpPos = (float) (viewWidth / 2.0 - (this.measureWidth = measurePx / (this.beatPerMeasure = this.currentLesson.beatNumerator)));
               this.cursor.setBounceUpPos(bouncePos);
               double startPos = (int) (this.scoreWidth * 2.0 - this.bounceUpPos + baseStepWidth / 2.0);
               this.offsetScroll = startPos;
               this.cursorPos = startPos;
               this.cursor.setBallPosition((int) startPos);

               // move scroll pos to real start
               this.scoreScroll.post(new ScrollRunnable(this));
               this.onPracticeResumed();
               this.toggleMetronome();

               this.noteList.clear();
               PieceData noteLesson = this.currentLesson;
               List<LinkState> target = this.noteList;
               HashMap<String, Integer> keyMap = new HashMap<>();
               int handFlags = noteLesson.handMode;
               ArrayList<LinkState> collected = new ArrayList<>();
               // Bit 2 of handMode selects the right hand and bit 1 the left. The four builds run
               // in order and stop at the first failure, which leads to the download-error popup.
               boolean useRight = (handFlags & 2) != 0;
               boolean collectedAll;
               if (!useRight || ChartBuilder.buildNodesWithMap(noteLesson, noteLesson.rightNotes, collected, true, this.pitchIndexer, this.startMeasure, true, keyMap)) {
                  boolean useLeft = (handFlags & 1) != 0;
                  if ((!useLeft
                          || ChartBuilder.buildNodesWithMap(noteLesson, noteLesson.leftNotes, collected, false, this.pitchIndexer, this.startMeasure, true, keyMap))
                          && (!useRight || ChartBuilder.buildNodes(noteLesson, noteLesson.trackNotes2ByMeasure, collected, true, this.pitchIndexer, keyMap))
                          && (!useLeft || ChartBuilder.buildNodes(noteLesson, noteLesson.trackNotes1ByMeasure, collected, false, this.pitchIndexer, keyMap))) {
                     this.noteIndexById.clear();
                     int collectedCount = collected.size();
                     for (int i = 0; i < collectedCount; ++i) {
                        LinkState note = collected.get(i);
                        // Only active notes are kept; each is indexed by serial and enabled when
                        // either its primary or secondary detail is enabled.
                        if (note.isActive()) {
                           int position = target.size();
                           this.noteIndexById.put(note.serial, position);
                           Options primary = note.primary;
                           SignalGroup primaryDetail;
                           boolean primaryValid;
                           if (primary != null && (primaryDetail = primary.detail) != null) {
                              primaryValid = primaryDetail.enabled;
                           } else {
                              primaryValid = false;
                           }
                           Options secondary = note.secondary;
                           SignalGroup secondaryDetail;
                           boolean secondaryValid;
                           if (secondary != null && (secondaryDetail = secondary.detail) != null) {
                              secondaryValid = secondaryDetail.enabled;
                           } else {
                              secondaryValid = false;
                           }
                           note.enabled = primaryValid || secondaryValid;
                           target.add(note);
                        }
                     }
                     collectedAll = true;
                  } else {
                     collectedAll = false;
                  }
               } else {
                  collectedAll = false;
               }

               if (collectedAll) {
                  loaded = true;
               } else {
                  this.showDownloadFailedPopup("下载过程中出现问题啦");
                  this.verChecking = false;
                  loaded = false;
               }
            }
         } else {
            this.showDownloadFailedPopup("下载过程中出现问题啦");
            this.verChecking = false;
            loaded = false;
         }

         if (loaded) {
            // keepAwake is only set after a successful load, which lets onPause stop playback and
            // practice.
            this.preparePlayback();
            XSRMService.setScoreListener(this);
            this.keepAwake = true;
         }

         this.verChecking = false;
      }
   }

   /**
    * Maps a detected input to its 25 ms column relative to playbackTime: a start tick of 5000 with
    * playbackTime 1000 gives column 160. Inputs before playbackTime are dropped; others are stored
    * even when no segment covers their column.
    */
   @Override
   public void onSession(SessionData input) {
      // get input column
      int column = (int) ((input.startTick - this.playbackTime) / this.tickDuration);
      if (column < 0) {
         return;
      }

      // store input to list
      this.inputTracker.addNotes(input);

      LinkedSegment segment = this.columnMap.get(column);
      if (segment != null) {
         TempoMatcher before = segment.before;
         TempoMatcher after = segment.after;

         // check if input is in hint mode range
         boolean inHint = this.containsHighNote(input);

         NoteBank bank = this.inputTracker;
         long time = this.playbackTime;
         TempoMatcher beforeMatcher = segment.before;
         // Both matchers are tried even when the first matches, so one input can satisfy both
         // hands.
         boolean matchedBefore = beforeMatcher != null ? beforeMatcher.matchOnsets(input, bank, time, inHint) : false;
         TempoMatcher afterMatcher = segment.after;
         boolean matchedAfter = afterMatcher != null ? afterMatcher.matchOnsets(input, bank, time, inHint) : false;
         boolean matched = matchedBefore || matchedAfter;
         TempoMatcher beforeActive = segment.before;
         boolean activeBefore = beforeActive != null ? beforeActive.anyActive() : false;
         TempoMatcher afterActive = segment.after;
         boolean activeAfter = afterActive != null ? afterActive.anyActive() : false;
         // The tile is only repainted when a matcher matched or is still active.
         if (activeBefore || activeAfter || matched) {
            int index = segment.index;
            this.scoreViews.get(index).invalidate();
         }
      }
   }

   /**
    * Starts a new result stamped with the current time, book, piece and play mode.
    */
   private void initPracticeResult() {
      (this.currentResult = new XSRMPracticeResult()).start_time = System.currentTimeMillis();
      XSRMPracticeResult result = this.currentResult;
      result.book_id = bookId;
      result.piece_id = pieceId;
      result.play_mode = getPlayMode().ordinal();
   }

   /**
    * Builds a fixed header view as wide as its drawing, at score height, vertically centered and
    * aligned with the scroll area's left margin, and adds it to the container.
    */
   private ScoreCanvas createSystemHeader(Context context, SceneRenderer renderer, int scoreHeight, int marginLeft) {
      ScoreCanvas sh = new ScoreCanvas(context);
      sh.setSvgScoreDrawer(renderer);

      int headWidth = (int) sh.getDrawnWidth();
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(headWidth, scoreHeight);
      params.leftMargin = marginLeft;
      params.addRule(15);
      sh.setBackgroundResource(R.drawable.xs_fade_out);
      sh.bringToFront();
      this.container.addView(sh, params);
      return sh;
   }

   /**
    * Starts the download of the lesson zip; this screen is the callback, so its completion comes
    * back through the status messages.
    */
   @Override
   protected void onNetworkReady() {
      DownloadTask task = new DownloadTask();
      task.resourceId = bookId;
      task.fileId = pieceId;
      task.fileType = "zip";
      task.subFolder = lessonSubfolder;
      task.pageCount = phraseCount;
      task.setCallback(this);
      task.execute(new Void[0]);
   }

   /**
    * Configures and starts service playback after a lesson loads. It must follow tile creation,
    * since the tile count from getScoreTileNumber sets the maximum level.
    */
   protected void preparePlayback() {
      this.onBeforePrepare();
      PieceData lesson = this.currentLesson;
      double beats = lesson.beatNumerator;
      // In x/8 time the counted beats are half the numerator: 6/8 counts 3.
      double countedBeats = lesson.beatDenominator == 8 ? beats / 2.0 : beats;

      XSRMService.setListening(true);
      DetectionConfig config = new DetectionConfig();
      this.playerSettings = config;
      int[] sizes = config.bufferSizes;
      PieceData signature = this.currentLesson;
      sizes[0] = signature.beatNumerator;
      sizes[1] = signature.beatDenominator;

      config.outputPath = "@empty";
      config.verbose = true;
      config.minDurationMs = 1000;
      config.maxDurationMs = 72000;
      config.minLevel = this.baseTempo;
      double tiles = this.getScoreTileNumber() - 3 - 4;
      double tempoValue = this.baseTempo;
      // Example: 20 tiles at tempo 56 in 4/4 gives (20 - 7) * 60/56 * 4, about 55.7.
      config.maxLevel = tiles * (60.0 / tempoValue) * countedBeats;
      DetectionConfig settings = this.playerSettings;
      settings.enableNoise = true;
      settings.enableFilter = true;

      // Columns and timing maps are built before the settings reach the service and playback
      // starts.
      this.setTempo(tempoValue);
      XSRMService.processEvent(this.playerSettings);
      XSRMService.startPlayback(this.recordingEnabled);
   }

   protected void onPracticeStarting() {
   }

   protected void onPracticeFinished() {
   }

   @Override
   public void onIndexTime(int index, long time) {
   }

   /**
    * Shifts the time origin by the configured minimum duration (1000 ms once preparePlayback has
    * run), so onSession columns start after that lead-in.
    */
   @Override
   public void onDuration(long time) {
      DetectionConfig config = this.playerSettings;
      playbackTime = config != null ? time + config.minDurationMs : time;
   }

   /**
    * Picks the system header for the scroll position: the tile number is x / firstNoteOffset + 1,
    * and the header index is how many start measures it has reached. With starts [5, 12], tiles of
    * 200 and x 1000, the tile is 6 and header 1 shows; the loop stops at the first larger start,
    * so the list must be ascending.
    */
   @Override
   public void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
      List<Integer> startIndexes = this.systemStartIndexes;
      if (startIndexes == null) {
         return;
      }
      int systemCount = startIndexes.size();
      if (systemCount == 0) {
         return;
      }

      int scrollSysIndex = x / firstNoteOffset + 1;
      int newIndex = 0;
      for (int i = 0; i < systemCount && scrollSysIndex >= systemStartIndexes.get(i); i++) {
         newIndex++;
      }

      if (newIndex != currentSystemIndex) {
         setSystemHeaderVisibilityByIndex(newIndex);
         currentSystemIndex = newIndex;
      }
   }

   /**
    * Keeps each non-empty sample buffer for the current run.
    */
   @Override
   public void onSampleLevel(Sample2 frame, double level) {
      if (frame != null) {
         short[] pcmData = frame.samples;
         if (pcmData != null && pcmData.length > 0) {
            this.audioChunks.add(pcmData);
         }
      }
   }

   @Override
   public void onDetection(boolean active, double level, long time) {
   }

   @Override
   public void onAudioData(short[] samples, double level) {
   }

   /**
    * State 1 sets the scale to 2 and repaints; state 2 sets it to 3 and runs the service update
    * check; other states do nothing.
    */
   @Override
   public void accept2(int state) {
      if (state == 1) {
         scoreData.scale = 2;
         onSettingChanged();
      } else if (state == 2) {
         scoreData.scale = 3;
         XSRMService.runUpdateCheck();
      }
   }

   @Override
   public void onPhraseTime(int index, long time) {
   }

   /**
    * Start-button action. When idle with state 0, a delegate can veto the start by returning
    * false; otherwise music volume below 40% is raised to 40% (max 15 gives 6) and practice
    * starts. When practicing with state 1 it stops; mixed states do nothing.
    */
   @Override
   protected void onPopupDismiss(View anchor) {
      super.onPopupDismiss(anchor);

      boolean practicing = this.isPracticing;
      if (!practicing && practiceState == 0) {
         XSRMPracticeResultDelegate delegate = this.resultDelegate;
         if (delegate != null && !delegate.onPracticeAction(0)) {
            return;
         }

         Activity activity = this.getParentRef();
         if (activity != null) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 如果设备声音小于40%，就提升至40%
            if ((double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume < 0.4) {
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 40 / 100, 0);
            }
         }

         this.startPractice();
      } else if (practicing && practiceState == 1) {
         this.stopPractice();
      }
   }

   protected void addExtraViews(RelativeLayout layout) {
   }

   @Override
   public void onLog(String message) {
   }

   @Override
   public void onOutput(short[] samples, double level) {
   }

   protected void onBeforePrepare() {
   }

   @Override
   public void onCode(int progress) {
   }

   @Override
   public void onRemaining(long time) {
   }

   @Override
   public void onReady() {
   }

   @Override
   public void onSeek(long playbackTime) {
      this.playbackTime = playbackTime;
   }

   @Override
   public void onStopped() {
   }

   @Override
   public void onPosition(long time) {
   }

   @Override
   protected void onHelpClick(View view) {
      // Shows five fixed help paragraphs in a dialog.
      showHelpDialog(new String[]{"\u70b9\u51fb\u201c\u5f00\u59cb\u201d\u6309\u94ae\uff0c\u4e50\u8c31\u5c06\u6839\u636e\u4e0a\u65b9\u6307\u5b9a\u7684\u901f\u5ea6\u64ad\u653e\u4e50\u8c31\uff0c\u9ec4\u8272\u6307\u793a\u6761\u5c06\u4ece\u5de6\u5230\u53f3\u626b\u8fc7\u4e50\u8c31",
              "\u5728\u7cfb\u7edf\u5f00\u59cb\u8046\u542c\u60a8\u7684\u5f39\u594f\u524d\uff0c\u4f1a\u64ad\u653e\u4e00\u4e2a\u5c0f\u8282\u7684\u8282\u62cd\u63d0\u793a\uff0c\u4ee5\u4fbf\u60a8\u5728\u5f39\u594f\u524d\u5f62\u6210\u6b63\u786e\u7684\u901f\u5ea6\u611f\u89c9",
              "\u53ea\u8981\u60a8\u7684\u5f39\u594f\u6b63\u597d\u4e0e\u5f53\u524d\u9ec4\u8272\u6307\u793a\u6761\u626b\u8fc7\u7684\u97f3\u7b26\u97f3\u9ad8\u4e0e\u8282\u594f\u4e00\u81f4\uff0c\u8fd9\u4e9b\u97f3\u7b26\u5c06\u663e\u793a\u4e3a\u7eff\u8272",
              "\u5982\u679c\u60a8\u7684\u5f39\u594f\u4e0e\u5f53\u524d\u9ec4\u8272\u6307\u793a\u6761\u626b\u8fc7\u7684\u97f3\u7b26\u97f3\u9ad8\u4e0d\u4e00\u81f4\u3001\u8fc7\u65e9\u5f39\u594f\u3001\u8fc7\u665a\u5f39\u594f\u6216\u8005\u6ca1\u6709\u5f39\u594f\uff0c\u90a3\u4e48\u8fd9\u4e9b\u97f3\u7b26\u5c06\u663e\u793a\u4e3a\u7ea2\u8272",
              "\u53e6\u5916\uff0c\u73af\u5883\u4e2d\u7684\u566a\u97f3\u3001\u8bf4\u8bdd\u58f0\u3001\u5176\u4ed6\u97f3\u4e50\u3001\u6b4c\u58f0\u7b49\u4e5f\u4f1a\u5bf9\u60a8\u7684\u5f39\u594f\u7ed3\u679c\u9020\u6210\u5f71\u54cd\uff0c\u8bf7\u5c3d\u91cf\u5728\u5b89\u9759\u7684\u73af\u5883\u91cc\u8fdb\u884c\u672c\u7ec3\u4e60"});
   }

   @Override
   protected XSServiceEnums.PracticeMode getPlayMode() {
      return XSServiceEnums.PracticeMode.UNKNOWN_MODE;
   }

   @Override
   protected String getPlayModeName() {
      return "UnknownSoloPractice";
   }

   /**
    * One tile exists per score view, so the count is only meaningful after the lesson is laid out.
    */
   protected int getScoreTileNumber() {
      return scoreViews.size();
   }

   /**
    * The mode toggle is refused with a toast while practicing.
    */
   @Override
   protected void toggleMetronome() {
      if (isPracticing) {
         showToast("停止练习后才能切换黑键音符显示状态");
         return;
      }
      super.toggleMetronome();
   }

   /**
    * The hint toggle is refused with a toast while practicing.
    */
   @Override
   protected void toggleHint() {
      if (isPracticing) {
         showToast("停止练习后才能切换指法显示状态");
         return;
      }
      super.toggleHint();
   }

   /**
    * Only acts after a lesson has loaded: demo playback is stopped and practice ended.
    */
   @Override
   public void onPause() {
      if (this.keepAwake) {
         if (this.player.isPlaying()) {
            this.toggleDemoPlayback();
         }
         this.stopPractice();
      }
   }

   @Override
   public void setDescription(String description) {
      super.setDescription(description);
      View cursorView = this.cursor;
      if (cursorView != null) {
         cursorView.setVisibility(8);
      }
   }

   /**
    * Keeps the highest score seen and refreshes the label even when it did not change.
    */
   public void setHighScore(int score) {
      if (score > highScore) {
         highScore = score;
      }

      highScoreView.setText(String.valueOf(highScore));
   }

   /**
    * Shows only the header at the given index and brings it to the front; an index outside the
    * list leaves every header as it is.
    */
   protected void setSystemHeaderVisibilityByIndex(int index) {
      int count = systemHeaders.size();
      if (count != 0 && index < count) {
         for (int i = 0; i < count; i++) {
            View header = systemHeaders.get(i);
            if (index == i) {
               header.setVisibility(0);
               header.bringToFront();
            } else {
               header.setVisibility(8);
            }
         }
      }
   }

   /**
    * Repaints every tile so a changed display setting takes effect.
    */
   @Override
   protected void onSettingChanged() {
      int size = this.scoreViews.size();
      for (int i = 0; i < size; ++i) {
         this.scoreViews.get(i).invalidate();
      }
   }
}
