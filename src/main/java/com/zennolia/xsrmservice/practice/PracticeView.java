/*
 * Base practice screen holding the state and controls that practice modes share: tempo, hand mode,
 * metronome and hint toggles, recording, demo audio, resource version checks with download
 * progress, dialogs and result delivery. A host first sets the lesson ids with configure or
 * configurePhrase, then calls attachTo once the parent layout has its size; that seeds the static
 * ChartConfig fields and fills layoutMetrics through computeScreenMetrics and
 * computeLayoutMetrics. The create methods then build popups and panels into container, which must
 * be set before they run. checkVersion chooses between a first download, a silent version task and
 * going straight to onNetworkReady, with verChecking and downloadTask tracking the running task.
 * Stateful buttons go through viewStateMap: registerViewStates stores their drawables, and
 * setViewOn, setViewOff, setViewDisabled and flashViewPressed do nothing for an unregistered view.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.PeakInfo;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.SessionData;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.chart.ChartConfig;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.holy.hview.NewKeyBoardView;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResourcesDownloadFailedPopup;
import com.zennolia.xsrmservice.network.NetworkUtils;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.view.RoundCornerImageView;
import com.zennolia.xsrmservice.view.XSScoreHorizontalScrollView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A View that never draws anything itself here; it builds and drives child views inside container,
 * takes touch events from the score scroll, receives DownloadTask callbacks and score scroll
 * changes, and answers the practice calls of XSRMPracticeViewInterface.
 */
