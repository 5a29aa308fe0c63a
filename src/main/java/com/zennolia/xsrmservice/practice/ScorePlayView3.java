/*
 * Builds and runs a landscape score-playback practice screen. layoutControls draws a random star
 * field, then a bottom toolbar of playback, tempo, volume, accompaniment and mode-toggle controls,
 * and places a title, progress bar and ScoreView around them; onScoreViewReady then adds a hidden
 * doodle toolbar and paging buttons beside the score. Sizes come from layoutMetrics, and
 * layoutControls overwrites its scaleX and scale with a width ratio that all later placement
 * reads. toggleDoodleMode swaps the playback controls for the doodle controls, and
 * updateDoodleButtons keeps the doodle buttons' enabled states in step with the doodle layout.
 * Notes are saved and listed as files named through buildLessonFilePath with a "dle" extension.
 * onPieceLoaded picks the accompaniment index bgIndex, remembered per user in shared preferences,
 * and the title, sound-file and tempo methods then read it.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.doodle.DoodleLayout;
import com.zennolia.xsrmservice.doodle.DoodleManager;
import com.zennolia.xsrmservice.doodle.DoodleManagerImpl;
import com.zennolia.xsrmservice.doodle.DoodleStroke;
import com.zennolia.xsrmservice.doodle.StrokeListener;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.view.RoundCornerImageView;
import com.zennolia.xsrmservice.view.XSCircleProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The panel implements both listener interfaces. onScoreViewReady hands it to the score's doodle
 * layout, and onDoodleChanged then refreshes the doodle buttons whenever the strokes change.
 */
public class ScorePlayView3 extends PracticePanel implements StrokeListener, DoodleLayout.DoodleListener {
    /**
     * True while the doodle toolbar is shown in place of the playback controls. Only
     * toggleDoodleMode changes it, and only as the last step of a switch that went through.
     */
    boolean inDoodleMode = false;
    /**
     * Filled by onScoreViewReady with every doodle button, label and title, all created GONE, so
     * toggleDoodleMode can show or hide them as one group. onScoreViewReady appends to this list
     * and never clears it.
     */
    List<View> doodleControls = new ArrayList<View>();
    /**
     * Screen rectangle covering the progress bar and the play-count text below it. layoutControls
     * fills in left, top and right from the bar and bottom from the text, then hides each star
     * whose centre falls inside.
     */
    RectF progressBounds = new RectF();

    @Override
    protected void computeScreenMetrics() {
        // getDpiScale multiplies the two per-axis factors but not baseScale, so baseScale follows
        // the screen width alone.
        double dpi = getDpiScale();
        // With a dpi scale of 1 on a 1920x1080 screen, scaleX = 1920 / 960 = 2.0, scaleY = 1080 /
        // 540 = 2.0 and baseScale = 1.0.
        layoutMetrics.baseScale = layoutMetrics.screenWidth / 1920.0;

        // Both factors map the screen onto a 960x540 design grid. scale then takes the smaller
        // one, so square items fit on both axes. For example, on 1920x1200 with a dpi scale of 1,
        // scaleX is 2.0, scaleY is 1200 / 540, about 2.22, and scale is 2.0.
        layoutMetrics.scaleX = layoutMetrics.screenWidth / 960.0 * dpi;
        layoutMetrics.scaleY = layoutMetrics.screenHeight / 540.0 * dpi;
        // 保持为正方形
        layoutMetrics.scale = layoutMetrics.scaleX < layoutMetrics.scaleY ? layoutMetrics.scaleX : layoutMetrics.scaleY;
    }

    @Override
    protected void repaintControls() {
        // The mode comes from getBuildBasicOnly, which this class fixes to false, so a repaint
        // never takes the branches in layoutControls that hide controls for basic mode.
        layoutControls(getBuildBasicOnly());
    }

