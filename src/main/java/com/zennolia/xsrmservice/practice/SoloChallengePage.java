/*
 * Challenge variant of the solo practice screen. The constructor adds three lesson file names.
 * `addExtraViews` places a ranking button and a score badge, with three star views and a
 * high-score label, at the right of the button row. `onBeforePrepare` picks the starting tempo and
 * caps it at 92. `setHighScore` lights stars cumulatively at 60, 70 and 80.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.json.RealCfg;

public class SoloChallengePage extends SoloPracticeScreen {
	
	Button rankingButton;
	ImageView[] starViews = new  ImageView[3];
	public static final int defaultIndex = 0;
	public SoloChallengePage(Activity activity) {
		super(activity);
		this.lessonFileNames.add("cfg");
		this.lessonFileNames.add("svg");
		this.lessonFileNames.add("zip");
	}
	@Override
	protected void addExtraViews(RelativeLayout layout) {
		Activity activity = getParentRef();
		if (activity == null) {
			return;
		}
		// Sizes scale against a 1334×750 reference. Text uses the smaller axis factor so it fits
		// both ways; for example, 1920×1080 gives about 1.44.
		int w = layout.getWidth();
		int h = layout.getHeight();
		double scX = w / 1334.0;
		double scY = h / 750.0;
		double sc = scX < scY ? scX : scY;
		LayoutInfo info = this.layoutMetrics;
		double leftMargin = info.scoreLeft;
		double H = info.buttonSize;
		double topMargin = info.buttonTop;
		double vw = 2.5 * H;
		// The button is 2.5 button-heights wide and 42% as tall as it is wide, centered vertically
		// in the button row.
		double vh = vw / 100 * 42;
		rankingButton = new Button(activity);
		registerViewStates(rankingButton, R.mipmap.chuangguan_btn_ranking,
				R.mipmap.chuangguan_btn_ranking_sel, 0);
		rankingButton.setTextColor(Color.WHITE);
		rankingButton.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, (int) (sc * 35));
		rankingButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		rankingButton.setText("排行榜");
		rankingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ranking action is refused while practicing; otherwise the button flashes and
				// `onPracticeAction(2)` is sent to the result delegate.
				if (isPracticing) {
					showToast("停止练习后才能查看排行榜");
					return;
				}
				flashViewPressed(v);
				resultDelegate.onPracticeAction(2);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) vw, (int) vh);
		double systemTopMargin = topMargin;
		// Right-aligned: the button's right edge sits `scoreLeft` pixels in from the layout's
		// right edge.
		leftMargin = w - leftMargin - vw;
		lp.leftMargin = (int) leftMargin;
		lp.topMargin = (int) (systemTopMargin + (H - vh) / 2);
		this.container.addView(rankingButton, lp);
		double avw = 280 * scY;
		double avh = 130 * scY;
		// The badge sits 40 reference pixels left of the button; `scoreRight` keeps its right edge
		// for the label below.
		leftMargin -= 40 * scX;
		// right edge of the score badge
		double scoreRight = leftMargin;
		leftMargin -= avw;
		topMargin += (H - avh) / 2;
		this.hintIcon2 = new ImageView(activity);
		this.hintIcon2.setImageResource(R.mipmap.tiaozhan_icon_score);
		lp = new RelativeLayout.LayoutParams((int) avw, (int) avh);
		lp.leftMargin = (int) (leftMargin);
		lp.topMargin = (int) (topMargin);
		this.container.addView(this.hintIcon2, lp);
		// The badge is divided into 28 units. At `avw` 280: the stars start 20 px in, have 5 px
		// gaps and are each (150−20)/3−5 ≈ 43.3−5 ≈ 38.3 px square.
		double s = avw * 2 / 28;
		double x = leftMargin + s;
		double cw = avw * 0.5 / 28;
		double w2 = (avw * 15 / 28 - s) / 3 - cw;
		for (int i = 0; i < 3; ++i) {
			ImageView img = new ImageView(activity);
			this.starViews[i] = img;
			registerViewStates(img, R.mipmap.chuangguan_icon_xing_nor,
					R.mipmap.chuangguan_icon_xing_sel, 0);
			lp = new RelativeLayout.LayoutParams((int) w2, (int) w2);
			lp.leftMargin = (int) (i * (w2 + cw) + x);
			lp.topMargin = (int) (topMargin + (avh - w2) / 2);
			this.container.addView(img, lp);
		}
		this.highScoreView = new TextView(activity);
		this.highScoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (sc * 38));
		this.highScoreView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		this.highScoreView.setTextColor(Color.WHITE);
		this.highScoreView.setGravity(Gravity.CENTER);
		this.highScoreView.setPadding(0,0,0,(int)(5*scY));
		// The high-score label fills the rightmost 13/28 of the badge (130 px at `avw` 280),
		// ending at `scoreRight`.
		w2 = avw * 13 / 28;
		lp = new RelativeLayout.LayoutParams((int) w2, (int) avh);
		lp.leftMargin = (int) (scoreRight - w2);
		lp.topMargin = (int) (topMargin);
		this.container.addView(this.highScoreView, lp);
	}

	public void setChallengeLevel(int bookId, int levelId){
		this.bookId = bookId;
		this.pieceId = levelId;
		// A challenge level is treated as a single phrase whose `pieceId` is the level id.
		this.phraseCount = 1;
		this.pieceIdText = String.valueOf(levelId);
	}
	@Override
	protected void onBeforePrepare(){
		double time = 0.0;
		// Prefers the config's `ct` when positive; otherwise it reads `currentLesson`, which must
		// then be non-null. Example: `ct` 0 and lesson tempo 120 give 92 after the cap.
		if(lessonConfig != null && lessonConfig.ct > 0 ){
			time = lessonConfig.ct;
		}else{
			time = this.currentLesson.tempo;
		}
		this.baseTempo = time;
		if(this.baseTempo >92){
			baseTempo = 92;
		}
	}
	
	@Override
	protected XSServiceEnums.PracticeMode getPlayMode() {
		return XSServiceEnums.PracticeMode.SOLO_CHALLENGE;
	}


	@Override
	protected int getBackgroundColorResId() {
		return R.drawable.xs_solo_challenge_background;
	}

	@Override
	protected int getScoreBoarderColorResId() {
		return R.drawable.xs_solo_challenge_score_border;

	}

	@Override
	protected String getPlayModeName() {
		return "SoloChallenge";
	}

	@Override
	public void setHighScore(int score) {
		super.setHighScore(score);
		// All stars are cleared first, so a lower score also turns stars off. The thresholds are
		// checked against the stored `highScore`, so 75 lights two stars.
		this.setViewOff(this.starViews[0]);
		this.setViewOff(this.starViews[1]);
		this.setViewOff(this.starViews[2]);
		if (this.highScore >= 60) {
			this.setViewOn(this.starViews[0]);
		}
		if (this.highScore >= 70) {
			this.setViewOn(this.starViews[1]);
		}
		if (this.highScore >= 80) {
			this.setViewOn(this.starViews[2]);
		}
	}

}