public class PracticeView extends View implements XSRMPracticeViewInterface, View.OnTouchListener,
		DownloadTask.DownloadCallback, XSScoreHorizontalScrollView.ScoreScrollChangedListener {
	public static final int DEFAULT_INDEX;

	static {
		DEFAULT_INDEX = 0;
	}

	ImageView plusButton;
	/**
	 * Volatile flag shared by the plus and minus buttons: a long click sets it and starts one
	 * repeat loop, and ACTION_UP or ACTION_CANCEL clears it, which stops the loop at its next
	 * check. Because both buttons share it, a second long press while one loop runs starts no new
	 * loop.
	 */
	volatile boolean longPressing;
	protected ImageView sideImage;
	protected boolean sideFlag;
	RelativeLayout contentLayout;
	ImageView rotateIcon;
	protected ImageView secondaryIcon;
	TextView tempoText;
	protected ViewMargins pendingConfig;
	/**
	 * Panel with the minus button, tempo number and plus button, built by createTempoPopup and
	 * re-laid out by updateTempoPopupLayout.
	 */
	protected PanelTransition tempoPopup;
	protected ViewMargins prevAnimConfig;
	protected ViewMargins jumpConfig;
	/**
	 * Set together with resultDelegate by setResultDelegate; onDestroy clears only resultDelegate,
	 * so this one keeps its value.
	 */
	protected XSRMPracticeResultDelegate delegate;
	/**
	 * Holds the left, both and right hand picker built by createHandPopup; the select methods call
	 * hide() on it, so it must exist before any of them runs.
	 */
	protected PanelTransition leftPopup;
	ImageView hintBackView;
	protected ChangeHandModePopup handModePopup;
	RoundCornerImageView roundImage;
	protected ImageView modeIcon;
	int anchorY;
	protected TextView handModeText;
	TextView noteText;
	protected ImageView leftButton;
	protected TextView leftLabel;
	protected ImageView bothButton;
	protected TextView bothLabel;
	protected ImageView rightButton;
	protected TextView rightLabel;
	/**
	 * Receives practice results and actions; code posted to the UI thread checks it for null
	 * before use, since onDestroy may clear it before the post runs.
	 */
	protected XSRMPracticeResultDelegate resultDelegate;
	/**
	 * Created by startNewResult and read by formatPracticeTime for its duration and by
	 * deliverResult, which sends a clone.
	 */
	protected XSRMPracticeResult currentResult;
	protected RelativeLayout container;
	protected String nextAction;
	protected ImageView demoButton;
	protected String title;
	/**
	 * When non-null, supplies the tempo popup background, tempo text colour and background, and
	 * the plus and minus button drawables; when null the built-in mipmap and drawable resources
	 * are used.
	 */
	protected ButtonStyle skin;
	View anchorView;
	protected XSScoreHorizontalScrollView scoreScroll;
	/**
	 * Started by startVersionCheck; together with verChecking it decides isDownloading and whether
	 * cancelDownload acts.
	 */
	protected DownloadTask downloadTask;
	protected LinearLayout scoreContent;
	protected AlertDialog queryDialog;
	/**
	 * With pieceId, names the lesson folder (getLessonFolder) and the files in it such as
	 * pieceId.cfg and pieceId.mp3.
	 */
	protected int bookId;
	protected AlertDialog messageDialog;
	protected int pieceId;
	protected Button saveButton;
	/**
	 * Optional extra folder level under the book folder; null or empty means none.
	 */
	protected String lessonSubfolder;
	/**
	 * Upper bound for setStartIndex; -1 disables the range check.
	 */
	protected int phraseCount;
	LinearLayout downloadLayout;
	TextView downloadText;
	ProgressBar downloadProgress;
	protected PianoKeyboardView scoreView;
	protected boolean pageCompleted;
	protected NewKeyBoardView keyboardView;
	Toast toast;
	protected ImageView recordIcon;
	protected ImageView modeToggleIcon;
	protected ImageView hintToggleIcon;
	ImageView subtractButton;
	TextView tempoValueText;
	/**
	 * Sizes in pixels, filled by computeScreenMetrics and computeLayoutMetrics from the container
	 * size, and read by the popup and panel builders.
	 */
	protected LayoutInfo layoutMetrics;
	/**
	 * onTouch returns the negation of this flag, so false makes the score scroll's touch events be
	 * consumed and it stops scrolling.
	 */
	private boolean scoreSrollable;
	protected int startIndex;
	/**
	 * Replaced by a fresh MediaPlayer after every stop, completion or error, because a released
	 * player cannot be prepared again.
	 */
	protected MediaPlayer player;
	/**
	 * Rebuilt on each updateActiveIndices call from the link state and copied into the keyboard's
	 * pressed keys.
	 */
	protected List<Integer> activeIndices;
	protected List<XSPracticeTask> tasks;
	protected boolean recordingEnabled;
	protected boolean metronomeEnabled;
	protected boolean hintEnabled;
	/**
	 * Default 56; increaseTempo and decreaseTempo keep it within minTempo..maxTempo, 30 to 120 as
	 * set in the constructor.
	 */
	int tempoBpm;
	int maxTempo;
	int minTempo;
	/**
	 * Bit mask: 1 and 2 select a single hand, 3 is both. refreshHandModeIcons shows value 1 with
	 * the right-hand icon and 2 with the left-hand icon, and updateActiveIndices takes primary ids
	 * for bit 1 and secondary ids for bit 2.
	 */
	protected int handMode;
	/**
	 * Mask of hands the lesson permits, in the same bits as handMode; 1 or 2 makes onHandModeClick
	 * refuse to open the picker, and refreshHandModeIcons intersects handMode with it.
	 */
	protected int allowedHands;
	/**
	 * Running total added to by formatPracticeTime on every call whose strategyFlags is not -1;
	 * nothing shown here resets it.
	 */
	protected int totalPracticeSeconds;
	/**
	 * Maps each registered view to {normal, selected, disabled} drawable ids; a disabled id of 0
	 * means the view has no disabled look and setViewDisabled leaves it alone.
	 */
	protected HashMap<View, int[]> viewStateMap = new HashMap<View, int[]>();
	/**
	 * True from startVersionCheck until cancelDownload or onDownloadFailed clears it; while true
	 * checkVersion starts nothing new.
	 */
	protected boolean verChecking;
	protected Set<String> lessonFileNames;
	List<View> popupViews;
	/**
	 * A Configuration orientation constant, -1 until the constructor maps the display rotation;
	 * onConfigurationChanged keeps it current and the layout code picks portrait or landscape
	 * sizes from it.
	 */
	protected int orientation;
	/**
	 * The text of the last showToast call, stored even when no activity is available to show it.
	 */
	protected String pendingHint;
	/**
	 * When false, onLayoutReady forces ChartConfig.enabled off whatever metronomeEnabled holds.
	 */
	protected boolean useMetronome;
	/**
	 * Decides in onLayoutReady whether 31 is added to or removed from ChartConfig.activeIndexes;
	 * toggleHint later edits the same entry.
	 */
	protected boolean useSpecialMode;
	/**
	 * When true, each tempo change also copies the value text into tempoText.
	 */
	protected boolean syncTempoText;
	/**
	 * If either lock is set, onLayoutReady passes handMode to ChartConfig.mode; otherwise it
	 * passes 3.
	 */
	protected boolean leftLocked;
	protected boolean rightLocked;
	protected boolean animating;
	protected boolean scoreAnimating;
	protected boolean adjustingScale;
	protected boolean scaleApplied;
	/**
	 * When false, exitPractice still stops recognition and the session but leaves the activity
	 * open.
	 */
	protected boolean finishOnExit;
	protected boolean keepAwake;
	protected ProgressStyle progressStyle;
	int notifyBackgroundRes;
	protected int failedDialogBackground;
	/**
	 * Weak, so this view does not keep a closed activity alive; read only through getParentRef.
	 */
	protected WeakReference<Activity> activityRef;
	/**
	 * Turns rotateIcon half a turn about its centre when the tempo popup opens; rotateBackward
	 * finishes the turn to 360 degrees on close, and both keep their final frame through
	 * fillAfter.
	 */
	Animation rotateForward;
	Animation rotateBackward;

	public PracticeView(Activity activity) {
		super(activity);
		this.layoutMetrics = new LayoutInfo();
		this.scoreSrollable = true;
		this.startIndex = 0;
		this.player = new MediaPlayer();
		this.activeIndices = new ArrayList<Integer>();
		this.recordingEnabled = false;
		this.metronomeEnabled = false;
		this.hintEnabled = false;
		this.tempoBpm = 56;
		this.maxTempo = 120;
		this.minTempo = 30;
		this.handMode = 3;
		this.allowedHands = 3;
		this.totalPracticeSeconds = 0;
		this.verChecking = false;
		this.lessonFileNames = new HashSet<String>();
		this.popupViews = new ArrayList<View>();
		this.orientation = -1;
		this.pendingHint = "检测到练习速度与暂停前不同，从头开始练习";
		this.useMetronome = false;
		this.useSpecialMode = false;
		this.syncTempoText = false;
		this.leftLocked = false;
		this.rightLocked = false;
		this.animating = false;
		this.scoreAnimating = false;
		this.adjustingScale = false;
		this.scaleApplied = false;
		this.finishOnExit = true;
		this.notifyBackgroundRes = R.drawable.xs_roundcorner_notify;
		this.failedDialogBackground = R.drawable.resources_download_failed_dialog_bg;

		// Static fields, so building any instance resets the download base address and data path
		// for all users of Config.
		Config.baseUrl = "http://file-server.example";
		Config.dataPath = "hbjpt/data";
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Only the density is kept from these metrics; sizes come later from the container in
		// onLayoutReady.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		this.layoutMetrics.densityDpi = displayMetrics.densityDpi;
		this.activityRef = new WeakReference<Activity>(activity);

		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Rotations 0 and 180 count as portrait and 90 and 270 as landscape;
		// onConfigurationChanged compares later changes against this starting value.
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			this.orientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			this.orientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		rotateForward = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateForward.setDuration(250);
		rotateForward.setFillBefore(false);
		rotateForward.setFillAfter(true);

		rotateBackward = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateBackward.setDuration(250);
		rotateBackward.setFillBefore(true);
		rotateBackward.setFillAfter(true);
	}

	/**
	 * Shows the selected drawable for 50 ms and then sets the normal one, as tap feedback.
	 * ImageViews change their image and Buttons their background; other view types and
	 * unregistered views are ignored. The delayed restore always sets the normal drawable, so a
	 * view that was on before the tap ends up off.
	 */
	protected void flashViewPressed(View view) {

		if (!this.viewStateMap.containsKey(view)) {
			return;
		}

		if (view instanceof ImageView) {
			int[] newVar = this.viewStateMap.get(view);
			final int iRes = newVar[0];
			final ImageView imageView = (ImageView) view;
			imageView.setImageResource(newVar[1]);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					imageView.setImageResource(iRes);
				}
			};

			imageView.postDelayed(r, 50);
		} else if (view instanceof Button) {
			int[] newVar = this.viewStateMap.get(view);
			final int iRes = newVar[0];
			final Button images = (Button) view;
			images.setBackgroundResource(newVar[1]);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					images.setBackgroundResource(iRes);
				}
			};
			images.postDelayed(r, 50);
		}
	}

	/**
	 * Returns false here, so the tempo buttons show getTempoChangeHint instead of changing tempo,
	 * the long-press listeners return false, and toggleTempoPopup refuses to open.
	 */
	protected boolean isTempoAllowed() {
		return false;
	}

	/**
	 * Acts only while a check is flagged and its task still runs; otherwise verChecking is left as
	 * it is. With notifyListener true the callback is detached first, so the cancelled task
	 * reports nothing back to this view; onBackPressed passes true.
	 */
	protected void cancelDownload(boolean notifyListener) {
		if (!this.verChecking || downloadTask == null || !downloadTask.isRunning()) {
			return;
		}

		if (notifyListener) {
			downloadTask.setCallback(null);
		}
		downloadTask.cancel(true);
		this.verChecking = false;
	}

	/**
	 * True only when all hold: confidence below 1000, a best peak exists, that peak lasts longer
	 * than 30 percent of confidence, and its start time cut to an int lies in 860..895 inclusive.
	 * Example: confidence 500, duration 200 (above 150), start 880.7 gives 880, so true; start
	 * 896.2 gives 896, so false.
	 */
	public boolean containsHighNote(SessionData sessionData) {
		if (sessionData.confidence < 1000.0 && sessionData.bestIndex != -1) {
			PeakInfo peakInfo = sessionData.peaks.get(sessionData.bestIndex);
			if (peakInfo.duration > sessionData.confidence * 0.3) {
				int iStartTime = (int) peakInfo.startTime;
				return 860 <= iStartTime && iStartTime <= 895;
			}
		}
		return false;
	}

	/**
	 * A single tap steps by 1; a long press goes through repeatIncreaseTempo in steps of 2.
	 */
	protected void onIncreaseClick(View view) {
		if (isTempoAllowed()) {
			flashViewPressed(view);
			increaseTempo(1);
		} else {
			showToast(getTempoChangeHint());
		}
	}

	/**
	 * Appends a request to leave and re-enter practice to the given reason. Outside taps do not
	 * close it, so the user has to press the confirm view, which runs ExitPracticeClickListener.
	 */
	protected void showDownloadFailedPopup(String str) {
		final Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		ResourcesDownloadFailedPopup failedPopup = new ResourcesDownloadFailedPopup(activity);
		failedPopup.setPopupGravity(Gravity.CENTER);
		failedPopup.getDialogBackground().setBackgroundResource(failedDialogBackground);
		TextView title = failedPopup.getTitleView();
		TextView okText = failedPopup.getSureView();
		title.setText(str + ",请退出练习后重新进入吧");
		okText.setOnClickListener(new ExitPracticeClickListener(this, activity));
		failedPopup.setOutSideDismiss(false);
		failedPopup.showPopupWindow();
	}

	@Override
	public void confirmMessage(final String message) {
		onPause();

		if (queryDialog != null) {
			dismissQueryDialog();
		}

		postDelayed(new Runnable() {
			@Override
			public void run() {
				showQueryDialog(message, false, "取消", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismissQueryDialog();
					}
				}, "确定", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismissQueryDialog();
						post(new Runnable() {
							@Override
							public void run() {
								if (PracticeView.this.resultDelegate != null) {
									PracticeView.this.resultDelegate.onPracticeAction(4);
								}
							}
						});
					}
				});
			}
		}, 1000);
	}

	/**
	 * Clamps only from above: 119 plus 2 gives 121, stored as 120. tempoValueText must exist, so
	 * this runs only after the tempo text views are built.
	 */
	protected void increaseTempo(int depth) {
		tempoBpm += depth;
		if (tempoBpm > maxTempo) {
			tempoBpm = maxTempo;
		}

		this.tempoValueText.setText(String.valueOf(tempoBpm));
		if (this.syncTempoText) {
			this.tempoText.setText(this.tempoValueText.getText());
		}
	}

	/**
	 * Keeps the toast in a field so cancelToast can close it; with no live activity nothing is
	 * shown.
	 */
	protected void showToast(String hint) {
		this.pendingHint = hint;
		Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		toast = Toast.makeText(activity, hint, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * A lower score gives a higher number: under 46 gives 3, 46 to 57 gives 2, 58 and above gives
	 * 1; for example 50 gives 2.
	 */
	protected int getRatingFromScore(int score) {
		if (score < 46) {
			return 3;
		}
		if (score < 58) {
			return 2;
		}
		return 1;
	}

	protected void onHelpClick(View view) {
	}

	@Override
	public void exitPractice() {
		XSRMService.stopRecognize(false);
		XSRMService.stopSession();
		if (this.finishOnExit) {
			final Activity activity = getParentRef();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	/**
	 * Clamps only from below: 31 minus 2 gives 29, stored as 30.
	 */
	protected void decreaseTempo(int amount) {
		this.tempoBpm -= amount;
		if (this.tempoBpm < this.minTempo) {
			this.tempoBpm = this.minTempo;
		}

		this.tempoValueText.setText(String.valueOf(this.tempoBpm));
		if (this.syncTempoText) {
			this.tempoText.setText(this.tempoValueText.getText());
		}
	}

	protected void onPlaybackStopped() {
	}

	protected int getBackgroundColorResId() {
		return 0;
	}

	protected String getCheckVerionSuffix() {
		return "cfg";
	}

	protected double getDpiScale() {
		return 1.0;
	}

	/**
	 * Joins the user name, the piece id and underscores; pieceId 12 gives "<user>_12_", which
	 * buildLessonFilePath prefixes to a suffix.
	 */
	protected String getFileStemByCurrentUser() {
		String str = XSRMService.getUserName() + '_' + String.valueOf(this.pieceId) + '_';
		return str;
	}

	protected int getLandScapeSideMarginBaseSize() {
		return 72;
	}

	protected int getMtvDownloadingTextColor() {
		return -1;
	}

	/**
	 * Returns null when there is no reference, the activity was collected, or it is finishing;
	 * every UI builder here returns early on null.
	 */
	protected synchronized Activity getParentRef() {
		if (activityRef == null) {
			return null;
		}

		Activity activity = activityRef.get();
		if (activity != null) {
			if (activity.isFinishing()) {
				return null;
			}
		}
		return activity;
	}

	protected XSServiceEnums.PracticeMode getPlayMode() {
		return XSServiceEnums.PracticeMode.UNKNOWN_MODE;
	}

	protected String getPlayModeName() {
		return "Unknown";
	}

	protected double getProgressMarginFactor() {
		return 0.04;
	}

	public XSServiceEnums.PracticeMode getRecogMode() {
		return XSServiceEnums.PracticeMode.UNKNOWN_MODE;
	}

	protected int getScoreBoarderColorResId() {
		return 0;
	}

	protected String getTempoChangeHint() {
		return "停止练习后才能改变速度";
	}

	/**
	 * Example: bookId 7, pieceId 12, no subfolder gives "<dataDir>/7/12.cfg"; checkVersion and
	 * hasVersionLine both read this path.
	 */
	protected String getVerCheckTargetFilePath() {
		return String.format("%s/%d.%s", getLessonFolder(), this.pieceId, getCheckVerionSuffix());
	}

	/**
	 * Reapplies the current recording state and stores what the service returns, so the icon shows
	 * the state the service accepted rather than the one asked for.
	 */
	protected void syncRecording() {
		this.recordingEnabled = XSRMService.startPlayback(this.recordingEnabled);
		updateRecordIcon();
	}

	/**
	 * Asks for the opposite state; if the service refuses, recordingEnabled keeps the returned
	 * value and the icon does not flip.
	 */
	protected void toggleRecording() {
		this.recordingEnabled = XSRMService.startPlayback(!this.recordingEnabled);
		updateRecordIcon();
	}

	/**
	 * Writes the static ChartConfig.enabled, so the change reaches every chart reading it, then
	 * runs onSettingChanged.
	 */
	protected void toggleMetronome() {
		this.metronomeEnabled = !this.metronomeEnabled;
		if (this.metronomeEnabled) {
			setViewOn(this.modeToggleIcon);
		} else {
			setViewOff(this.modeToggleIcon);
		}
		ChartConfig.enabled = this.metronomeEnabled;
		onSettingChanged();
	}

	/**
	 * Hint on removes 31 from ChartConfig.activeIndexes and hint off adds it back, the reverse of
	 * the icon state; onLayoutReady writes the same entry from useSpecialMode.
	 */
	protected void toggleHint() {
		this.hintEnabled = !this.hintEnabled;
		if (this.hintEnabled) {
			setViewOn(this.hintToggleIcon);
		} else {
			setViewOff(this.hintToggleIcon);
		}
		if (this.hintEnabled) {
			ChartConfig.activeIndexes.remove(31);
		} else {
			ChartConfig.activeIndexes.add(31);
		}
		onSettingChanged();
	}

	protected void onPracticeStart() {
	}

	protected void onSettingChanged() {
	}

	/**
	 * Always hides the picker, but writes ChartConfig.mode and refreshes icons only when the mode
	 * actually changes; selectLeftHand and selectRightHand follow the same pattern with 2 and 1.
	 */
	protected void selectBothHands() {
		this.leftPopup.hide();
		if (this.handMode != 3) {
			this.handMode = 3;
			ChartConfig.mode = 3;
			refreshHandMode();
		}
	}

	/**
	 * Switching is refused while the service is listening, and for lessons limited to one hand
	 * (allowedHands 1 or 2); otherwise the picker opens or closes.
	 */
	protected void onHandModeClick() {
		if (XSRMService.isListening()) {
			showToast("结束弹奏后方可切换手模式");
		} else if (this.allowedHands == 1 || this.allowedHands == 2) {
			showToast("当前练习不支持左右手弹奏模式选择");
		} else {
			toggleLeftPopup();
		}
	}

	protected void selectLeftHand() {
		this.leftPopup.hide();
		if (this.handMode != 2) {
			this.handMode = 2;
			ChartConfig.mode = 2;
			refreshHandMode();
		}
	}

	protected void selectRightHand() {
		this.leftPopup.hide();
		if (this.handMode != 1) {
			this.handMode = 1;
			ChartConfig.mode = 1;
			refreshHandMode();
		}
	}

	protected void refreshHandMode() {
		refreshHandModeIcons();
	}

	@Override
	public void onBackPressed() {
		if (isDownloading()) {
			showQueryDialog("停止下载资源？", true, "停止下载", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelDownload(true);
					dismissQueryDialog();
				}
			}, "继续下载", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissQueryDialog();
				}
			});
		} else {
			confirmExit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			this.pauseView();
		}
	}

	public void pauseView() {
		onPause();
	}

	@Override
	public void onDestroy() {
		resultDelegate = null;
		player.release();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return !this.scoreSrollable;
	}

	protected void computeScoreWidth() {
		// Leaves three rows of space, so rowHeight must already be set; computeLayoutMetrics calls
		// this after computing it.
		this.layoutMetrics.tempoPad = this.layoutMetrics.rowHeight * 3;
	}

	protected void confirmExit() {

		// A playing demo is stopped first, through toggleDemoPlayback, so it does not keep
		// sounding behind the dialog.
		if (player.isPlaying()) {
			toggleDemoPlayback();
		}

		showQueryDialog("是否确认退出练习？", true, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissQueryDialog();
			}
		}, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissQueryDialog();
				exitPractice();
			}
		});
	}

	/**
	 * Steps by 2 every 100 ms while longPressing is true; the ACTION_UP or ACTION_CANCEL touch
	 * listener clears it.
	 * Each run applies its step before checking the flag, so a run already posted when the finger
	 * lifts still applies one more step.
	 */
	protected void repeatDecreaseTempo() {
		this.decreaseTempo(2);
		if (this.longPressing) {
			this.subtractButton.postDelayed(new Runnable() {

				@Override
				public void run() {
					repeatDecreaseTempo();
				}

			}, 100L);
		}
	}

	@Override
	public void onDownloadFailed(String failMsg, String msg, String url) {
		showDownloadFailedPopup("下载过程中出现问题啦");
		this.verChecking = false;
	}

	protected void onNetworkReady() {
	}

	@Override
	public void onStatusMessage(String message, String details, String baseUrl) {
	}

	/**
	 * Three cases: no local cfg file starts a download check; with a cfg file and a connection a
	 * silent version task runs; offline with a cfg file goes straight to onNetworkReady using the
	 * files already on disk. The early return keeps a second task from starting.
	 */
	protected void checkVersion() {
		if (this.verChecking) {
			return;
		}
		String verCheckTargetFilePath = getVerCheckTargetFilePath();
		if (!new File(verCheckTargetFilePath).exists()) {
			startDownloadCheck();
		} else if (NetworkUtils.isConnected(getParentRef())) {
			startVersionCheck();
		} else {
			onNetworkReady();
		}
	}

	protected void startVersionCheck() {
		// Set before execute so isDownloading reports true from the start; the task fetches the
		// "ver" file for this book, piece and subfolder and reports back through this view's
		// callbacks.
		this.verChecking = true;
		this.downloadTask = new DownloadTask();
		this.downloadTask.resourceId = this.bookId;
		this.downloadTask.fileId = this.pieceId;
		this.downloadTask.fileType = "ver";
		this.downloadTask.silent = true;
		this.downloadTask.sequential = true;
		this.downloadTask.subFolder = this.lessonSubfolder;
		this.downloadTask.setCallback(this);
		this.downloadTask.execute();
	}

	/**
	 * Same loop as repeatDecreaseTempo in steps of 2 every 100 ms; from 56, holding about one
	 * second gives 11 steps, so 78. The next step is posted on subtractButton's queue for both
	 * directions.
	 */
	protected void repeatIncreaseTempo() {
		this.increaseTempo(2);
		if (this.longPressing) {
			this.subtractButton.postDelayed(new Runnable() {

				@Override
				public void run() {
					repeatIncreaseTempo();
				}

			}, 100L);
		}
	}

	/**
	 * Uses the intersection of handMode and allowedHands, falling back to allowedHands when it is
	 * empty. Example: handMode 2 with allowedHands 1 gives 0, then 1, so the right-hand icon and
	 * button show. Any result other than 1 or 2, such as 3, shows the both-hands look.
	 * handModeText is optional and is skipped when null.
	 */
	protected void refreshHandModeIcons() {
		int hands = this.handMode;
		hands = hands & this.allowedHands;
		if (hands == 0) {
			hands = this.allowedHands;
		}
		if (hands == 1) {
			this.modeIcon.setImageResource(R.mipmap.lianxi_btn_right_sel);
			if (this.handModeText != null) {
				this.handModeText.setText("右手");
			}
			this.setViewOff(leftButton);
			this.setViewOff(bothButton);
			this.setViewOn(rightButton);
		} else if (hands == 2) {
			this.modeIcon.setImageResource(R.mipmap.lianxi_btn_left_sel);
			if (this.handModeText != null) {
				this.handModeText.setText("左手");
			}
			this.setViewOn(leftButton);
			this.setViewOff(bothButton);
			this.setViewOff(rightButton);
		} else {
			this.modeIcon.setImageResource(R.mipmap.lianxi_btn_both_sel);
			if (this.handModeText != null) {
				this.handModeText.setText("合手");
			}
			this.setViewOff(leftButton);
			this.setViewOn(bothButton);
			this.setViewOff(rightButton);
		}
	}

	protected void updateRecordIcon() {
		if (this.recordingEnabled) {
			this.setViewOn(this.recordIcon);
		} else {
			this.setViewOff(this.recordIcon);
		}
	}

	/**
	 * Example with pieceId 12 and bookId 7: ("a", "b") gives "<dataDir>/7/<user>_12_a.b"; the
	 * first argument goes before the dot and the second after it.
	 */
	protected String buildLessonFilePath(String extension, String name) {
		return this.getLessonFolder() + "/" + this.getFileStemByCurrentUser() + extension + '.' + name;
	}

	/**
	 * Deletes files whose text after the last dot is in the set and whose name starts with
	 * "pieceId." or "pieceId-". A null or empty set deletes nothing.
	 */
	public void deleteLessonFiles(Set<String> exclusions) {
		if (exclusions == null || exclusions.size() == 0) {
			return;
		}

		// The trailing '.' or '-' keeps other pieces safe: with pieceId 12, "12.mp3" and
		// "12-1.mp3" match, but "120.mp3" and "112.mp3" do not.
		String prefix = String.valueOf(this.pieceId) + '.';
		String prefixAlt = String.valueOf(this.pieceId) + '-';
		String folder = this.getLessonFolder();
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isFile()) {
					String fileName = f.getName();
					String ext = fileName;
					// A name with no dot, or ending in a dot, keeps the whole name as its suffix
					// and matches only if the set holds that full name.
					if (fileName != null && fileName.length() > 0) {
						int idx = fileName.lastIndexOf('.');
						if (idx > -1 && idx < fileName.length() - 1) {
							ext = fileName.substring(idx + 1);
						}
					}
					if (exclusions.contains(ext)
							&& (fileName.startsWith(prefix) || fileName.startsWith(prefixAlt))) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Durations are in ms. One second or more is floored to whole seconds, and 1 to 999 ms counts as
	 * 1. Unless strategyFlags is -1 the seconds are added to the running total, after ×1.2 when
	 * mainFlag is set (50 s becomes 60).
	 */
	protected String formatPracticeTime(int strategyFlags, boolean mainFlag) {
		long durTime = 0;
		if (currentResult != null) {
			// Stays 0 when there is no current result; an unset end_time of 0 makes this negative,
			// which counts as 0 seconds below.
			durTime = currentResult.end_time - currentResult.start_time;
			Log.e("XSRMService", "etime->:" + currentResult.end_time + "   stime->:" + currentResult.start_time);
			Log.e("XSRMService", "durTime-->" + durTime);
		}

		int iSeconds = 0;
		if (durTime >= 1000) {
			iSeconds = (int) (durTime / 1000);
		} else if (durTime < 1000 && durTime > 0) {
			iSeconds = 1;
		}

		if (strategyFlags != -1) {
			if (mainFlag) {
				iSeconds = (int) (iSeconds * 1.2);
			}

			totalPracticeSeconds += iSeconds;
			Log.e("XSRMService", "totalPricticeTime-->" + totalPracticeSeconds);
		}

		StringBuilder builder;
		// Flags 1 and -1 show the running total; any other value shows this session alone. Minutes
		// are split only above 60 seconds: 60 shows as 0 min 60 s, and 125 shows as 2 min 5 s.
		if (strategyFlags != 1 && strategyFlags != -1) {
			if (iSeconds > 60) {
				int minute = iSeconds / 60;
				int second = iSeconds % 60;
				builder = new StringBuilder().append("本次练习时长:").append(minute).append("分").append(second);
			} else {
				builder = new StringBuilder().append("本次练习时长:0分").append(iSeconds);
			}
		} else {
			if (totalPracticeSeconds > 60) {
				int minute = totalPracticeSeconds / 60;
				int second = totalPracticeSeconds % 60;
				builder = new StringBuilder().append("本次练习时长:").append(minute).append("分").append(second);
			} else {
				builder = new StringBuilder().append("本次练习时长:0分").append(totalPracticeSeconds);
			}
		}
		return builder.append("秒").toString();
	}

	/**
	 * With no connection this goes straight to the failure popup. Otherwise it warns when the
	 * active network is not Wi-Fi, which also covers a missing activity, and continues to
	 * onNetworkReady.
	 */
	public void startDownloadCheck() {
		Context context = this.getParentRef();
		if (!NetworkUtils.isConnected(context)) {
			this.onDownloadFailed("似乎已断开与互联网的连接", "", "");
			return;
		}

		boolean isWifi = false;
		if (context != null) {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}

		if (!isWifi) {
			showToast("正在使用非wifi下载...");
		}
		onNetworkReady();
	}

	protected void setViewState(View view, ViewMargins config) {
		// A disabled id of -1 or below is stored as 0, meaning the view has no disabled drawable.
		if (config.disabledRes <= -1) {
			this.registerViewStates(view, config.normalRes, config.selectedRes, 0);
		} else {
			this.registerViewStates(view, config.normalRes, config.selectedRes, config.disabledRes);
		}
	}

	/**
	 * Lays out a panel 4.667 units wide and 2.015 high, centred on anchorX with its top at
	 * anchorY, holding three unit-sized squares at left 0.4, 1.833 and 3.267 units and top 0.583.
	 * Example, unit 60: panel 280 by 120, squares at 24, 110 and 196, top 35. container must be
	 * set first.
	 */
	protected void createTempoPopup(Activity activity, double anchorX, double anchorY, final double unit,
			boolean visible) {
		this.tempoPopup = new PanelTransition(visible);
		double popupWidth = 4.666666666666667 * unit;
		double popupHeight = 2.0146666666666664 * unit;
		this.tempoPopup.panel = new RelativeLayout(activity);
		if (this.skin != null) {
			this.tempoPopup.panel.setBackgroundResource(this.skin.imageRes);
		} else {
			this.tempoPopup.panel.setBackgroundResource(R.mipmap.popup_img_bg);
		}
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) popupWidth,
				(int) popupHeight);
		containerParams.leftMargin = (int) (anchorX - popupWidth / 2d);
		containerParams.topMargin = (int) anchorY;
		this.container.addView(this.tempoPopup.panel, containerParams);
		// Starts fully transparent; toggleTempoPopup shows the panel by starting its
		// showAnimation.
		this.tempoPopup.panel.setAlpha(0);
		double margin = 0.5833333333333334 * unit;
		this.subtractButton = new ImageView(activity);
		if (this.skin != null && this.skin.buttonStyle != null) {
			this.setViewState(this.subtractButton, this.skin.buttonStyle);
		} else {
			this.registerViewStates(this.subtractButton, R.mipmap.moshi_btn_subtract_nor,
					R.mipmap.moshi_btn_subtract_sel, 0);
		}
		this.subtractButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDecreaseClick(view);
			}
		});
		this.subtractButton.setLongClickable(true);
		this.subtractButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isTempoAllowed()) {
					return false;
				}
				// Repeated long-click callbacks while the loop already runs do not start a second
				// loop.
				if (!longPressing) {
					longPressing = true;
					setViewOn(v);
					repeatDecreaseTempo();
				}
				return true;
			}
		});

		this.subtractButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isTempoAllowed()) {
					return false;
				}
				// Lifting or cancelling ends the repeat loop; returning false lets the button
				// still get its click and long-click events.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressing = false;
					setViewOff(v);
				}
				return false;
			}
		});
		int buttonSize = (int) unit;
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		buttonParams.leftMargin = (int) (0.4 * unit);
		buttonParams.topMargin = (int) margin;
		this.tempoPopup.panel.addView(this.subtractButton, buttonParams);
		this.tempoText = new TextView(activity);
		// Matches the default tempoBpm; later values reach this view only when syncTempoText is
		// set.
		this.tempoText.setText("56");
		double tempoTextSize = 0.4666666666666667 * unit;
		this.tempoText.setTextSize(0, (int) tempoTextSize);
		if (this.skin != null) {
			this.tempoText.setTextColor(this.skin.tempoColor);
		} else {
			this.tempoText.setTextColor(Color.rgb(146, 154, 247));
		}
		this.tempoText.setGravity(Gravity.CENTER);
		if (this.skin != null) {
			this.tempoText.setBackground(ContextCompat.getDrawable(activity, this.skin.tempoBackgroundRes));
		} else {
			this.tempoText.setBackground(ContextCompat.getDrawable(activity, R.drawable.xs_tempo_newbg));
		}
		RelativeLayout.LayoutParams tempoParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		tempoParams.leftMargin = (int) (1.8333333333333333 * unit);
		tempoParams.topMargin = (int) margin;
		this.tempoPopup.panel.addView(this.tempoText, tempoParams);
		this.plusButton = new ImageView(activity);
		if (this.skin != null && this.skin.buttonStyle != null) {
			// The plus button takes plusButtonStyle, though the check above is on buttonStyle.
			this.setViewState(this.plusButton, this.skin.plusButtonStyle);
		} else {
			this.registerViewStates(this.plusButton, R.mipmap.moshi_btn_plus_nor, R.mipmap.moshi_btn_plus_sel, 0);
		}
		this.plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onIncreaseClick(view);
			}
		});
		this.plusButton.setLongClickable(true);
		this.plusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isTempoAllowed()) {
					return false;
				}
				if (!longPressing) {
					longPressing = true;
					setViewOn(v);
					repeatIncreaseTempo();
				}
				return true;
			}
		});
		this.plusButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isTempoAllowed()) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressing = false;
					setViewOff(v);
				}
				return false;
			}
		});
		RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		plusParams.leftMargin = (int) (3.2666666666666666 * unit);
		plusParams.topMargin = (int) margin;
		this.tempoPopup.panel.addView(this.plusButton, plusParams);
		// Built hidden; the first toggleTempoPopup shows it.
		this.tempoPopup.hide();
	}

	/**
	 * Repeats the geometry of createTempoPopup on the existing views, such as after a size change,
	 * so createTempoPopup must have run first; click and long-press listeners and button drawables
	 * stay as they were.
	 */
	protected void updateTempoPopupLayout(double anchorX, double anchorY, double unit, boolean visible) {
		this.tempoPopup.setVisible(visible);
		this.tempoPopup.reset();
		double popupWidth = 4.666666666666667 * unit;
		double popupHeight = 2.0146666666666664 * unit;
		if (this.skin != null) {
			this.tempoPopup.panel.setBackgroundResource(this.skin.imageRes);
		} else {
			this.tempoPopup.panel.setBackgroundResource(R.mipmap.popup_img_bg);
		}
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) popupWidth,
				(int) popupHeight);
		containerParams.leftMargin = (int) (anchorX - popupWidth / 2d);
		containerParams.topMargin = (int) anchorY;
		this.tempoPopup.panel.setLayoutParams(containerParams);
		this.tempoPopup.panel.setAlpha(0);
		int buttonSize = (int) unit;
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		buttonParams.leftMargin = (int) (0.4 * unit);
		int topMargin = (int) (0.5833333333333334 * unit);
		buttonParams.topMargin = topMargin;
		this.subtractButton.setLayoutParams(buttonParams);
		this.tempoText.setTextSize(0, (int) (0.4666666666666667 * unit));
		RelativeLayout.LayoutParams tempoParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		tempoParams.leftMargin = (int) (1.8333333333333333 * unit);
		tempoParams.topMargin = topMargin;
		this.tempoText.setLayoutParams(tempoParams);
		RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		plusParams.leftMargin = (int) (3.2666666666666666 * unit);
		plusParams.topMargin = topMargin;
		this.plusButton.setLayoutParams(plusParams);
		this.tempoPopup.hide();
	}

	public void onLayoutReady(RelativeLayout layout) {
		if (ChartConfig.flags == null) {
			// marks the five black keys of every octave
			ChartConfig.flags = new boolean[119];
			for (int i = 1; i < 119; i += 12) {
				ChartConfig.flags[i] = true;
				ChartConfig.flags[i + 2] = true;
				ChartConfig.flags[i + 5] = true;
				ChartConfig.flags[i + 7] = true;
				ChartConfig.flags[i + 9] = true;
			}
		}
		// Built only once for the process, since ChartConfig.flags is static; the remaining lines
		// rewrite the shared chart settings on every attach.
		ChartConfig.enabled = this.useMetronome ? this.metronomeEnabled : false;
		if (this.useSpecialMode) {
			ChartConfig.activeIndexes.add(31);
		} else {
			ChartConfig.activeIndexes.remove(31);
		}
		ChartConfig.mode = ((this.leftLocked || this.rightLocked) ? this.handMode : 3);
		layout.getId();
		// Reads the measured size, so the layout must already be laid out; before that both values
		// are 0 and every derived size would be 0 too.
		int containerWidth = layout.getWidth();
		int containerHeight = layout.getHeight();
		this.layoutMetrics.screenWidth = containerWidth;
		this.layoutMetrics.screenHeight = containerHeight;
		this.layoutMetrics.width = containerWidth;
		this.layoutMetrics.height = containerHeight;
		computeLayoutMetrics();
	}

	/**
	 * Example: bookId 7 with subfolder "a" gives "<dataDir>/7/a"; an empty subfolder counts as
	 * none.
	 */
	protected String getLessonFolder() {
		String folder = XSRMService.getDataDir() + "/" + String.format("%d", this.bookId);
		if (this.lessonSubfolder == null || this.lessonSubfolder.isEmpty()) {
			return folder;
		}
		return folder + "/" + this.lessonSubfolder;
	}

	/**
	 * Recorded events a key needs before it counts as played; one detection is enough.
	 */
	protected int requiredCount(int key) {
		return 1;
	}

	/**
	 * The factories' first step: the lesson is given by its book and piece ids.
	 */
	public void configure(int bookId, int pieceId) {
		setLessonIds(bookId, pieceId);
	}

	public void setLessonIds(int bookId, int pieceId) {
		this.bookId = bookId;
		this.pieceId = pieceId;
	}

	/**
	 * The phrase factories' first step; phraseCount -1 takes the count from the lesson data.
	 */
	public void configurePhrase(int bookId, int pieceId, int phraseCount) {
		setLessonInfo(bookId, pieceId, phraseCount);
	}

	public void setLessonInfo(int bookId, int pieceId, int phraseCount) {
		setLessonIds(bookId, pieceId);
		this.phraseCount = phraseCount;
	}

	public void setTasks(List<XSPracticeTask> tasks) {
		this.tasks = tasks;
	}

	/**
	 * The factories' second step, once the parent layout has its size: builds the screen in it.
	 */
	public void attachTo(RelativeLayout layout) {
		onLayoutReady(layout);
	}

	public void setStartIndex(int index) {
		// An index outside 0..phraseCount-1 falls back to 0; with 4 phrases, index 4 becomes 0. A
		// count of -1 accepts any index.
		if (this.phraseCount != -1 && (index < 0 || index >= this.phraseCount)) {
			index = 0;
		}
		this.startIndex = index;
	}

	protected void startNewResult() {
		// Stamps the start time and lesson ids; end_time keeps the default of a new result until
		// something sets it.
		currentResult = new XSRMPracticeResult();
		currentResult.start_time = System.currentTimeMillis();
		currentResult.book_id = bookId;
		currentResult.piece_id = pieceId;
		currentResult.phrase_index = this.startIndex;
		currentResult.all_finished = false;
	}

	protected void deliverResult() {
		if (this.resultDelegate != null) {
			try {
				// The delegate gets a clone, so changes made here to currentResult afterwards do
				// not reach it; the call is posted to the UI thread, and a failed clone is printed
				// and nothing is sent.
				final XSRMPracticeResult resultCopy = (XSRMPracticeResult) this.currentResult.clone();
				post(new Runnable() {
					@Override
					public void run() {
						PracticeView.this.resultDelegate.onPracticeResult(resultCopy);
						if (resultCopy.end_time == 0L) {
							resultCopy.end_time = System.currentTimeMillis();
						}
						Log.e("XSRMService",
								"result--> startTime->" + resultCopy.start_time + "   endTime->" + resultCopy.end_time);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Later tiers override earlier ones, so the strictest matching tier wins, and every pair
	 * matches at least one. Example: replay 50 with effective 16 first sets 0.3 and 0.2, then the
	 * 15 to 18 tier sets 0.1 and 0; replay 58 with effective 25 ends at 0.2 and 0.1.
	 */
	protected void setScoreThresholds(int replayScore, int effectiveScore) {
		if (replayScore <= 56 && effectiveScore >= 22) {
			RenderConfig.edgeRatio = 0.3;
			RenderConfig.pivotRatio = 0.2;
		}
		if ((replayScore > 56 && replayScore <= 60) || (effectiveScore < 22 && effectiveScore >= 19)) {
			RenderConfig.edgeRatio = 0.2;
			RenderConfig.pivotRatio = 0.1;
		}
		if ((replayScore > 60 && replayScore <= 63) || (effectiveScore < 19 && effectiveScore >= 15)) {
			RenderConfig.edgeRatio = 0.1;
			RenderConfig.pivotRatio = 0;
		}
		if (replayScore > 63 || effectiveScore < 15) {
			RenderConfig.edgeRatio = 0;
			RenderConfig.pivotRatio = 0;
		}
	}

	protected void onBackButton(View view) {
		// Popups close before the press flash, then the back flow decides between a download
		// prompt and the exit prompt.
		this.dismissPopups();
		this.flashViewPressed(view);
		this.onBackPressed();
	}

	protected void onPopupDismiss(View view) {
		this.dismissPopups();
	}

	protected void onDecreaseClick(View view) {
		if (isTempoAllowed()) {
			flashViewPressed(view);
			decreaseTempo(1);
		} else {
			showToast(getTempoChangeHint());
		}
	}

	/**
	 * Storing the triple and then calling setViewOff shows the normal drawable and enables the
	 * view; registering the same view again replaces its triple.
	 */
	protected void registerViewStates(View view, int iNorRes, int uiActiveRes, int uiDisabledRes) {
		int[] arr = { iNorRes, uiActiveRes, uiDisabledRes };
		this.viewStateMap.put(view, arr);
		this.setViewOff(view);
	}

	@Override
	public void onScrollChanged(View v, int scrollX, int scrollY, int oldX, int oldY) {
	}

	protected void scaleDialogButtons(Window window, final Button[] buttons) {
		window.getAttributes();
		// Measures the dialog layout without limits to get its natural size, then sizes content so
		// the dialog fills about two thirds of the screen in its tighter dimension.
		ViewGroup layout = (ViewGroup) window.findViewById(R.id.layoutTop);
		layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int dialogWidth = layout.getMeasuredWidth();
		int dialogHeight = layout.getMeasuredHeight();

		double widthScale = this.layoutMetrics.screenWidth / dialogWidth / 1.5;
		double heightScale = this.layoutMetrics.screenHeight / dialogHeight / 1.5;
		double fScale = ((heightScale < widthScale) ? heightScale : widthScale);
		final ImageView imageView = (ImageView) window.findViewById(R.id.xs_ivNote);
		// The image and message never grow, since their scale is capped at 1, but buttons use 1.5
		// times that cap. Example: width ratio 3 and height ratio 6 give 2 and 4, so fScale 2,
		// image scale 1 and button scale 1.5.
		double imageScale = (fScale > 1) ? 1 : fScale;
		final TextView messageView = (TextView) window.findViewById(R.id.xs_tvMessage);
		final double fImageScale = imageScale;
		// Posted so the views have laid out before their current heights and sizes are read and
		// scaled.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				layoutParams.height = (int) (layoutParams.height * fImageScale);
				imageView.setLayoutParams(layoutParams);
				if (messageView != null) {
					float textSize = messageView.getTextSize();
					messageView.setTextSize(0, (float) (textSize * fImageScale));
					int paddingTop = messageView.getPaddingTop();
					messageView.setPadding(0, (int) (paddingTop * fImageScale), 0, 0);
				}
				double fContentScale = fImageScale * 1.5;
				for (int i = 0; i < buttons.length; i++) {
					Button btn = buttons[i];
					double textSize = btn.getTextSize();
					btn.setTextSize(0, (float) (textSize * fContentScale));
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
					params.height = (int) (btn.getHeight() * fContentScale);
					// In portrait the side margins grow half as much as in landscape.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						params.leftMargin = (int) (params.leftMargin * fContentScale / 2d);
						params.rightMargin = (int) (params.rightMargin * fContentScale / 2d);
					} else {
						params.leftMargin = (int) (params.leftMargin * fContentScale);
						params.rightMargin = (int) (params.rightMargin * fContentScale);
					}
					btn.setLayoutParams(params);
					btn.setPadding((int) (btn.getPaddingLeft() * fContentScale), 0,
							(int) (btn.getPaddingRight() * fContentScale), 0);
				}
			}
		});

	}

	protected void showMessageDialog(String title, String message, String leftText,
			View.OnClickListener leftListener, String rightText,
			View.OnClickListener rightListener) {
		Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		// Replaces any earlier dialog in this field without dismissing it. The custom layout is
		// installed after show(), so it replaces the window content the dialog builds when shown;
		// outside taps cancel.
		messageDialog = new AlertDialog.Builder(activity).create();
		messageDialog.setCanceledOnTouchOutside(true);
		messageDialog.show();
		Window window = messageDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(R.layout.xs_dialog_message);
		TextView titleView = (TextView) window.findViewById(R.id.xs_tvTitle);
		TextView contentView = (TextView) window.findViewById(R.id.xs_tvMessage);
		titleView.setText(title);
		contentView.setText(message);
		Button leftButton = (Button) window.findViewById(R.id.xs_btnLeft);
		leftButton.setText(leftText);
		leftButton.setOnClickListener(leftListener);
		Button rightButton = (Button) window.findViewById(R.id.xs_btnRight);
		rightButton.setText(rightText);
		rightButton.setOnClickListener(rightListener);
	}

	/**
	 * The first text and listener go to the left button and the second to the right; callers pass
	 * cancel or stop on the left and confirm or continue on the right.
	 */
	protected void showQueryDialog(String message, boolean cancelOnTouchOutside, String positiveText,
			View.OnClickListener positiveListener, String negativeText,
			View.OnClickListener negativeListener) {
		final Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		queryDialog = new AlertDialog.Builder(activity).create();
		queryDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		queryDialog.show();
		Window window = queryDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(R.layout.xs_dialog_query);
		TextView messageView = (TextView) window.findViewById(R.id.xs_tvMessage);
		messageView.setText(message);
		Button cancelBtn = (Button) window.findViewById(R.id.xs_btnLeft);
		cancelBtn.setText(positiveText);
		cancelBtn.setOnClickListener(positiveListener);
		Button okBtn = (Button) window.findViewById(R.id.xs_btnRight);
		okBtn.setText(negativeText);
		okBtn.setOnClickListener(negativeListener);
	}

	public boolean hasVersionLine(String targetContent, int depth) {
		String fileName = this.getVerCheckTargetFilePath();
		if (!new File(fileName).exists()) {
			return false;
		}

		boolean bHasVer = false;
		try {
			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			int line = 0;

			String lineStr = null;
			while ((lineStr = br.readLine()) != null) {
				if (lineStr.contains(targetContent)) {
					bHasVer = true;
					break;
				}

				if (++line == depth) {
					break;
				}
			}

			fis.close();

			return bHasVer;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bHasVer;
	}

	/**
	 * The visible argument picks between two layouts: true puts the panel top at anchorY with
	 * buttons 0.467 units down, false ends the panel at anchorY with buttons 0.25 down and a
	 * different background. Each label sits one unit plus half the medium text spacing below its
	 * button.
	 */
	protected void updateHandPopupLayout(double anchorX, double anchorY, double unit, boolean visible) {
		this.leftPopup.setVisible(visible);
		double scale = this.layoutMetrics.compressRatio;
		double labelHeight = this.layoutMetrics.textSizeLarge * scale;
		double labelTextSize = this.layoutMetrics.textSizeSmall * scale;
		double width = 4.666666666666667 * unit;
		double labelSpacing = this.layoutMetrics.textSizeMedium * scale;
		double height = 2.1823333333333332 * unit;
		this.leftPopup.reset();
		double halfSpacing;
		RelativeLayout.LayoutParams rightParams;
		RelativeLayout.LayoutParams rightLabelParams;
		if (visible) {
			this.leftPopup.panel.setBackgroundResource(R.mipmap.popup_img_bg);
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) width, (int) height);
			containerParams.leftMargin = (int) (anchorX - width / 2d);
			containerParams.topMargin = (int) anchorY;
			this.leftPopup.panel.setLayoutParams(containerParams);
			this.leftPopup.panel.setAlpha(0);
			double buttonGap = unit * 1.4333333333333333;
			Color.rgb(146, 154, 247);
			// Subtracting and adding the same gap leaves 0.4 units; the next buttons are one gap
			// of 1.433 units further each.
			double leftButtonMargin = unit * 0.4 - buttonGap + buttonGap;
			int buttonSize = (int) unit;
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			leftParams.leftMargin = (int) leftButtonMargin;
			int topMargin = (int) (0.4666666666666667 * unit);
			leftParams.topMargin = topMargin;
			this.leftButton.setLayoutParams(leftParams);
			float textSize = (int) labelTextSize;
			this.leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			int labelSize = (int) labelHeight;
			RelativeLayout.LayoutParams leftLabelParams = new RelativeLayout.LayoutParams(buttonSize, labelSize);
			leftLabelParams.leftMargin = leftParams.leftMargin;
			halfSpacing = labelSpacing / 2.0;
			leftLabelParams.topMargin = (int) (leftParams.topMargin + unit + halfSpacing);
			this.leftLabel.setLayoutParams(leftLabelParams);
			double bothButtonMargin = leftButtonMargin + buttonGap;
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			bothParams.leftMargin = (int) bothButtonMargin;
			bothParams.topMargin = topMargin;
			this.bothButton.setLayoutParams(bothParams);
			this.bothLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			RelativeLayout.LayoutParams bothLabelParams = new RelativeLayout.LayoutParams(buttonSize, labelSize);
			bothLabelParams.leftMargin = bothParams.leftMargin;
			bothLabelParams.topMargin = (int) (bothParams.topMargin + unit + halfSpacing);
			this.bothLabel.setLayoutParams(bothLabelParams);
			rightParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rightParams.leftMargin = (int) (bothButtonMargin + buttonGap);
			rightParams.topMargin = topMargin;
			this.rightButton.setLayoutParams(rightParams);
			this.rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			rightLabelParams = new RelativeLayout.LayoutParams(buttonSize, labelSize);
		} else {
			this.leftPopup.panel.setBackgroundResource(R.mipmap.popup_img_down_bg);
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) width, (int) height);
			containerParams.leftMargin = (int) (anchorX - width / 2d);
			containerParams.topMargin = (int) (anchorY - height);
			this.leftPopup.panel.setLayoutParams(containerParams);
			this.leftPopup.panel.setAlpha(0);
			double buttonGap = unit * 1.4333333333333333;
			Color.rgb(146, 154, 247);
			double leftButtonMargin = unit * 0.4 - buttonGap + buttonGap;
			int buttonSize = (int) unit;
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			leftParams.leftMargin = (int) leftButtonMargin;
			int topMargin = (int) (0.25 * unit);
			leftParams.topMargin = topMargin;
			this.leftButton.setLayoutParams(leftParams);
			float textSize = (int) labelTextSize;
			this.leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			int labelSize = (int) labelHeight;
			RelativeLayout.LayoutParams leftLabelParams = new RelativeLayout.LayoutParams(buttonSize, labelSize);
			leftLabelParams.leftMargin = leftParams.leftMargin;
			halfSpacing = labelSpacing / 2.0;
			leftLabelParams.topMargin = (int) (leftParams.topMargin + unit + halfSpacing);
			this.leftLabel.setLayoutParams(leftLabelParams);
			double bothButtonMargin = leftButtonMargin + buttonGap;
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			bothParams.leftMargin = (int) bothButtonMargin;
			bothParams.topMargin = topMargin;
			this.bothButton.setLayoutParams(bothParams);
			this.bothLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			RelativeLayout.LayoutParams bothLabelParams = new RelativeLayout.LayoutParams(buttonSize, labelSize);
			bothLabelParams.leftMargin = bothParams.leftMargin;
			bothLabelParams.topMargin = (int) (bothParams.topMargin + unit + halfSpacing);
			this.bothLabel.setLayoutParams(bothLabelParams);
			rightParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rightParams.leftMargin = (int) (bothButtonMargin + buttonGap);
			rightParams.topMargin = topMargin;
			this.rightButton.setLayoutParams(rightParams);
			this.rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			rightLabelParams = new RelativeLayout.LayoutParams(buttonSize, labelSize);
		}
		rightLabelParams.leftMargin = rightParams.leftMargin;
		rightLabelParams.topMargin = (int) (rightParams.topMargin + unit + halfSpacing);
		this.rightLabel.setLayoutParams(rightLabelParams);
		this.leftPopup.hide();
	}

	/**
	 * Scales against a 750 by 1334 design in portrait and 1334 by 750 in landscape, taking the
	 * smaller axis as baseUnit so content fits both ways. Example: landscape 2001 by 1500 with dpi
	 * scale 1 gives widthScale 1.5, heightScale 2 and baseUnit 1.5.
	 */
	protected void computeScreenMetrics() {
		double dpiScale = this.getDpiScale();
		if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.layoutMetrics.widthUnit = this.layoutMetrics.screenWidth / 1200.0;
			this.layoutMetrics.widthScale = this.layoutMetrics.screenWidth / 750.0 * dpiScale;
			this.layoutMetrics.heightScale = this.layoutMetrics.screenHeight / 1334.0 * dpiScale;
		} else {
			this.layoutMetrics.widthUnit = this.layoutMetrics.screenWidth / 1920.0;
			this.layoutMetrics.widthScale = this.layoutMetrics.screenWidth / 1334.0 * dpiScale;
			this.layoutMetrics.heightScale = this.layoutMetrics.screenHeight / 750.0 * dpiScale;
		}
		LayoutInfo layout = this.layoutMetrics;
		layout.baseUnit = (this.layoutMetrics.widthScale < this.layoutMetrics.heightScale
				? this.layoutMetrics.widthScale
				: this.layoutMetrics.heightScale);
	}

	@Override
	public void setDescription(String str) {
		downloadLayout.setVisibility(View.VISIBLE);
		if (this.anchorView != null) {
			this.anchorView.setVisibility(View.INVISIBLE);
		}

		if (this.scoreScroll != null) {
			this.scoreScroll.setVisibility(View.INVISIBLE);
		}

		this.downloadText.setText(str);
	}

	@Override
	public void setNextAction(String url) {
		this.nextAction = url;
	}

	@Override
	public void setProgress(int progress) {
		// The bar's maximum is 100, so the value is a percentage.
		this.downloadProgress.setProgress(progress);
	}

	@Override
	public void setResultDelegate(XSRMPracticeResultDelegate resultDelegate) {
		this.resultDelegate = resultDelegate;
		this.delegate = resultDelegate;
	}

	protected void setScoreSrollable(boolean canScroll) {
		this.scoreSrollable = canScroll;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Only views registered with a non-zero disabled drawable are changed; setViewOff enables them
	 * again, while setViewOn leaves the enabled state alone.
	 */
	protected void setViewDisabled(View view) {
		if (!this.viewStateMap.containsKey(view)) {
			return;
		}

		if (view instanceof ImageView) {
			int uiStateRes = this.viewStateMap.get(view)[2];
			if (uiStateRes != 0) {
				ImageView images = (ImageView) view;
				images.setEnabled(false);
				images.setImageResource(uiStateRes);
			}
		} else if (view instanceof Button) {
			int uiStateRes = this.viewStateMap.get(view)[2];
			if (uiStateRes != 0) {
				Button images = (Button) view;
				images.setEnabled(false);
				images.setBackgroundResource(uiStateRes);
			}
		}
	}

	/**
	 * ImageViews change their image, Buttons and other TextViews their background; each is also
	 * enabled again.
	 */
	protected void setViewOff(View view) {
		if (!this.viewStateMap.containsKey(view)) {
			return;
		}

		if (view instanceof ImageView) {
			int[] arr = this.viewStateMap.get(view);
			ImageView images = (ImageView) view;
			images.setImageResource(arr[0]);
			images.setEnabled(true);
		} else if (view instanceof Button) {
			int[] arr = this.viewStateMap.get(view);
			Button images = (Button) view;
			images.setBackgroundResource(arr[0]);
			images.setEnabled(true);
		} else if (view instanceof TextView) {
			int[] arr = this.viewStateMap.get(view);
			TextView images = (TextView) view;
			images.setBackgroundResource(arr[0]);
			images.setEnabled(true);
		}
	}

	protected void setViewOn(View view) {
		if (!this.viewStateMap.containsKey(view)) {
			return;
		}

		if (view instanceof ImageView) {
			int[] arr = this.viewStateMap.get(view);
			ImageView images = (ImageView) view;
			images.setImageResource(arr[1]);
		} else if (view instanceof Button) {
			int[] arr = this.viewStateMap.get(view);
			Button images = (Button) view;
			images.setBackgroundResource(arr[1]);
		} else if (view instanceof TextView) {
			int[] arr = this.viewStateMap.get(view);
			TextView images = (TextView) view;
			images.setBackgroundResource(arr[1]);
		}
	}

	protected void cancelToast() {
		if (this.toast != null) {
			this.toast.cancel();
			this.toast = null;
		}
	}

	protected void onPracticeResumed() {
	}

	protected boolean isDownloading() {
		// True only while this view started a check and its task is still running; onBackPressed
		// uses it to choose the stop-download prompt.
		return this.verChecking && this.downloadTask != null && this.downloadTask.isRunning();
	}

	protected void toggleDemoPlayback() {
		// Stopping releases the player and creates a new one, since a stopped and released player
		// cannot start again.
		if (this.player.isPlaying()) {
			this.player.stop();
			this.onPlaybackStopped();
			this.demoButton.setImageResource(R.drawable.xs_icon_dem);
			this.player.release();
			this.player = new MediaPlayer();
		} else {
			// The demo is "<pieceId>.mp3" in the lesson folder; if it is missing the tap does
			// nothing.
			String lessonSoundFile = this.getLessonFolder() + "/" + String.format("%d.mp3", this.pieceId);
			if (!new File(lessonSoundFile).exists()) {
				return;
			}

			try {
				this.player.setDataSource(lessonSoundFile);
				this.player.prepareAsync();
				this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						// Playback starts only once preparation finishes, and the button switches
						// to the playing icon at that point.
						PracticeView.this.onPlaybackPrepared();
						PracticeView.this.player.start();
						PracticeView.this.demoButton.setImageResource(R.drawable.xs_icon_dem_pre);
					}
				});
				this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						PracticeView.this.onPlaybackStopped();
						PracticeView.this.player.release();
						PracticeView.this.player = new MediaPlayer();
						PracticeView.this.demoButton.setImageResource(R.drawable.xs_icon_dem);
					}
				});
				this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
						PracticeView.this.onPlaybackStopped();
						PracticeView.this.player.release();
						PracticeView.this.player = new MediaPlayer();
						PracticeView.this.demoButton.setImageResource(R.drawable.xs_icon_dem);
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onPlaybackPrepared() {
	}

	/**
	 * Example, landscape with baseUnit 1.5, heightScale 2 and widthScale 1.5: rowHeight 135,
	 * rowOffset 170 minus 67.5 gives 102.5, text sizes 80, 32 and 56, gapWidth 189, and sideMargin
	 * 72 times 1.5, so 108. The total height below sums to 349 after the int cast.
	 */
	protected void computeLayoutMetrics() {
		this.computeScreenMetrics();
		double layoutRef;
		double layoutHeight;
		if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
			LayoutInfo layout = this.layoutMetrics;
			layout.rowHeight = (layout.baseUnit * 79.2);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.rowOffset = (layoutRef * 39.6);
			layoutRef = this.layoutMetrics.widthScale;
			this.layoutMetrics.sideMarginBase = (layoutRef * 31.68);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.textSizeLarge = (layoutRef * 35.2);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.textSizeMedium = (layoutRef * 14.08);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.textSizeSmall = (layoutRef * 24.64);
			layout = this.layoutMetrics;
			layout.sideMargin = layout.sideMarginBase;
			layout = this.layoutMetrics;
			layout.gapWidth = layout.rowHeight * 1.4;
			// The static render limits are set from the screen: width over 1920 for the top and
			// height over 1200 for the bottom.
			RenderConfig.maxScale = ((double) this.layoutMetrics.screenWidth) / 1920;
			layoutRef = (double) this.layoutMetrics.screenHeight;
		} else {
			LayoutInfo layout = this.layoutMetrics;
			layout.rowHeight = (layout.baseUnit * 90);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.rowOffset = (85 * layoutRef - this.layoutMetrics.rowHeight / 2d);
			layoutRef = getLandScapeSideMarginBaseSize();
			layoutHeight = this.layoutMetrics.widthScale;
			this.layoutMetrics.sideMarginBase = (layoutRef * layoutHeight);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.textSizeLarge = (40 * layoutRef);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.textSizeMedium = (16 * layoutRef);
			layoutRef = this.layoutMetrics.heightScale;
			this.layoutMetrics.textSizeSmall = (28 * layoutRef);
			layout = this.layoutMetrics;
			layout.sideMargin = layout.sideMarginBase;
			layout = this.layoutMetrics;
			layout.gapWidth = layout.rowHeight * 1.4;
			RenderConfig.maxScale = ((double) this.layoutMetrics.screenWidth) / 1920;
			layoutRef = (double) this.layoutMetrics.screenHeight;
		}
		RenderConfig.minScale = layoutRef / 1200;
		computeScoreWidth();
		LayoutInfo layout = this.layoutMetrics;
		layoutHeight = layout.rowHeight + this.layoutMetrics.rowOffset + this.layoutMetrics.textSizeLarge
				+ layout.textSizeMedium;
		int containerHeight = (int) layoutHeight;
		int marginValue = (int) (this.layoutMetrics.sideMargin + this.layoutMetrics.rightPad);
		Activity activity = this.getParentRef();
		RelativeLayout layout2 = new RelativeLayout(activity);
		layout2.setBackgroundColor(Color.BLUE);
		RelativeLayout.LayoutParams layout2Params = new RelativeLayout.LayoutParams(-1, containerHeight);
		layout2.setPadding(marginValue, 0, marginValue, 0);
		layout2.setLayoutParams(layout2Params);
		layout2.setId(9);
	}

	/**
	 * Builds the three hand buttons with their labels and click handlers in the layout chosen by
	 * visible, as updateHandPopupLayout explains. Example, unit 60: panel 280 by 130, buttons at
	 * 24, 110 and 196, top 28 when visible is true or 15 when false. container must be set first.
	 */
	protected void createHandPopup(Activity activity, double anchorX, double anchorY, final double unit,
			boolean visible) {
		this.leftPopup = new PanelTransition(visible);
		double scale = layoutMetrics.compressRatio;
		double labelWidth = this.layoutMetrics.textSizeLarge * scale;
		double labelHeight = this.layoutMetrics.textSizeSmall * scale;
		double popupWidth = 4.666666666666667 * unit;
		double popupHeight = 2.1823333333333332 * unit;
		double sideMargin = this.layoutMetrics.textSizeMedium * scale;
		if (visible) {
			double containerTop = 0.4666666666666667 * unit;
			double labelGap = unit * 1.4333333333333333;
			double nextGap = 0.4 * unit;
			this.leftPopup.panel = new RelativeLayout(activity);
			this.leftPopup.panel.setBackgroundResource(R.mipmap.popup_img_bg);
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) popupWidth,
					(int) popupHeight);
			containerParams.leftMargin = (int) (anchorX - popupWidth / 2d);
			containerParams.topMargin = (int) anchorY;
			this.container.addView(this.leftPopup.panel, containerParams);
			this.leftPopup.panel.setAlpha(0);
			int labelColor = Color.rgb(146, 154, 247);

			this.leftButton = new ImageView(activity);
			this.registerViewStates(this.leftButton, R.mipmap.popup_btn_left_nor, R.mipmap.popup_btn_left_sel, 0);
			// 左手
			this.leftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectLeftHand();

				}
			});
			int buttonSize = (int) unit;
			double leftButtonMargin = nextGap - labelGap + labelGap;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			params.leftMargin = (int) leftButtonMargin;
			int topOffset = (int) containerTop;
			params.topMargin = topOffset;
			this.leftPopup.panel.addView(this.leftButton, params);
			this.leftLabel = new TextView(activity);
			this.leftLabel.setText("左手");
			this.leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) labelHeight);
			this.leftLabel.setTextColor(labelColor);
			this.leftLabel.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(buttonSize, (int) labelWidth);
			textParams.leftMargin = params.leftMargin;
			textParams.topMargin = (int) (params.topMargin + unit + sideMargin / 2d);
			this.leftPopup.panel.addView(this.leftLabel, textParams);
			this.bothButton = new ImageView(activity);
			this.registerViewStates(this.bothButton, R.mipmap.popup_btn_both_nor, R.mipmap.popup_btn_both_sel, 0);
			// 合手
			this.bothButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectBothHands();
				}
			});
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			leftParams.leftMargin = (int) (leftButtonMargin + labelGap);
			int i = (int) containerTop;
			leftParams.topMargin = i;
			this.leftPopup.panel.addView(this.bothButton, leftParams);
			this.bothLabel = new TextView(activity);
			this.bothLabel.setText("合手");
			this.bothLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) labelHeight);
			this.bothLabel.setTextColor(labelColor);
			this.bothLabel.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams bothParams = new RelativeLayout.LayoutParams(buttonSize, (int) labelWidth);
			bothParams.leftMargin = leftParams.leftMargin;
			bothParams.topMargin = (int) (leftParams.topMargin + unit + sideMargin / 2d);
			this.leftPopup.panel.addView(this.bothLabel, bothParams);
			this.rightButton = new ImageView(activity);
			this.registerViewStates(this.rightButton, R.mipmap.popup_btn_right_nor, R.mipmap.popup_btn_right_sel, 0);
			// 右手
			this.rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectRightHand();

				}
			});

			RelativeLayout.LayoutParams currentParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			currentParams.leftMargin = (int) (leftButtonMargin + labelGap + labelGap);
			int i2 = (int) containerTop;
			currentParams.topMargin = i2;
			this.leftPopup.panel.addView(this.rightButton, currentParams);
			this.rightLabel = new TextView(activity);
			this.rightLabel.setText("右手");
			this.rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) labelHeight);
			this.rightLabel.setTextColor(labelColor);
			this.rightLabel.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(buttonSize, (int) labelWidth);
			rightParams.leftMargin = currentParams.leftMargin;
			rightParams.topMargin = (int) (currentParams.topMargin + unit + sideMargin / 2d);
			this.leftPopup.panel.addView(this.rightLabel, rightParams);
		} else {
			double containerTop = unit * 0.25;
			double labelGap = unit * 1.4333333333333333;
			double nextGap = unit * 0.4;
			this.leftPopup.panel = new RelativeLayout(activity);
			this.leftPopup.panel.setBackgroundResource(R.mipmap.popup_img_down_bg);
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) popupWidth,
					(int) popupHeight);
			containerParams.leftMargin = (int) (anchorX - popupWidth / 2d);
			containerParams.topMargin = (int) (anchorY - popupHeight);
			this.container.addView(this.leftPopup.panel, containerParams);
			this.leftPopup.panel.setAlpha(0);
			int activeColor = Color.rgb(146, 154, 247);

			// 左手
			this.leftButton = new ImageView(activity);
			this.registerViewStates(this.leftButton, R.mipmap.popup_btn_left_nor, R.mipmap.popup_btn_left_sel, 0);
			this.leftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectLeftHand();

				}
			});
			int buttonSize = (int) unit;
			double leftButtonMargin = nextGap - labelGap + labelGap;
			RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			leftButtonParams.leftMargin = (int) leftButtonMargin;
			int leftTopMargin = (int) containerTop;
			leftButtonParams.topMargin = leftTopMargin;
			this.leftPopup.panel.addView(this.leftButton, leftButtonParams);
			this.leftLabel = new TextView(activity);
			this.leftLabel.setText("左手");
			this.leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) labelHeight);
			this.leftLabel.setTextColor(activeColor);
			this.leftLabel.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams leftLabelParams = new RelativeLayout.LayoutParams(buttonSize, (int) labelWidth);
			leftLabelParams.leftMargin = leftButtonParams.leftMargin;
			leftLabelParams.topMargin = (int) (leftButtonParams.topMargin + unit + sideMargin / 2d);
			this.leftPopup.panel.addView(this.leftLabel, leftLabelParams);
			// 合手
			this.bothButton = new ImageView(activity);
			this.registerViewStates(this.bothButton, R.mipmap.popup_btn_both_nor, R.mipmap.popup_btn_both_sel, 0);
			this.bothButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectBothHands();
				}
			});
			RelativeLayout.LayoutParams bothButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			bothButtonParams.leftMargin = (int) (leftButtonMargin + labelGap);
			int bothTopMargin = (int) containerTop;
			bothButtonParams.topMargin = bothTopMargin;
			this.leftPopup.panel.addView(this.bothButton, bothButtonParams);
			this.bothLabel = new TextView(activity);
			this.bothLabel.setText("合手");
			this.bothLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) labelHeight);
			this.bothLabel.setTextColor(activeColor);
			this.bothLabel.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams bothLabelParams = new RelativeLayout.LayoutParams(buttonSize, (int) labelWidth);
			bothLabelParams.leftMargin = bothButtonParams.leftMargin;
			bothLabelParams.topMargin = (int) (bothButtonParams.topMargin + unit + sideMargin / 2d);
			this.leftPopup.panel.addView(this.bothLabel, bothLabelParams);
			// 右手
			this.rightButton = new ImageView(activity);
			this.registerViewStates(this.rightButton, R.mipmap.popup_btn_right_nor, R.mipmap.popup_btn_right_sel, 0);
			this.rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectRightHand();

				}
			});
			RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rightButtonParams.leftMargin = (int) (leftButtonMargin + labelGap + labelGap);
			int rightTopMargin = (int) containerTop;
			rightButtonParams.topMargin = rightTopMargin;
			this.leftPopup.panel.addView(this.rightButton, rightButtonParams);
			this.rightLabel = new TextView(activity);
			this.rightLabel.setText("右手");
			this.rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) labelHeight);
			this.rightLabel.setTextColor(activeColor);
			this.rightLabel.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rightLabelParams = new RelativeLayout.LayoutParams(buttonSize, (int) labelWidth);
			rightLabelParams.leftMargin = rightButtonParams.leftMargin;
			rightLabelParams.topMargin = (int) (rightButtonParams.topMargin + unit + sideMargin / 2d);
			this.leftPopup.panel.addView(this.rightLabel, rightLabelParams);
		}
		this.leftPopup.hide();
	}

	/**
	 * Only one popup is open at a time: opening this one first closes the tempo popup through its
	 * toggle, so the rotate icon turns back too.
	 */
	protected void toggleLeftPopup() {
		if (this.leftPopup.isVisible()) {
			this.leftPopup.hide();
		} else {
			if (this.tempoPopup != null && this.tempoPopup.isVisible()) {
				toggleTempoPopup();
			}
			this.leftPopup.panel.startAnimation(this.leftPopup.showAnimation);
		}
	}

	/**
	 * Opening first closes the hand picker, even when the tempo change is then refused with a
	 * hint; the icon turns only when the popup really opens or closes.
	 */
	protected void toggleTempoPopup() {
		if (this.tempoPopup.isVisible()) {
			this.rotateIcon.startAnimation(this.rotateBackward);
			this.tempoPopup.hide();
		} else {
			PanelTransition defPopup = this.leftPopup;
			if (defPopup != null && defPopup.isVisible()) {
				toggleLeftPopup();
			}
			if (!isTempoAllowed()) {
				showToast(getTempoChangeHint());
				return;
			}
			this.rotateIcon.startAnimation(this.rotateForward);
			this.tempoPopup.panel.startAnimation(this.tempoPopup.showAnimation);
		}
	}

	protected void createScorePanel(int imageRes, double width) {
		final Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		this.scoreView = new PianoKeyboardView(activity, imageRes, width);
		// The keyboard is 129 width units tall and sits 8 units above the container's bottom.
		RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(-1, (int) (129.0 * width));
		scoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		double margin = width * 8d;
		scoreParams.bottomMargin = (int) margin;
		this.container.addView(this.scoreView, scoreParams);
		// Waits 200 ms so the keyboard and anchor view have their positions. The help icon and
		// label fill the gap between the anchor's bottom and the keyboard's top: a gap of 120
		// gives padding 20 and an 80 pixel icon, with the label starting 100 pixels right of the
		// anchor's left edge.
		this.scoreView.postDelayed(new Runnable() {

			@Override
			public void run() {

				final Activity currentActivity = getParentRef();
				if (currentActivity == null) {
					return;
				}
				View.OnClickListener helpClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onHelpClick(view);
					}
				};
				int labelTop = anchorView.getTop() + anchorView.getHeight();
				int labelLeft = anchorView.getLeft();
				int iconBottom = scoreView.getTop();
				int verticalSpace = iconBottom - labelTop;
				int iconPadding = (int) (verticalSpace / 6d);
				int iconSize = verticalSpace - iconPadding * 2;
				ImageView icon = new ImageView(currentActivity);
				icon.setImageResource(R.mipmap.xs_help);
				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
				iconParams.leftMargin = labelLeft;
				iconParams.topMargin = iconBottom - iconPadding - iconSize;
				icon.setOnClickListener(helpClickListener);
				container.addView(icon, iconParams);

				TextView label = new TextView(currentActivity);
				label.setText("动态乐谱说明");
				label.setTextColor(getMtvDownloadingTextColor());
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.textSizeSmall);
				label.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
						(int) (layoutMetrics.textSizeSmall * 7.0), verticalSpace);
				labelParams.leftMargin = labelLeft + iconSize + iconPadding;
				labelParams.topMargin = labelTop;
				label.setOnClickListener(helpClickListener);
				container.addView(label, labelParams);
			}

		}, 200);
	}

	/**
	 * Safe to call again: the first call creates the panel, text and bar, and later calls only
	 * resize them. Text and bar are 1.5 times baseWidth wide, with the bar 20 pixels below the
	 * text.
	 */
	protected void createDownloadProgress(double baseWidth, double progressHeight, double textSize, double textHeight) {
		Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		if (this.downloadLayout == null) {
			this.downloadLayout = new LinearLayout(activity);
			this.downloadLayout.setOrientation(LinearLayout.VERTICAL);
			this.container.addView(this.downloadLayout, layoutParams);
		} else {
			this.downloadLayout.setLayoutParams(layoutParams);
		}
		int viewWidth = (int) (baseWidth * 3.0 / 2.0);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(viewWidth, (int) textHeight);
		if (this.downloadText == null) {
			this.downloadText = new TextView(activity);
			this.downloadText.setText("正在核对资源版本...");
			this.downloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
			this.downloadText.setTextColor(getMtvDownloadingTextColor());
			this.downloadText.setGravity(Gravity.CENTER);
			this.downloadLayout.addView(this.downloadText, textParams);
		} else {
			this.downloadText.setLayoutParams(textParams);
		}
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(viewWidth, (int) progressHeight);
		progressParams.topMargin = 20;
		if (this.downloadProgress == null) {
			this.downloadProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			this.downloadProgress
					.setProgressDrawable(activity.getResources().getDrawable(R.drawable.xs_download_progress));
			this.downloadProgress.setMax(100);
			this.downloadLayout.addView(this.downloadProgress, progressParams);
		} else {
			this.downloadProgress.setLayoutParams(progressParams);
		}
	}

	/**
	 * The field is cleared after dismissing, so a second call does nothing.
	 */
	protected void dismissMessageDialog() {
		if (this.messageDialog != null) {
			this.messageDialog.dismiss();
			this.messageDialog = null;
		}
	}

	protected void dismissQueryDialog() {
		if (this.queryDialog != null) {
			this.queryDialog.dismiss();
			this.queryDialog = null;
		}
	}

	/**
	 * The tempo popup closes through toggleTempoPopup so its icon rotates back; the hand picker
	 * only needs hiding.
	 */
	private void dismissPopups() {
		if (leftPopup != null && leftPopup.isVisible()) {
			this.leftPopup.hide();
		}
		if (tempoPopup != null && tempoPopup.isVisible()) {
			toggleTempoPopup();
		}
	}

	/**
	 * Places a white horizontal scroll view, centred vertically at leftMargin, with a content row
	 * that grows with its children. Its touches come to onTouch, which can block scrolling, and
	 * its scroll changes to onScrollChanged.
	 */
	protected void createScoreScroll(double scoreScrollWidth, double RenderRow, double leftMargin, double sideMargin) {
		final Activity activity = getParentRef();
		if (activity == null) {
			return;
		}

		this.scoreScroll = new XSScoreHorizontalScrollView(activity);
		this.scoreScroll.setBackgroundColor(Color.WHITE);
		this.scoreScroll.setHorizontalScrollBarEnabled(false);
		this.scoreScroll.setOnTouchListener(this);
		this.scoreScroll.setXSOnScrollChangedListener(this);
		RelativeLayout.LayoutParams scoreScrollParams = new RelativeLayout.LayoutParams((int) scoreScrollWidth,
				(int) RenderRow);
		scoreScrollParams.leftMargin = (int) leftMargin;
		scoreScrollParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.container.addView(this.scoreScroll, scoreScrollParams);
		this.scoreContent = new LinearLayout(activity);
		FrameLayout.LayoutParams scoreContentParams = new FrameLayout.LayoutParams(-2, -1);
		this.scoreScroll.addView(this.scoreContent, scoreContentParams);

		// Only with Config.verbose: a Save button exports the melody and recording as
		// "XSRM_<mode>_Recording_<seconds>" with .xml and .wav suffixes, then shows a toast for
		// success or failure.
		if (Config.verbose) {
			this.saveButton = new Button(activity);
			this.saveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					long nowTime = System.currentTimeMillis() / 1000L;
					String nowTimeStr = String.valueOf(nowTime);
					String exportName = "XSRM_" + getPlayModeName() + "_Recording" + "_" + nowTimeStr;
					String melodleyExportName = exportName + ".xml";
					String recordingExportName = exportName + ".wav";
					if (XSRMService.saveToFile(melodleyExportName, recordingExportName)) {
						Activity contextActivity = getParentRef();
						if (contextActivity == null) {
							return;
						}
						Toast.makeText(contextActivity, recordingExportName + " 已保存", Toast.LENGTH_SHORT).show();
					} else {
						Activity contextActivity = getParentRef();
						if (contextActivity == null) {
							return;
						}
						Toast.makeText(contextActivity, "无法保存 " + recordingExportName, Toast.LENGTH_SHORT).show();
					}
				}
			});
			this.saveButton.setText("Save");
			RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(-2, -2);
			saveParams.leftMargin = (int) (sideMargin * 36);
			saveParams.addRule(RelativeLayout.CENTER_VERTICAL);
			this.container.addView(this.saveButton, saveParams);
		}
	}

	public void showVersionWarning() {
		// The left button keeps using the app and the right one asks to upgrade; both hand this
		// view to their listener.
		showMessageDialog("提示", "当前系统版本低于乐谱数据版本，建议升级软件，否则部分乐谱播放特性可能无法正常呈现", "继续使用",
				new PracticeActionClickListener(this), "升级软件", new PracticeResultClickListener(this));
	}

	/**
	 * Bit 1 of handMode takes the primary ids and bit 2 the secondary ids, each only when that
	 * side is present and active; with handMode 2 only secondary keys light up. The result
	 * replaces the keyboard's pressed keys and the keyboard redraws.
	 */
	protected void updateActiveIndices(LinkState state) {
		if (this.scoreView != null) {
			this.scoreView.setVisibility(View.VISIBLE);
		}

		this.activeIndices.clear();
		if ((this.handMode & 1) != 0 && state.primary != null && state.primary.active) {
			this.activeIndices.addAll(state.primary.ids);
		}
		if ((this.handMode & 2) != 0 && state.secondary != null && state.secondary.active) {
			this.activeIndices.addAll(state.secondary.ids);
		}

		this.scoreView.pressedKeys.clear();
		this.scoreView.pressedKeys.addAll(this.activeIndices);
		this.scoreView.invalidate();
	}
}