    @Override
    protected void layoutControls(boolean isBasicOnly) {
        // Without a live activity nothing is built, not even the stars, and layoutMetrics keeps
        // the values it already had.
        final Activity parent = getParentRef();
        if (parent == null) {
            return;
        }

        // 1. 先绘制星空背景
        RelativeLayout layout = container; // layout
        // 1.1 先用50个星星填充背景
        ImageView img;
        // The star views are collected here so that a later pass, run once progressBounds is
        // complete, can hide the ones lying under the progress area.
        List<ImageView> stars = new ArrayList<ImageView>();
        float alphas[] = new float[] { 1.0f, 0.8f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f };
        int sizes[] = new int[] { 16, 12, 8, 6, 4, 1};
        Random random = new Random();
        // Seeding from the clock gives a different star layout on each build.
        random.setSeed(System.currentTimeMillis());
        // The stars are added to the container before any control. A RelativeLayout draws its
        // children in the order they were added, so every control placed later in this method
        // draws over them.
        for(int i=0; i<50; ++i) {
            img = new ImageView(parent);
            // nextInt(2) yields only 0 or 1, so on average half the stars use the star icon and
            // half use the circle drawable.
            int rr = random.nextInt(2) % 3;
            img.setImageResource(rr == 0 ? R.mipmap.icon_star : R.drawable.xs_circle_star);
            rr = random.nextInt(6) % 7;
            img.setAlpha(alphas[rr]);
            rr = random.nextInt(5) % 6;
            // Star sizes use layoutMetrics.scale as it stands on entry, before this method
            // overwrites it with ratio further down. A size of 16 at scale 2.0 gives a 32-pixel
            // star.
            int lengthSize = (int) (sizes[rr] * layoutMetrics.scale);
            LayoutParams lp = new LayoutParams(lengthSize, lengthSize);
            // The horizontal position is drawn in screen pixels and then multiplied by scaleX,
            // which is also read before it is overwritten. On a second call without
            // computeScreenMetrics in between, scale and scaleX still hold the previous call's
            // ratio.
            rr = random.nextInt((int) (layoutMetrics.screenWidth - 1)) % ((int) layoutMetrics.screenWidth);
            lp.leftMargin = (int) (rr * layoutMetrics.scaleX);
            // The vertical draw covers only the top half of screenHeight before it is scaled by
            // scaleY. With a screenHeight of 1080 the draw runs from 0 to 539.
            rr = random.nextInt((int) (layoutMetrics.screenHeight / 2.0)) % ((int) (layoutMetrics.screenHeight / 2)) ;
            lp.topMargin = (int) (rr * layoutMetrics.scaleY);
            layout.addView(img, lp);
            // 加入到列表
            stars.add(img);
        }

        // 2. 绘制控制界面
        final double screenWidth = layoutMetrics.screenWidth;
        final double screenHeight = layoutMetrics.screenHeight;
        // Integer copies of the screen size, used for the right-aligned and full-width items
        // below.
        final int width = (int) screenWidth;
        final int height = (int) screenHeight;
        // scaleY is not overwritten below, so this keeps the screen-based vertical factor. In this
        // method vertical offsets use it, while horizontal sizes use ratio.
        final double oldFMultiplier = layoutMetrics.scaleY;
        double ratio = 1.0;
        if (screenWidth < 1920) {
            ratio = screenWidth / 1902.0;
        }
        // From here on, scaleX and scale hold ratio instead of the values from
        // computeScreenMetrics. Anything that reads them later sees ratio, including
        // onScoreViewReady, which runs near the end of this method. At 1920 pixels or wider ratio
        // is 1.0; at 1280 it is 1280 / 1902, about 0.673.
        layoutMetrics.scaleX = ratio;
        layoutMetrics.scale = ratio;
        // Every toolbar size below is derived from buttonSize, which is 80 at ratio 1. toolbarTop
        // puts the row five thirds of a button above the bottom edge. On a 1080-high screen that
        // is 1080 - 133.3 = 946.7, which becomes 946 where it is cast to int.
        layoutMetrics.buttonSize = 80.0 * ratio;
        layoutMetrics.toolbarTop = height - 5.0 * layoutMetrics.buttonSize / 3.0;
        // margins is both stored in layoutMetrics and kept as a local. It sets the left inset of
        // the title and the score, and the right inset of the progress bar.
        final double margins = layoutMetrics.contentMargin = 130.0 * ratio;
        layoutMetrics.edgeMargin = 40.0 * ratio;
        layoutMetrics.buttonSpacing = 104.0 * ratio;
        // fontSize is 0.45 of a button, which is 36 at ratio 1. The back, tempo, more and
        // mode-toggle text all use it.
        layoutMetrics.fontSize = layoutMetrics.buttonSize * 0.45;
        layoutMetrics.progressWidth = layoutMetrics.scaleX * 300.0;
        // progressHeight is not assigned in this method. Whatever value layoutMetrics already
        // holds sets the height of the play-count text and the gap between that text and the
        // score.
        final double progressHeight = layoutMetrics.progressHeight;
        // 2. 创建所有控制界面
        // 返回按钮
        backButton = new TextView(parent);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.fontSize);
        backButton.setTextColor(0xFFFFFFFF);
        backButton.setText("返回");
        backButton.setGravity(Gravity.CENTER);
        registerViewStates(backButton, R.mipmap.banzou_btn_back_nor, R.mipmap.banzou_btn_back_sel, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackButton(view);
            }
        });
        // The back button is 2.25 buttons wide, 180 at ratio 1, and starts at the 40-pixel edge
        // margin.
        LayoutParams btnLp = new LayoutParams((int)(layoutMetrics.buttonSize * 9.0 / 4.0), (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) layoutMetrics.edgeMargin;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(backButton, btnLp);
        popupViews.add(backButton);

        // 播放
        playButton = new ImageView(parent);
        registerViewStates(playButton, R.mipmap.banzou_btn_start_nor, R.mipmap.banzou_btn_zanting_nor, 0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPopupDismiss(view);
            }
        });
        // At ratio 1 the row runs play 280, again 384, metronome 488 and play count 592, each 104
        // apart.
        double left = 280.0 * ratio;
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(playButton, btnLp);
        popupViews.add(playButton);

        // 再来一遍
        againButton = new ImageView(parent);
        registerViewStates(againButton, R.mipmap.banzou_btn_again_nor, R.mipmap.banzou_btn_again_sel, 0);
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartPractice(view);
            }
        });
        left += layoutMetrics.buttonSpacing;
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(againButton, btnLp);
        popupViews.add(againButton);

        // 节拍器
        recordIcon = new ImageView(parent);
        registerViewStates(recordIcon, R.mipmap.banzou_btn_metronome_nor, R.mipmap.banzou_btn_metronome_sel, 0);
        recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMetronome2();
            }
        });
        left += layoutMetrics.buttonSpacing;
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(recordIcon, btnLp);
        // In basic mode the control is still created and placed, but it is hidden and left out of
        // popupViews.
        if (!isBasicOnly) {
            popupViews.add(recordIcon);
        } else {
            recordIcon.setVisibility(View.INVISIBLE);
        }

        // 遍数
        secondaryIcon = new ImageView(parent);
        registerViewStates(secondaryIcon, R.mipmap.banzou_btn_bianshu_nor, R.mipmap.banzou_btn_bianshu_sel, 0);
        secondaryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepeatDialog(view);
            }
        });
        left += layoutMetrics.buttonSpacing;
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(secondaryIcon, btnLp);
        // Unlike its neighbours, this icon is added to popupViews in both modes.
        if (isBasicOnly) {
            secondaryIcon.setVisibility(View.INVISIBLE);
        }
        popupViews.add(secondaryIcon);

        // 速度相关控件
        left += layoutMetrics.buttonSpacing;
        // The tempo box starts with the text 56 and is 260 wide at ratio 1, running from 696 to
        // 956. The subtract button sits over its left end at 696, and the plus button sits 180
        // further right at 876, over its right end.
        tempoValueText = new TextView(parent);
        tempoValueText.setText("56");
        tempoValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.fontSize);
        tempoValueText.setTextColor(0xFFFFFFFF);
        tempoValueText.setGravity(Gravity.CENTER);
        tempoValueText.setBackgroundResource(R.drawable.xs_teach_change_tempo_bg);
        btnLp = new LayoutParams((int)(130.0 * 2.0 * ratio), (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(tempoValueText, btnLp);
        if (!isBasicOnly) {
            popupViews.add(tempoValueText);
        } else {
            tempoValueText.setVisibility(View.INVISIBLE);
        }
        // 速度减
        subtractButton = new ImageView(parent);
        registerViewStates(subtractButton, R.mipmap.banzou_btn_subtract_nor, R.mipmap.banzou_btn_subtract_sel, 0);
        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecreaseClick(view);
            }
        });
        // Making the button long-clickable lets the long-press listener below start repeated
        // decreases. The plus button gets the same treatment.
        subtractButton.setLongClickable(true);
        subtractButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // While practicing, the long press is not consumed and no repeat starts.
                if (isPracticing()) {
                    return false;
                }
                // longPressing is shared by both tempo buttons, so only one repeating change can
                // start until a finger lifts.
                if (!longPressing) {
                    longPressing = true;
                    setViewOn(view);
                    repeatDecreaseTempo();
                }
                return true;
            }
        });
        // The touch listener always returns false, so normal click and long-click handling still
        // runs. Its only job is to end the repeat on ACTION_UP or ACTION_CANCEL.
        subtractButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isPracticing()) {
                    return false;
                }
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    longPressing = false;
                    setViewOff(view);
                }
                return false;
            }
        });
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(subtractButton, btnLp);
        if (!isBasicOnly) {
            popupViews.add(subtractButton);
        } else {
            subtractButton.setVisibility(View.INVISIBLE);
        }
        // 速度加
        left += 180.0 * ratio;
        plusButton = new ImageView(parent);
        registerViewStates(plusButton, R.mipmap.banzou_btn_plus_nor, R.mipmap.banzou_btn_plus_sel, 0);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncreaseClick(view);
            }
        });
        plusButton.setLongClickable(true);
        plusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isPracticing()) {
                    return false;
                }
                if (!longPressing) {
                    longPressing = true;
                    setViewOn(view);
                    repeatIncreaseTempo();
                }
                return true;
            }
        });
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isPracticing()) {
                    return false;
                }
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    longPressing = false;
                    setViewOff(view);
                }
                return false;
            }
        });
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(plusButton, btnLp);
        if (!isBasicOnly) {
            popupViews.add(plusButton);
        } else {
            plusButton.setVisibility(View.INVISIBLE);
        }

        // 音量调整
        volumeButton = new ImageView(parent);
        registerViewStates(volumeButton, R.mipmap.banzou_btn_yinliang_nor, R.mipmap.banzou_btn_yinliang_sel, 0);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                // 音量控制对话框
                Activity parent = getParentRef();
                if (parent == null) {
                    return;
                }
                RelativeLayout.LayoutParams buttonLp = (RelativeLayout.LayoutParams) volumeButton.getLayoutParams();
                AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
                alertDialog.setCanceledOnTouchOutside(true);
                // The dialog is shown before its window content is set. The custom layout is
                // installed after the dialog's own layout, so it is not overwritten by it.
                alertDialog.show();
                alertDialog.setOnKeyListener(new VolumeKeyDismissListener(ScorePlayView3.this));

                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.xs_dialog_change_volume);
                int w = 0;
                int h = 0;
                WindowManager.LayoutParams wlp = window.getAttributes();
                // A dim amount of zero with FLAG_DIM_BEHIND keeps the screen behind the popup
                // undimmed.
                wlp.dimAmount = 0.0f;
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                RelativeLayout parentLayout = (RelativeLayout) window.findViewById(R.id.layoutTop);
                // The content is measured with an unspecified size so the window shrinks to its
                // content, not to the default dialog width.
                parentLayout.measure(spec, spec);
                w = parentLayout.getMeasuredWidth();
                h = parentLayout.getMeasuredHeight();
                wlp.width  = w;
                wlp.height = h;
                // The dialog is centred over the volume button and sits 5 * scaleY above it. For
                // example, button left 980, width 80 and dialog width 300 give x = 980 + 40 - 150
                // = 870.
                wlp.x = (int)(buttonLp.leftMargin + buttonLp.width / 2.0 - w / 2.0);
                wlp.y = (int)(buttonLp.topMargin - 5.0 * layoutMetrics.scaleY - h);
                window.setGravity(Gravity.LEFT | Gravity.TOP);
                // Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus, so its key
                // listener and seek bar receive input.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.setAttributes(wlp);
                SeekBar sbVolume = (SeekBar) window.findViewById(R.id.sbVolume);
                // The seek bar's starting position is read from STREAM_MUSIC, comparing the
                // current level with that stream's maximum.
                AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
                int maxAudio = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The stream volume is mapped to 0–100. For example, 7 of 15 gives 46.
                sbVolume.setProgress((int) ((double) curVolume / maxAudio * 100.0));
                // 注册监听器
                sbVolume.setOnSeekBarChangeListener(new VolumeSeekListener(ScorePlayView3.this));
            }
        });
        // At ratio 1 the volume button sits at 876 + 104 = 980.
        left += layoutMetrics.buttonSpacing;
        btnLp = new LayoutParams((int)layoutMetrics.buttonSize, (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(volumeButton, btnLp);
        if (!isBasicOnly) {
            popupViews.add(volumeButton);
        } else {
            volumeButton.setVisibility(View.INVISIBLE);
        }

        // 更多
        moreButton = new Button(parent);
        moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.fontSize);
        moreButton.setTextColor(0xFFFFFFFF);
        moreButton.setText("更多伴奏");
        moreButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        registerViewStates(moreButton, R.mipmap.banzou_btn_more_nor, R.mipmap.banzou_btn_more_sel, 0);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading another item is refused while practicing.
                if (isPracticing()) {
                    showToast("停止播放后方可加载更多伴奏");
                    return;
                }

                // 加载伴奏对话框
                flashViewPressed(view);
                final Activity parent = getParentRef();
                if (parent == null) {
                    return;
                }
                // A new dialog and a new set of rows are built on each tap, so the check marks
                // reflect which sound files exist at that moment.
                AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.xs_dialog_load_banzou);
                int w = 0;
                int h = 0;
                WindowManager.LayoutParams wlp = window.getAttributes();
                LinearLayout parentLayout = (LinearLayout) window.findViewById(R.id.layoutTop);
                parentLayout.measure(spec, spec);
                w = parentLayout.getMeasuredWidth();
                h = parentLayout.getMeasuredHeight();
                wlp.width = w;
                wlp.height = h;
                // As in the save-notes dialog, both flags are cleared so the window can take
                // focus.
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                window.setAttributes(wlp);
                // 先注册关闭按钮
                Button btnClose = (Button) window.findViewById(R.id.xs_btnClose);
                // 关闭按钮
                btnClose.setOnClickListener(new ClearDialogClickListener(ScorePlayView3.this, alertDialog));
                // 初始化名称等
                LinearLayout layoutItems = (LinearLayout) window.findViewById(R.id.layoutItems);
                // The button list is rebuilt for each dialog. Each row's listener gets its
                // position i, which indexes lessonItems.
                banzouButtons.clear();
                // There is one row per entry in lessonItems, which onPieceLoaded sets.
                // updateMoreButton keeps this button hidden unless there is more than one entry.
                int total = lessonItems.size();
                for(int i=0; i<total; ++i) {
                    BZ item = lessonItems.get(i);
                    View lessonLayoutView = View.inflate(parent, R.layout.item_load_banzou,null);
                    TextView tvName = (TextView) lessonLayoutView.findViewById(R.id.tvName);
                    tvName.setText(item.n);
                    ImageView ivState = (ImageView) lessonLayoutView.findViewById(R.id.ivState);
                    // buildSoundFileName maps the item to a local path, and whether that path
                    // exists decides the check mark on the row.
                    String soundFile = buildSoundFileName(item);
                    File f = new File(soundFile);
                    // The check mark appears only when the sound file for that item already exists
                    // locally.
                    if (f.exists()) {
                        ivState.setImageResource(R.mipmap.xuanze_icon_chenggong);
                        ivState.setVisibility(View.VISIBLE);
                    } else {
                        ivState.setVisibility(View.INVISIBLE);
                    }

                    // Each row's circular progress starts reset to 0 and removed from layout. The
                    // row view itself is handed to DownloadClickListener together with its index.
                    XSCircleProgressBar progressBar = (XSCircleProgressBar) lessonLayoutView.findViewById(R.id.pbDownloading);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    // 按钮注册监听器
                    Button btnSelect = (Button) lessonLayoutView.findViewById(R.id.btnSelect);
                    // The row at bgIndex is shown as in use; every other row offers selection.
                    if (bgIndex == i) {
                        // 使用中
                        btnSelect.setText("使用中");
                        btnSelect.setTextColor(Color.parseColor("#6086FF"));
                        btnSelect.setBackgroundResource(R.drawable.xs_banz_selected_border);
                    } else {
                        btnSelect.setText("选择");
                        btnSelect.setTextColor(Color.WHITE);
                        btnSelect.setBackgroundResource(R.drawable.xs_roundcorner_select);
                    }
                    // banzouButtons keeps the select buttons in lessonItems order, so a position
                    // in that list matches the index passed to the listener.
                    btnSelect.setOnClickListener(new DownloadClickListener(ScorePlayView3.this, i, lessonLayoutView));
                    banzouButtons.add(btnSelect);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Rows are spaced 11 * scaleY above and below, using the screen-based vertical
                    // factor.
                    layoutParams.topMargin = layoutParams.bottomMargin = (int) (11.0 * layoutMetrics.scaleY);
                    layoutItems.addView(lessonLayoutView, layoutParams);
                }
            }
        });
        btnLp = new LayoutParams((int)(layoutMetrics.buttonSize * 2.625), (int) layoutMetrics.buttonSize);
        // At ratio 1 this puts the more button at 1084, 210 wide (2.625 buttons).
        left += layoutMetrics.buttonSpacing;
        btnLp.leftMargin = (int) left;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        layout.addView(moreButton, btnLp);
        // The button starts hidden; updateMoreButton shows it once more than one item is loaded.
        moreButton.setVisibility(View.INVISIBLE);
        // The button is added to popupViews even though it starts hidden.
        popupViews.add(moreButton);

        // 笔记模式切换
        modeToggleButton = new TextView(parent);
        modeToggleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) layoutMetrics.fontSize);
        modeToggleButton.setTextColor(0xFFFFFFFF);
        modeToggleButton.setText("进入笔记模式");
        modeToggleButton.setGravity(Gravity.CENTER);
        registerViewStates(modeToggleButton, R.mipmap.banzou_btn_qiehuan_nor, R.mipmap.banzou_btn_qiehuan_sel, 0);
        modeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDoodleMode(ScorePlayView3.this, view);
            }
        });
        // 1920 - 40 - 280 = 1600 at ratio 1. At 3.5 buttons (280) wide, its right edge keeps the
        // 40-pixel edge margin.
        double right = width - layoutMetrics.edgeMargin - 280.0 * ratio;
        btnLp = new LayoutParams((int)(layoutMetrics.buttonSize * 3.5), (int) layoutMetrics.buttonSize);
        btnLp.leftMargin = (int) right;
        btnLp.topMargin = (int) layoutMetrics.toolbarTop;
        // Unlike most controls in the bottom row, the mode toggle is not added to popupViews.
        layout.addView(modeToggleButton, btnLp);

        // 3. 绘制进度条对应的文本
        titleText = new TextView(parent);
        // The title is 1600 wide at ratio 1 and starts at 130, leaving 190 on its right. Its font
        // and width follow ratio, while its 122 * scaleY height follows the screen-based factor.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (42.0 * ratio));
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setGravity(Gravity.CENTER);
        LayoutParams titleLp = new LayoutParams((int)((width - 320.0 * ratio)), (int) (122.0 * oldFMultiplier));
        titleLp.leftMargin = (int) margins;
        titleLp.topMargin = 0;
        layout.addView(titleText, titleLp);
        // 4. 绘制进度条+背景圆角
        double progressWidth = layoutMetrics.progressWidth;
        double progressMargins = 30.0 * ratio;
        // At ratio 1: 1920 - 130 - 300 = 1490.
        double barLeft = width - margins - progressWidth;
        // The bar's vertical position scales with the screen-based scaleY, while its length and
        // thickness scale with ratio.
        double barTop = 40.0 * oldFMultiplier;
        int barWidth = (int)(progressWidth);
        int barHeight = (int)(progressMargins);
        // Both inner margins are zero, so the foreground bar and the text below line up exactly
        // with the background bar.
        double innerMarginX = 0.0 * ratio;
        double innerMarginY = 0.0 * oldFMultiplier;
        hintBackView = new ImageView(parent);
        LayoutParams progressLp = new LayoutParams(barWidth, barHeight);
        progressLp.leftMargin = (int) barLeft;
        progressLp.topMargin = (int) barTop;
        hintBackView.setBackgroundResource(R.drawable.xs_teach_progress_bg);
        layout.addView(hintBackView, progressLp);
        popupViews.add(hintBackView);
        // 记录进度条坐标
        progressBounds.left = progressLp.leftMargin;
        progressBounds.top = progressLp.topMargin;
        progressBounds.right = progressBounds.left + progressLp.width;

        // 背景进行size随动
        barWidth  = (int)(progressWidth - innerMarginX * 2.0);
        barHeight = (int)(progressMargins - innerMarginY * 2.0);
        barLeft += innerMarginX;
        barTop += innerMarginY;
        // With zero inner margins, hintIndex receives the full bar width, 300 at ratio 1.
        hintIndex = (int) (progressWidth - innerMarginX * 2.0);
        roundImage = new RoundCornerImageView(parent);
        // The corner radius is given in dp, so unlike the other sizes it does not follow ratio.
        roundImage.setRadiusDp(20.0f);
        // The foreground starts zero wide at the bar's left edge; only its height and position are
        // fixed here.
        LayoutParams radiusLp = new LayoutParams(0, barHeight); // 左侧位置占位象
        radiusLp.leftMargin = (int) barLeft;
        radiusLp.topMargin = (int) barTop;
        roundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        roundImage.setImageResource(R.drawable.xs_teach_progress_fg);
        layout.addView(roundImage, radiusLp);
        popupViews.add(roundImage);
        // 绘制文本信息
        noteText = new TextView(parent);
        // This placeholder count stays until setTotalPlayCount is called near the end of this
        // method, after this view exists.
        noteText.setText("遍数：0/1");
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (28.0 * ratio));
        noteText.setTextColor(0xFFFFFFFF);
        noteText.setGravity(Gravity.CENTER);
        LayoutParams titleLp2 = new LayoutParams(barWidth, (int) progressHeight);
        titleLp2.leftMargin = (int) barLeft;
        // noteText sits 8 * scaleY below the bar.
        titleLp2.topMargin = (int) (barTop + progressMargins + 8.0 * oldFMultiplier);
        layout.addView(noteText, titleLp2);
        if (!isBasicOnly) {
            popupViews.add(noteText);
        } else {
            noteText.setVisibility(View.INVISIBLE);
        }
        progressBounds.bottom = titleLp2.topMargin + titleLp2.height;
        // 处理所有星星
        int total2 = stars.size();
        // This pass must come after progressBounds.bottom is filled in. Only each star's centre is
        // tested, so a star can still overlap the edge of the progress area.
        for(int i=0; i<total2; ++i) {
            ImageView star = stars.get(i);
            LayoutParams starLp = (LayoutParams) star.getLayoutParams();
            if (progressBounds.contains((float) (starLp.leftMargin + starLp.width / 2.0), (float) (starLp.topMargin + starLp.height / 2.0))) {
                star.setVisibility(View.GONE);
            }
        }

        // 5. 绘制ScoreView
        double scoreWidth = width - 2 * margins;
        double scoreTop = titleLp2.topMargin + progressHeight;
        // scoreHeight需要考虑底边及圆角
        double scoreHeight = (layoutMetrics.toolbarTop - 0.5 * layoutMetrics.buttonSize) - scoreTop;
        anchorView = new View(parent);
        // getScoreBoarderColorResId supplies the playback border. toggleDoodleMode swaps it for
        // the note border on entering doodle mode and restores it on leaving.
        int scoreBorderResId = getScoreBoarderColorResId();
        Drawable drawable = ContextCompat.getDrawable(parent, scoreBorderResId);
        if (drawable != null) {
            anchorView.setBackground(drawable);
        }
        // 放一个空View，用来定位
        LayoutParams anchorLp = new LayoutParams((int) scoreWidth, (int) scoreHeight);
        anchorLp.leftMargin = (int)margins;
        anchorLp.topMargin = (int) scoreTop;
        layout.addView(anchorView, anchorLp);
        // The anchor is invisible but still takes up its place in the layout. onScoreViewReady
        // reads its layout params to place the paging buttons beside the score.
        anchorView.setVisibility(View.INVISIBLE);
        //实际的的scoreView
        indicatorLayout = new RelativeLayout(parent);
        // The score layout is inset 11 on each side within the anchor: 1638 wide at ratio 1.
        LayoutParams indicLp = new LayoutParams((int) (scoreWidth - 11 * 2.0 * ratio), (int) (scoreHeight - 11 * 2.0 * oldFMultiplier));
        indicLp.leftMargin = (int) (margins + 11.0 * ratio);
        indicLp.topMargin = (int) (scoreTop + 11.0 * oldFMultiplier);
        layout.addView(indicatorLayout, indicLp);
        indicatorLayout.setVisibility(View.GONE);
        // This static is shared by every ScoreView and is assigned before the new one is built.
        ScoreView2.noteScale = ratio;
        // The score view fills indicatorLayout. bookId and pieceId are passed through from the
        // panel's own fields.
        scoreView2 = new ScoreView(parent, indicatorLayout, bookId, pieceId, 2);
        int indicatorColorResId = getIndicatorColorResId();
        scoreView2.setIndicatorColorResId(indicatorColorResId);
        LayoutParams scoreLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        indicatorLayout.addView(scoreView2, scoreLp);
        scoreView2.delegate = this;
        // By this point everything onScoreViewReady reads is in place: the anchor's layout params,
        // ratio in scaleX and scale, toolbarTop and buttonSize. It runs right after these calls.
        scoreView2.setIndicatorSytle(2);
        // 扯一下事件
        onScoreViewReady(scoreView2);
        // 设置播放遍数
        setTotalPlayCount(this.totalPlayCount);
        // 处理下载
        createDownloadProgress(progressWidth, progressMargins, progressHeight * 0.8, progressHeight);

        // checkVersion runs last, after every control and the score view exist.
        checkVersion();
    }

    /**
     * A single static formatter is shared by all panels. Its pattern prints only the month and day
     * numbers, with no year and no leading zeros.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日", Locale.US);

    @Override
    protected void showRepeatDialog(View view) {
        // The play count cannot be changed while practicing. A toast is shown instead, and no
        // dialog is built.
        if (isPracticing()) {
            showToast("停止播放后方可调整遍数");
            return;
        }
        Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        flashViewPressed(view);
        final AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_teach_play_count);
        final ImageView btnReduce = (ImageView) window.findViewById(R.id.btnReduce);
        // The dialog's minus and plus images are registered in viewStateMap in the same way as
        // panel controls, so their entries have to be removed again when the dialog goes away.
        registerViewStates(btnReduce, R.mipmap.banzou_btn_subtract_nor, R.mipmap.banzou_btn_subtract_sel, 0);
        final ImageView btnPlus = (ImageView) window.findViewById(R.id.btnPlus);
        registerViewStates(btnPlus, R.mipmap.banzou_btn_plus_nor, R.mipmap.banzou_btn_plus_sel, 0);
        Button btnCancel = (Button) window.findViewById(R.id.xs_btnCancel);
        Button btnOk = (Button) window.findViewById(R.id.xs_btnOk);
        final TextView tvCount = (TextView) window.findViewById(R.id.xs_tvCount);
        // The count shown starts at the current totalPlayCount.
        tvCount.setText(String.valueOf(totalPlayCount));
        // This listener removes both entries however the dialog closes, including a tap outside
        // it.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewStateMap.remove(btnReduce);
                viewStateMap.remove(btnPlus);
            }
        });
        btnReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashViewPressed(v);
                // The count lives only in the text view and is parsed back on each press. The
                // buttons keep it within 1–100.
                int count = Integer.valueOf(tvCount.getText().toString());
                int newCount = count > 1 ? count - 1 : count;
                tvCount.setText(String.valueOf(newCount));
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashViewPressed(v);
                int count = Integer.valueOf(tvCount.getText().toString());
                int newCount = count < 100 ? count + 1 : count;
                tvCount.setText(String.valueOf(newCount));
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                viewStateMap.remove(btnReduce);
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                viewStateMap.remove(btnPlus);
                // Only OK applies the count; cancel and tapping outside discard it.
                int count = Integer.valueOf(tvCount.getText().toString());
                setTotalPlayCount(count);
            }
        });
    }

    /**
     * Shows a title and a detail message in a dialog sized to fit its content. The dialog closes
     * itself after time seconds, and a tap outside closes it sooner.
     */
    void showHintDialog(String title, String message, int time) {
        Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        final AlertDialog messageDialog = new AlertDialog.Builder(parent).create();
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int w = 0;
        int h = 0;
        Window window = messageDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_strong_hint);
        TextView tvMessage = (TextView) window.findViewById(R.id.xs_tvMessage);
        tvMessage.setText(title);
        tvMessage = (TextView) window.findViewById(R.id.tvMessageDetails);
        tvMessage.setText(message);
        // 收拢window
        LinearLayout parentLayout = (LinearLayout) window.findViewById(R.id.layoutTop);
        parentLayout.measure(spec, spec);
        w = parentLayout.getMeasuredWidth();
        h = parentLayout.getMeasuredHeight();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = w;
        wlp.height = h;
        window.setAttributes(wlp);
        // 定时器
        Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                messageDialog.dismiss();
            }
        };
        // time is in seconds, so 3 gives 3000 ms. The no-argument Handler binds to the calling
        // thread's looper, so this must run on a thread that has one.
        handler.postDelayed(task, time * 1000);
    }

    /**
     * Builds a two-button prompt in a new dialog and stores it in queryDialog, replacing whatever
     * that field held. A button press runs only the supplied listener; this method adds no
     * dismissal of its own, so closing the dialog on a press is up to those listeners.
     */
    @Override
    protected void showQueryDialog(String prompt, boolean canCancel, String left, View.OnClickListener leftListener,
                                   String right, View.OnClickListener rightListener) {
        Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        queryDialog = new AlertDialog.Builder(parent).create();
        queryDialog.setCanceledOnTouchOutside(true);
        queryDialog.show();

        Window window = queryDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置contentview
        window.setContentView(R.layout.xs_dialog_teach_query);
        TextView tvMessage = (TextView) window.findViewById(R.id.xs_tvMessage);
        tvMessage.setText(prompt);
        // 按钮
        Button btnLeft = (Button) window.findViewById(R.id.xs_btnLeft);
        btnLeft.setText(left);
        btnLeft.setOnClickListener(leftListener);
        Button btnRight = (Button) window.findViewById(R.id.xs_btnRight);
        btnRight.setText(right);
        btnRight.setOnClickListener(rightListener);
    }

    /**
     * Lists the current user's saved note files from the lesson folder and opens a dialog with one
     * row per note. Every row's select button goes through one shared OpenNoteClickListener.
     */
    static void showLoadNotesDialog( final ScorePlayView3 context, View view) {
        context.flashViewPressed(view);
        final Activity parent = context.getParentRef();
        if (parent == null) {
            return;
        }

        String filestem = context.getFileStemByCurrentUser();
        // The filter is built from the user's file stem, and only the names it accepts are listed.
        NoteFileFilter filter = new NoteFileFilter(context, filestem);
        ArrayList<String> lessonNames = new ArrayList<String>();
        File dir = new File(context.getLessonFolder());
        String[] filePathNames = dir.list(filter);
        // File.list returns null when the folder is missing or cannot be read. Replacing it with
        // an empty array turns that case into the no-notes hint below.
        if (filePathNames == null) {
            filePathNames = new String[0];
        }
        // Names are sorted in String order, which becomes the row order in the dialog.
        Arrays.sort(filePathNames);
        // substring needs every accepted name to be at least the stem length plus four characters
        // long; a shorter name makes it throw.
        int filestemlen = filestem.length();
        for(int i=0; i<filePathNames.length; ++i) {
            int len = filePathNames[i].length();
            // This strips the user stem from the front and the last four characters, such as a
            // ".dle" suffix. With the stem "u1_", "u1_scales.dle" becomes "scales".
            String filterFile = filePathNames[i].substring(filestemlen, len - 4);
            // Files whose name is empty after stripping are not listed.
            if (!filterFile.isEmpty()) {
                lessonNames.add(filterFile);
            }
        }
        final int fileCount = lessonNames.size();
        // With no saved notes, only a three-second hint is shown and no dialog is created.
        if (fileCount == 0) {
            context.showHintDialog("打开笔记", "当前用户尚未保存过讲解笔记", 3);
            return;
        }

        // 创建对话框
        final AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_load_notes);
        int w = 0;
        int h = 0;
        WindowManager.LayoutParams wlp = window.getAttributes();
        LinearLayout parentLayout = (LinearLayout) window.findViewById(R.id.layoutTop);
        parentLayout.measure(spec, spec);
        w = parentLayout.getMeasuredWidth();
        h = parentLayout.getMeasuredHeight();
        wlp.width  = w;
        wlp.height = h;
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        window.setAttributes(wlp);
        // 先注册关闭按钮
        Button btnClose = (Button) window.findViewById(R.id.xs_btnClose);
        // 关闭按钮
        btnClose.setOnClickListener(new DismissClickListener4(context, alertDialog));

        // 初始化名称等
        LinearLayout layoutItems = (LinearLayout) window.findViewById(R.id.layoutItems);
        OpenNoteClickListener listener = new OpenNoteClickListener(context, alertDialog);
        // The map is rebuilt each time the dialog opens. One shared listener uses it to find the
        // full path behind the pressed select button.
        context.noteNameByView.clear();
        for(int i=0; i<fileCount; ++i) {
            String lessonName = lessonNames.get(i);
            View lessonLayoutView = View.inflate(parent, R.layout.item_load_notes,null);
            TextView tvName = (TextView) lessonLayoutView.findViewById(R.id.tvName);
            tvName.setText(lessonName);
            // 笔记修改日期
            String filename = context.buildLessonFilePath(lessonName, "dle");
            File f = new File(filename);
            // File.lastModified returns 0 for a missing file, which would show the epoch date.
            long ms = f.lastModified();
            Date d = new Date(ms);
            String longsize = dateFormat.format(d);
            TextView tvDate = (TextView) lessonLayoutView.findViewById(R.id.tvDate);
            tvDate.setText(longsize);
            // 按钮注册监听器
            Button btnSelect = (Button) lessonLayoutView.findViewById(R.id.btnSelect);
            btnSelect.setOnClickListener(listener);
            context.noteNameByView.put(btnSelect, filename);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Rows here are spaced 12 * scaleY above and below.
            layoutParams.topMargin = layoutParams.bottomMargin = (int) (12.0 * context.layoutMetrics.scaleY);
            layoutItems.addView(lessonLayoutView, layoutParams);
        }
    }

    /**
     * inDoodleMode is flipped only as the last step of each branch, so every early return leaves
     * the mode unchanged. Entering requires keepAwake and no practice in progress; leaving has
     * neither check.
     */
    static void toggleDoodleMode(final ScorePlayView3 context, View v) {
        // 会自动切换状态
        if (context.inDoodleMode) {
            final Activity parent = context.getParentRef();
            if (parent == null) {
                return;
            }
            // 切换回回放模式
            // 隐藏笔记控件
            int total = context.doodleControls.size();
            for(int i=0; i<total; ++i) {
                context.doodleControls.get(i).setVisibility(View.GONE);
            }
            // 显示
            context.showControls();
            // showControls runs first. updateMoreButton then re-applies the rule that hides the
            // more button unless there is more than one item.
            context.updateMoreButton();
            // 本地涂鸦层不可见
            context.scoreView2.doodleLayout.setVisibility(View.GONE);
            // 回到弹奏模式
            context.scoreView2.setDoodleMode(true);
            // 修改边框
            Drawable drawable = ContextCompat.getDrawable(parent, context.getScoreBoarderColorResId());
            if (drawable != null) {
                context.anchorView.setBackground(drawable);
            }
            // 修改按钮
            context.modeToggleButton.setText("进入笔记模式");
            context.inDoodleMode = false;
        } else {
            // Without keepAwake set, entering doodle mode is refused silently: no toast is shown
            // and nothing changes.
            if (!context.keepAwake) {
                return;
            }
            // 是否在播放中
            if (context.isPracticing()) {
                context.showToast("停止播放后方可进入笔记模式");
                return;
            }

            final Activity parent = context.getParentRef();
            if (parent == null) {
                return;
            }
            // 执行切换
            context.flashViewPressed(v);
            context.hideControls();
            int total = context.doodleControls.size();
            for(int i=0; i<total; ++i) {
                context.doodleControls.get(i).setVisibility(View.VISIBLE);
            }
            // Button states are recomputed on entry because the strokes may have changed since
            // doodle mode was last shown.
            context.updateDoodleButtons();
            context.updatePenSelection();
            // 本地涂鸦层可见
            context.scoreView2.setDoodleMode(false);
            context.scoreView2.showDoodleLayer();
            // 修改边框
            context.anchorView.setBackgroundResource(R.drawable.xs_teach_note_score_border);
            // 修改按钮
            context.modeToggleButton.setText("返回伴奏模式");
            // 切换结束
            context.inDoodleMode = true;
        }
    }

    /**
     * These four controls are created by layoutControls, and each rebuild replaces them with new
     * views.
     */
    TextView backButton;
    ImageView volumeButton;
    Button moreButton;
    TextView modeToggleButton;

    /**
     * The listener is unregistered first, then the score images are released and the doodle
     * manager is let go.
     */
    @Override
    public void onDestroy() {
        XSRMService.removeScoreListener(this);
        if (orientationListener != null) orientationListener.disable();
        if (scoreView2 != null) {
            scoreView2.releaseBitmaps();
        }
        resultDelegate = null;
        player.release();
        DoodleManager.release();
    }

    /**
     * The paging buttons, the pen button and the doodle toolbar buttons are created by
     * onScoreViewReady. They stay null until that method has got past its activity check.
     */
    ImageView leftUpButton;
    ImageView leftDownButton;
    ImageView rightUpButton;
    ImageView rightDownButton;
    PenPreviewView penButton;

    ImageView turnButton; // 回退
    ImageView nextButton; // 前进

    ImageView resetButton; // 清空
    ImageView keepButton; // 保存笔记
    ImageView openButton; // 加载笔记

    /**
     * Clear and save are enabled only while any stroke exists. Undo needs a stroke on the current
     * page, and redo needs a redo step. The open button is never changed here.
     */
    private void updateDoodleButtons() {
        // 有线条的情况下，才能清空
        DoodleLayout doodleLayout = scoreView2.getDoodleLayout();
        if (doodleLayout.hasStrokes()) {
            setViewOff(resetButton);
            setViewOff(keepButton);
        } else {
            setViewDisabled(resetButton);
            setViewDisabled(keepButton);
        }

        if (doodleLayout.hasStrokesOnPage()) {
            setViewOff(turnButton);
        } else {
            setViewDisabled(turnButton);
        }

        if (doodleLayout.canRedo()) {
            setViewOff(nextButton);
        } else {
            setViewDisabled(nextButton);
        }
    }

    /**
     * A success hint stays for 1 second and a failure hint for 3. Button states are refreshed
     * either way.
     */
    void saveDoodle(String filename) {
        String title = null;
        String message = null;
        int time = 0;

        if (scoreView2.saveDoodles(filename)) {
            title = "保存成功";
            message = "该曲目讲解笔记已成功保存，可点击“打开”按钮加载";
            time = 1;
        } else {
            title = "保存失败";
            message = "无法保存该曲目的讲解笔记";
            time = 3;
        }
        showHintDialog(title, message, time);
        updateDoodleButtons();
    }

    /**
     * Surrounding spaces are trimmed first; a name that is then empty gets a hint and nothing is
     * saved.
     */
    static void saveNoteNamed(final ScorePlayView3 screen, String filename) {
        filename = filename.trim();
        if (filename.isEmpty()) {
            screen.showHintDialog("无效名字", "未输入名字，请输入有效名字后再保存", 3);
            return;
        }

        // Saved notes get the "dle" extension from buildLessonFilePath. showLoadNotesDialog
        // rebuilds paths the same way from a display name.
        String fullpath = screen.buildLessonFilePath(filename, "dle");
        File f = new File(fullpath);
        // An existing file is overwritten only after the user confirms in the query dialog.
        if (f.exists()) {
            screen.showQueryDialog("同名笔记已存在， 是否覆盖该笔记？", true,
                    "放弃", new DiscardSaveClickListener(screen),
                    "覆盖", new ActionClickListener(screen, fullpath));
        } else {
            screen.saveDoodle(fullpath);
        }
    }

    /**
     * Nothing is done per stroke. The doodle buttons are refreshed through onDoodleChanged
     * instead.
     */
    @Override
    public void onStroke(DoodleStroke stroke) {
    }

    // 6. 实现DoodleListener
    @Override
    public void onDoodleChanged() {
        updateDoodleButtons();
    }

    @Override
    protected void onScoreViewReady(ScoreView scoreView) {
        // The controller is bound to the doodle layout before the activity check, so the binding
        // happens even when no buttons can be built.
        final DoodleLayout doodleLayout = scoreView.getDoodleLayout();
        // 绑定控制器
        doodleLayout.setActionListener(doodleController);
        doodleLayout.setDoodleControllerListener(this);
        ((DoodleManagerImpl) doodleController).setDoodleLayout(new WeakReference<DoodleLayout>(doodleLayout));
        final Activity parent = getParentRef();
        if (parent == null) {
            return;
        }
        // 多个按钮，一个标题
        TextView textView = new TextView(parent);
        textView.setText("笔记模式");
        textView.setTextColor(0xFFFFFFFF);
        // When called from layoutControls, scale and scaleX here hold ratio. The title is then 36
        // px and sits at screenWidth - 327, which is 1593 on a 1920-wide screen, and 46 * scaleY
        // from the top.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (36.0 * layoutMetrics.scale));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (layoutMetrics.screenWidth - 327.0 * layoutMetrics.scaleX);
        lp.topMargin = (int) (46.0 * layoutMetrics.scaleY);
        container.addView(textView, lp);
        textView.setVisibility(View.GONE);
        // Every doodle control is created hidden and added to doodleControls. toggleDoodleMode
        // shows or hides the whole list at once.
        doodleControls.add(textView);

        // 更新位置
        LayoutParams layoutParams = (LayoutParams) anchorView.getLayoutParams();
        // 左侧翻页按钮
        int xSize = (int) (90.0 * layoutMetrics.scaleX);
        // Paging buttons are 90 * scaleX wide and one button high. At ratio 1 the left pair fills
        // the 90 pixels between 40 and the anchor's left edge at 130.
        int buttonSize = (int) layoutMetrics.buttonSize;

        // The left paging buttons sit 90 * scaleX outside the anchor's left edge. At ratio 1, an
        // anchor at 130 puts them at 40.
        double left = layoutParams.leftMargin - 90.0 * layoutMetrics.scaleX;
        // The first button's top is 230 * scaleY above the anchor's bottom edge. The second sits
        // one button plus 20 * scaleY lower.
        double top = layoutParams.topMargin + layoutParams.height - (230.0) * layoutMetrics.scaleY;
        // left up
        lp = new LayoutParams(xSize, buttonSize);
        lp.leftMargin = (int) left;
        lp.topMargin = (int) top;
        leftUpButton = new ImageView(parent);
        registerViewStates(leftUpButton, R.mipmap.jiangjie_btn_leftup_nor,
                        R.mipmap.jiangjie_btn_leftup_sel, 0);
        leftUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                // On both sides the upper button scrolls by +80 pixels and the lower one by -80.
                scoreView2.scrollByPixels(80);
            }
        });
        container.addView(leftUpButton, lp);
        leftUpButton.setVisibility(View.GONE);
        doodleControls.add(leftUpButton);
        // left down
        top += layoutMetrics.buttonSize + 20.0 * layoutMetrics.scaleY;
        lp = new LayoutParams(xSize, buttonSize);
        lp.leftMargin = (int) left;
        lp.topMargin = (int) top;
        leftDownButton = new ImageView(parent);
        registerViewStates(leftDownButton, R.mipmap.jiangjie_btn_leftdown_nor, R.mipmap.jiangjie_btn_leftdown_sel, 0);
        leftDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                scoreView2.scrollByPixels(-80);
            }
        });
        container.addView(leftDownButton, lp);
        leftDownButton.setVisibility(View.GONE);
        doodleControls.add(leftDownButton);

        // 右侧翻页按钮
        left = layoutParams.leftMargin + layoutParams.width;
        // The right pair starts at the anchor's right edge, which is 1790 at ratio 1, so it ends
        // at 1880 and leaves 40 before a 1920 edge. top is recomputed from the anchor because the
        // left pair moved it down.
        top = layoutParams.topMargin + layoutParams.height - (230.0) * layoutMetrics.scaleY;
        // right up
        lp = new LayoutParams(xSize, buttonSize);
        lp.leftMargin = (int) left;
        lp.topMargin = (int) top;
        rightUpButton = new ImageView(parent);
        registerViewStates(rightUpButton, R.mipmap.jiangjie_btn_rightup_nor, R.mipmap.jiangjie_btn_rightup_sel, 0);
        rightUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                scoreView2.scrollByPixels(80);
            }
        });
        container.addView(rightUpButton, lp);
        rightUpButton.setVisibility(View.GONE);
        doodleControls.add(rightUpButton);
        // right down
        top += (layoutMetrics.buttonSize + 20.0 * layoutMetrics.scaleY);
        lp = new LayoutParams(xSize, buttonSize);
        lp.leftMargin = (int) left;
        lp.topMargin = (int) top;
        rightDownButton = new ImageView(parent);
        registerViewStates(rightDownButton, R.mipmap.jiangjie_btn_rightdown_nor,
                R.mipmap.jiangjie_btn_rightdown_sel, 0);
        rightDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                scoreView2.scrollByPixels(-80);
            }
        });
        container.addView(rightDownButton, lp);
        rightDownButton.setVisibility(View.GONE);
        doodleControls.add(rightDownButton);

        // 选笔
        int miniSize = (int) (layoutMetrics.buttonSize);
        // The doodle toolbar starts at 940 * scaleX and steps by buttonSpacing: 940, 1044, 1148,
        // 1252, 1356 and 1460 at ratio 1. These positions overlap the playback row, which
        // toggleDoodleMode hides with hideControls before showing these controls.
        double curLeft = 940.0 * layoutMetrics.scaleX ;
        // The pen button gets only a background image, not registered view states. It shows the
        // current colour and width through updatePenSelection.
        penButton = new PenPreviewView(parent);
        lp = new LayoutParams(miniSize, miniSize);
        lp.leftMargin = (int) curLeft;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        penButton.setBackgroundResource(R.mipmap.jiangjie_btn_pen_nor);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPenDialog(ScorePlayView3.this, view);
            }
        });
        container.addView(penButton, lp);
        penButton.setVisibility(View.GONE);
        doodleControls.add(penButton);
        TextView label = new TextView(parent);
        label.setText("画笔");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * layoutMetrics.scale));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        LayoutParams btnLp2 = new LayoutParams(lp.width, LayoutParams.WRAP_CONTENT);
        btnLp2.leftMargin = lp.leftMargin;
        // Each label matches its button's width and sits 6 * scaleY below it.
        btnLp2.topMargin = (int) (lp.topMargin + lp.height + 6.0 * layoutMetrics.scaleY);
        container.addView(label, btnLp2);
        label.setVisibility(View.GONE);
        doodleControls.add(label);

        // 清空
        curLeft += layoutMetrics.buttonSpacing;
        resetButton = new ImageView(parent);
        lp = new LayoutParams(miniSize, miniSize);
        lp.leftMargin = (int) curLeft;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        // Unlike the paging buttons, the reset, undo, redo, save and open buttons also register a
        // third image, the disabled one.
        registerViewStates(resetButton, R.mipmap.jiangjie_btn_reset_nor,
                R.mipmap.jiangjie_btn_reset_sel,
                R.mipmap.jiangjie_btn_reset_dis);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearDoodle(ScorePlayView3.this, view);
            }
        });
        container.addView(resetButton, lp);
        resetButton.setVisibility(View.GONE);
        doodleControls.add(resetButton);
        label = new TextView(parent);
        label.setText("清除");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * layoutMetrics.scale));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        btnLp2 = new LayoutParams(lp.width, LayoutParams.WRAP_CONTENT);
        btnLp2.leftMargin = lp.leftMargin;
        btnLp2.topMargin = (int) (lp.topMargin + lp.height + 6.0 * layoutMetrics.scaleY);
        container.addView(label, btnLp2);
        label.setVisibility(View.GONE);
        doodleControls.add(label);

        // 回退
        curLeft += layoutMetrics.buttonSpacing;
        turnButton = new ImageView(parent);
        lp = new LayoutParams(miniSize, miniSize);
        lp.leftMargin = (int) curLeft;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        registerViewStates(turnButton, R.mipmap.jiangjie_btn_turn_nor,
                R.mipmap.jiangjie_btn_turn_sel,
                R.mipmap.jiangjie_btn_turn_dis);
        turnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoDoodle(ScorePlayView3.this, view);
            }
        });
        container.addView(turnButton, lp);
        turnButton.setVisibility(View.GONE);
        doodleControls.add(turnButton);
        label = new TextView(parent);
        label.setText("撤销");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * layoutMetrics.scale));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        btnLp2 = new LayoutParams(lp.width, LayoutParams.WRAP_CONTENT);
        btnLp2.leftMargin = lp.leftMargin;
        btnLp2.topMargin = (int) (lp.topMargin + lp.height + 6.0 * layoutMetrics.scaleY);
        container.addView(label, btnLp2);
        label.setVisibility(View.GONE);
        doodleControls.add(label);

        // 前进
        curLeft += layoutMetrics.buttonSpacing;
        nextButton = new ImageView(parent);
        lp = new LayoutParams(miniSize, miniSize);
        lp.leftMargin = (int) curLeft;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        registerViewStates(nextButton, R.mipmap.jiangjie_btn_next_nor,
                R.mipmap.jiangjie_btn_next_sel,
                R.mipmap.jiangjie_btn_next_dis);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redoDoodle(ScorePlayView3.this, view);
            }
        });
        container.addView(nextButton, lp);
        nextButton.setVisibility(View.GONE);
        doodleControls.add(nextButton);
        label = new TextView(parent);
        label.setText("恢复");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * layoutMetrics.scale));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        btnLp2 = new LayoutParams(lp.width, LayoutParams.WRAP_CONTENT);
        btnLp2.leftMargin = lp.leftMargin;
        btnLp2.topMargin = (int) (lp.topMargin + lp.height + 6.0 * layoutMetrics.scaleY);
        container.addView(label, btnLp2);
        label.setVisibility(View.GONE);
        doodleControls.add(label);

        // 保存
        curLeft += layoutMetrics.buttonSpacing;
        keepButton = new ImageView(parent);
        lp = new LayoutParams(miniSize, miniSize);
        lp.leftMargin = (int) curLeft;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        registerViewStates(keepButton, R.mipmap.jiangjie_btn_keep_nor,
                R.mipmap.jiangjie_btn_keep_sel,
                R.mipmap.jiangjie_btn_keep_dis);
        keepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashViewPressed(view);
                // 启动输入文本框
                final Activity parent = getParentRef();
                if (parent == null) {
                    return;
                }
                // 创建对话框
                final AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                final Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setContentView(R.layout.xs_dialog_save_notes);
                int w = 0;
                int h = 0;
                WindowManager.LayoutParams wlp = window.getAttributes();
                LinearLayout parentLayout = (LinearLayout) window.findViewById(R.id.layoutTop);
                parentLayout.measure(spec, spec);
                w = parentLayout.getMeasuredWidth();
                h = parentLayout.getMeasuredHeight();
                wlp.width  = w;
                wlp.height = h;
                // Clearing both flags lets the name field take focus and bring up the soft
                // keyboard.
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                window.setAttributes(wlp);
                // 先注册关闭按钮
                Button btnLeft = (Button) window.findViewById(R.id.xs_btnLeft);
                Button btnRight = (Button) window.findViewById(R.id.xs_btnRight);
                // 关闭按钮
                btnLeft.setOnClickListener(new SaveCancelListener(ScorePlayView3.this, alertDialog));

                EditText editText = (EditText) window.findViewById(R.id.etDoodleName);
                btnRight.setOnClickListener(new SaveConfirmListener(ScorePlayView3.this, editText, alertDialog));
            }
        });
        container.addView(keepButton, lp);
        keepButton.setVisibility(View.GONE);
        doodleControls.add(keepButton);

        label = new TextView(parent);
        label.setText("保存");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * layoutMetrics.scale));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        btnLp2 = new LayoutParams(lp.width, LayoutParams.WRAP_CONTENT);
        btnLp2.leftMargin = lp.leftMargin;
        btnLp2.topMargin = (int) (lp.topMargin + lp.height + 6.0 * layoutMetrics.scaleY);
        container.addView(label, btnLp2);
        label.setVisibility(View.GONE);
        doodleControls.add(label);

        // 加载
        curLeft += layoutMetrics.buttonSpacing;
        openButton = new ImageView(parent);
        lp = new LayoutParams(miniSize, miniSize);
        lp.leftMargin = (int) curLeft;
        lp.topMargin = (int) layoutMetrics.toolbarTop;
        registerViewStates(openButton, R.mipmap.jiangjie_btn_open_nor,
                R.mipmap.jiangjie_btn_open_sel,
                R.mipmap.jiangjie_btn_open_dis);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadNotesDialog(ScorePlayView3.this, view);
            }
        });
        container.addView(openButton, lp);
        openButton.setVisibility(View.GONE);
        doodleControls.add(openButton);

        label = new TextView(parent);
        label.setText("打开");
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * layoutMetrics.scale));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        btnLp2 = new LayoutParams(lp.width, LayoutParams.WRAP_CONTENT);
        btnLp2.leftMargin = lp.leftMargin;
        btnLp2.topMargin = (int) (lp.topMargin + lp.height + 6.0 * layoutMetrics.scaleY);
        container.addView(label, btnLp2);
        label.setVisibility(View.GONE);
        doodleControls.add(label);
    }

    // 清空
    static void clearDoodle(final ScorePlayView3 context, View v) {
        // The strokes are cleared in the score's doodle layout, and every doodle button is then
        // refreshed from that layout's new state.
        context.scoreView2.doodleLayout.clearDoodle();
        // 更改按钮状态
        context.updateDoodleButtons();
    }

    /**
     * After undo the button flashes if more can be undone, or is disabled if not.
     * updateDoodleButtons then recomputes all doodle buttons anyway.
     */
    static void undoDoodle(final ScorePlayView3 context, View view) {
        context.scoreView2.doodleLayout.undo();
        // 获取按钮状态，重新决定按钮状态
        DoodleLayout doodleLayout = context.scoreView2.getDoodleLayout();
        if (doodleLayout.hasStrokesOnPage()) {
            context.flashViewPressed(view);
        } else {
            context.setViewDisabled(view);
        }
        // 更改按钮状态
        context.updateDoodleButtons();
    }

    /**
     * Same pattern as undo, keyed on whether another redo is available.
     */
    static void redoDoodle(final ScorePlayView3 context, View view) {
        context.scoreView2.doodleLayout.redo();
        DoodleLayout doodleLayout = context.scoreView2.getDoodleLayout();
        if (doodleLayout.canRedo()) {
            context.flashViewPressed(view);
        } else {
            context.setViewDisabled(view);
        }
        context.updateDoodleButtons();
    }

    // 7. 选择画笔对话框
    static void showPenDialog(final ScorePlayView3 context, View view) {
        final Activity parent = context.getParentRef();
        if (parent == null) {
            return;
        }
        RelativeLayout.LayoutParams buttonLp = (RelativeLayout.LayoutParams) context.penButton.getLayoutParams();
        AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        int w = 0;
        int h = 0;
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_select_pen);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.dimAmount = 0.0f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        RelativeLayout parentLayout = (RelativeLayout) window.findViewById(R.id.layoutTop);
        parentLayout.measure(spec, spec);
        w = parentLayout.getMeasuredWidth();
        h = parentLayout.getMeasuredHeight();
        wlp.width = w;
        wlp.height = h;
        // Like the volume popup, this dialog is centred over the pen button and placed 5 * scaleY
        // above its top edge.
        wlp.x = (int)(buttonLp.leftMargin + buttonLp.width / 2.0 - w / 2.0);
        wlp.y = (int)(buttonLp.topMargin - 5.0 * context.layoutMetrics.scaleY - h);
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        window.setAttributes(wlp);

        // 初始化所有选择笔
        context.penWidthViews.clear();
        context.penColorViews.clear();
        // One listener serves all twelve images: three widths and nine colours.
        ListClickListener listener = new ListClickListener(context);
        for(int i=0; i<context.penWidthIds.length; ++i) {
            ImageView img = (ImageView) window.findViewById(context.penWidthIds[i]);
            img.setOnClickListener(listener);
            context.penWidthViews.add(img);
        }
        for(int i=0; i<context.penColorIds.length; ++i) {
            ImageView img = (ImageView) window.findViewById(context.penColorIds[i]);
            img.setOnClickListener(listener);
            context.penColorViews.add(img);
        }
        // The stored colour and pen indices are used directly as list indices, so they must stay
        // within 0–8 and 0–2.
        int colorIndex = context.scoreView2.getDoodleColor();
        View selectedColor = context.penColorViews.get(colorIndex);
        // Selecting the stored entry also writes its index back to the doodle layout and refreshes
        // the pen preview, so the dialog opens with the current choice marked.
        context.selectPenColor(selectedColor);
        int penIndex = context.scoreView2.getDoodlePen();
        View selectedPen = context.penWidthViews.get(penIndex);
        context.selectPenWidth(selectedPen);
    }

    /**
     * The position in this array is the pen index passed to setPenIndex: 0 thin, 1 mid, 2 wide.
     */
    int [] penWidthIds = new int[] {
        R.id.ivPenThin, R.id.ivPenMid, R.id.ivPenWide
    };

    /**
     * The order of these ids defines the colour index. It must match penColorDrawables and
     * penColorSelectedDrawables entry for entry.
     */
    int [] penColorIds = new int[] {
        R.id.ivColorRed,    R.id.ivColorOrange,
        R.id.ivColorYellow, R.id.ivColorGreen,
        R.id.ivColorBlue,   R.id.ivColorCyan,
        R.id.ivColorMagenta,R.id.ivColorGrey,
        R.id.ivColorBlack
    };

    /**
     * Unselected colour images, indexed like penColorIds. selectPenColor uses them for every entry
     * except the chosen one.
     */
    int [] penColorDrawables = new int[] {
        R.drawable.xs_pen_color_red,    R.drawable.xs_pen_color_orange,
        R.drawable.xs_pen_color_yellow, R.drawable.xs_pen_color_green,
        R.drawable.xs_pen_color_blue,   R.drawable.xs_pen_color_cyan,
        R.drawable.xs_pen_color_magenta,R.drawable.xs_pen_color_grey,
        R.drawable.xs_pen_color_black
    };

    /**
     * Selected colour images in the same order, used only for the chosen entry.
     */
    int [] penColorSelectedDrawables = new int[] {
        R.drawable.xs_pen_color_red_selected,    R.drawable.xs_pen_color_orange_selected,
        R.drawable.xs_pen_color_yellow_selected, R.drawable.xs_pen_color_green_selected,
        R.drawable.xs_pen_color_blue_selected,   R.drawable.xs_pen_color_cyan_selected,
        R.drawable.xs_pen_color_magenta_selected,R.drawable.xs_pen_color_grey_selected,
        R.drawable.xs_pen_color_black_selected
    };

    /**
     * showPenDialog refills both lists. A view's position in its list is its width or colour
     * index.
     */
    List<ImageView> penWidthViews = new ArrayList<ImageView>();
    List<ImageView> penColorViews = new ArrayList<ImageView>();
    /**
     * Maps each note row's select button to the full .dle path of its note. showLoadNotesDialog
     * rebuilds the map each time it opens the dialog.
     */
    Map<View, String> noteNameByView = new HashMap<View, String>();
    /**
     * The accompaniment dialog's select buttons, in lessonItems order. The list is rebuilt each
     * time that dialog opens.
     */
    List<Button> banzouButtons = new ArrayList<Button>();
    /**
     * This initializer runs after the parent constructor has returned.
     */
    DoodleManager doodleController = DoodleManager.getInstance(this);

    // 处理对话框事件
    final void selectPenColor(View view) {
        // The loop compares by identity. If view is not one of the colour images, every entry gets
        // its plain image and the stored colour index stays as it was.
        int total = penColorViews.size();
        for(int i=0; i<total; ++i) {
            ImageView img = penColorViews.get(i);
            if (img == view) {
                img.setImageResource(penColorSelectedDrawables[i]);
                scoreView2.doodleLayout.setColorIndex(i);
                updatePenSelection();
            } else {
                img.setImageResource(penColorDrawables[i]);
            }
        }
    }

    final void selectPenWidth(View view) {
        // Only the matching image gets the selected border and sets the pen index. With no match,
        // every border is plain and the pen index is unchanged.
        int total = penWidthViews.size();
        for(int i=0; i<total; ++i) {
            ImageView img = penWidthViews.get(i);
            if (img == view) {
                img.setBackgroundResource(R.drawable.xs_pen_selected_border);
                scoreView2.doodleLayout.setPenIndex(i);
                updatePenSelection();
            } else {
                img.setBackgroundResource(R.drawable.xs_pen_border);
            }
        }
    }

    // 更新笔的选择状态
    private void updatePenSelection() {
        // Both indices are read back from the score view, not taken from the dialog, so the
        // preview shows what the score view reports.
        int colorIndex = scoreView2.getDoodleColor();
        int widthIndex = scoreView2.getDoodlePen();
        penButton.setPenColorIndex(colorIndex);
        penButton.setPenWidthIndex(widthIndex);
        penButton.invalidate();
    }

    public ScorePlayView3(Activity parent) {
        super(parent);
    }

    @Override
    protected boolean getBuildBasicOnly() {
        // Always false, so this panel builds the full control set. The basic-mode hiding branches
        // in layoutControls are never taken through repaintControls.
        return false;
    }

    @Override
    protected int getIndicatorColorResId() {
        return R.drawable.xs_indicator_bar;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode() {
        final XSServiceEnums.PracticeMode scorePlay = XSServiceEnums.PracticeMode.SCORE_PLAY;
        return scorePlay;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlay";
    }

    @Override
    protected int getScoreBoarderColorResId() {
        return  R.drawable.xs_teach_play_score_border;
    }

    /**
     * No low-memory hint is shown in this mode.
     */
    @Override
    protected void showLowMemoryHint() {

    }

    @Override
    protected int getBackgroundColorResId() {
        return R.drawable.xs_teach_play_bg1;
    }

    final void updateTitle() {
        // The index is range-checked, so the title is left unchanged when nothing valid is
        // selected.
        if (bgIndex >= 0 && bgIndex < lessonItems.size()) {
            BZ item = lessonItems.get(bgIndex);
            // The title joins the piece title and the chosen item's name with a spaced dash.
            titleText.setText(title + " — " + item.n);
        }
    }

    @Override
    public void onPieceLoaded(PieceData pieceData) {
        // lessonItems must be set before updateMoreButton reads its size.
        lessonItems = pieceData.accompaniments;
        updateMoreButton();
        final Activity parent = getParentRef();
        String curName = null;
        if (parent != null) {
            // XSRMService.getUserName supplies the user part of the preferences file name.
            String curUser = XSRMService.getUserName();
            // The last choice is kept per user, in a preferences file named after the user plus
            // "_data", under "last_bz_n".
            SharedPreferences sharedPreferences = parent.getSharedPreferences(curUser + "_data", Context.MODE_PRIVATE);
            curName = sharedPreferences.getString("last_bz_n", null);
        }
        // 用来启动的音频文件
        int found = -1;
        if (curName != null) {
            // The first item whose name equals the stored one wins. When no name is stored, the
            // search is skipped and found stays -1.
            int total = pieceData.accompaniments.size();
            for(int i=0; i<total; ++i) {
                BZ bz = pieceData.accompaniments.get(i);
                if (bz.n.equals(curName)) {
                    found = i;
                    break;
                }
            }
        }
        // If nothing matches the stored value, getDefaultBgIndex decides.
        if (found != -1) {
            bgIndex = found;
        } else {
            bgIndex = getDefaultBgIndex();
        }
        // The item is applied only when bgIndex is valid and its t_ch is non-null. The score
        // view's tempo mode follows isTempoChanged.
        if (bgIndex != -1 && lessonItems.get(bgIndex).t_ch != null) {
            // lessonItems and pieceData.accompaniments are the same list, so bgIndex indexes both.
            pieceData.applyAccompaniment(bgIndex);
            scoreView2.setUseNonUniformTempo(isTempoChanged());
        }
        // The parent call comes last so it sees the final bgIndex and lessonItems.
        super.onPieceLoaded(pieceData);
    }


    @Override
    public void startPractice() {
        // The parent's start runs first. updateTitle then shows the chosen item's name next to the
        // piece title.
        super.startPractice();
        buildLessonFilePath("", "dle");
        updateTitle();
    }

    @Override
    protected boolean isOrientationAllowed(int orientation) {
        // Only landscape is accepted.
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void computeScoreWidth() {
        // This matches the value set during layout: 300 at ratio 1.
        layoutMetrics.progressWidth = 300.0 * layoutMetrics.scaleX;
    }

    @Override
    protected String getSoundFileNameAppend() {
        // bgIndex must be a valid index here; ArrayList.get throws for -1 or any value past the
        // end.
        BZ item = lessonItems.get(bgIndex);
        if (item != null) {
            return item.a;
        }
        return "";
    }

    @Override
    protected String getSoundFileSuffix() {
        // "mp3" is returned only when the list element itself is null.
        final String defShape = "mp3";
        BZ item = lessonItems.get(bgIndex);
        if (item != null) {
            return item.s;
        }
        return defShape;
    }

    @Override
    protected boolean isTempoChanged() {
        // Like the other accessors, this needs a valid bgIndex. It returns true only when the item
        // exists and has a non-null t_ch.
        BZ bz = lessonItems.get(bgIndex);
        return bz != null && bz.t_ch != null;
    }

    @Override
    public void onBackPressed() {
        // 强行保存笔记
        String filename = buildLessonFilePath("", "dle");
        // The notes are written to the path built from an empty name before the parent handles the
        // back press.
        scoreView2.saveDoodles(filename);
        super.onBackPressed();
    }

    protected void updateMoreButton() {
        // The button is visible only when there is more than one item to choose from.
        moreButton.setVisibility(lessonItems.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
