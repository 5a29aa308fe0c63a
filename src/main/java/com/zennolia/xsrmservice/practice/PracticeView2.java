/*
 * Solo-practice screen built on SoloPracticeScreen that supplies its mode, its images and a row of
 * tempo controls. The row is either a single tile that opens a tempo popup or a minus/value/plus
 * group, depending on syncTempoText. Both variants are placed left to right by advancing the
 * shared layoutMetrics.currentX, and a high-score panel is anchored at the right edge. Tempo state
 * flows through three steps: onPracticeResumed loads it from the lesson, onBeforePrepare records
 * it as baseTempo, and onPracticeStarting prepares playback again if it changed since then. Tempo
 * controls only respond while isTempoAllowed is true, which means no practice is running. A
 * finished run opens a score dialog offering retry or exit.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSServiceEnums;

public class PracticeView2 extends SoloPracticeScreen
{

    public PracticeView2(Activity activity)
    {
        super(activity);
        // Appends three entries to the inherited lessonFileNames list after the superclass
        // constructor has run.
        this.lessonFileNames.add("cfg");
        this.lessonFileNames.add("svg");
        this.lessonFileNames.add("zip");
    }

    /**
     * Stores the ids and always sets phraseCount to 1; for example, itemId 42 gives pieceId 42 and
     * pieceIdText "42".
     */
    public void setPracticeIds(int groupId, int itemId)
    {
        this.bookId = groupId;
        this.pieceId = itemId;
        this.phraseCount = 1;
        this.pieceIdText = String.valueOf(itemId);
    }

    @Override
    protected boolean isTempoAllowed()
    {
        // Every tempo listener below checks this first and returns false, so the controls are
        // inert while isPracticing is true.
        return !this.isPracticing;
    }

    @Override
    protected void onPracticeStarting()
    {
        // baseTempo holds the tempo of the last prepare. For example, if playback was prepared at
        // 56 and the user then raised the tempo to 60, playback is prepared again; an unchanged
        // tempo skips that work.
        if (this.tempoBpm != this.baseTempo)
        {
            this.preparePlayback();
        }
    }

    @Override
    protected void onBeforePrepare()
    {
        // Records the tempo that the coming prepare uses, for the comparison in
        // onPracticeStarting.
        this.baseTempo = this.tempoBpm;
    }

    @Override
    protected int getBackgroundColorResId()
    {
        return R.drawable.xs_solo_practice_background;
    }

    @Override
    protected XSServiceEnums.PracticeMode getPlayMode()
    {
        return XSServiceEnums.PracticeMode.SOLO_PRACTICE;
    }

    @Override
    protected String getPlayModeName()
    {
        return "SoloPractice";
    }

    @Override
    protected int getScoreBoarderColorResId()
    {
        return R.drawable.xs_solo_practice_score_border;
    }

    @Override
    protected void addExtraViews(RelativeLayout layout)
    {
        // With no parent activity there is nothing to build views with, so no extra controls are
        // added.
        Activity activity = this.getParentRef();
        if (activity == null)
        {
            return;
        }
        else
        {
            // Sizes are copied into locals once; currentX is always read from the field because
            // each control placed moves it.
            LayoutInfo metrics = this.layoutMetrics;
            int width = (int) metrics.screenWidth;
            double widthScale = metrics.widthScale;
            double heightScale = metrics.heightScale;
            double textScale = metrics.baseUnit;
            double buttonSize = metrics.buttonSize;
            double buttonTop = metrics.buttonTop;
            double labelHeight = metrics.labelHeight;
            double labelGap = metrics.labelGap;
            double labelTextSize = metrics.textSizeSmall;
            double buttonSpacing = metrics.buttonSpacing;
            // When syncTempoText is true, a single tempo tile opens a popup; otherwise a minus
            // button, a value box and a plus button are laid out.
            if (this.syncTempoText)
            {
                // The tile is 5/3 of a button wide, so a buttonSize of 90 px gives 150 px.
                double tempoWidth = 1.6666666666666667D * buttonSize;
                this.contentLayout = new RelativeLayout(activity);
                this.contentLayout.setBackgroundResource(R.drawable.xs_change_tempo_newbg);
                this.contentLayout.setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // A tap on the tile opens or closes the tempo popup.
                                        PracticeView2.this.toggleTempoPopup();
                                    }
                                }
                        );
                // currentX moves by buttonSpacing only, never by a control's width, so
                // buttonSpacing sets the step between the left edges of consecutive controls.
                this.layoutMetrics.currentX += buttonSpacing;
                double tempoLeft = this.layoutMetrics.currentX;
                RelativeLayout.LayoutParams tempoParams = new RelativeLayout.LayoutParams((int) tempoWidth, (int) buttonSize);
                tempoParams.leftMargin = (int) this.layoutMetrics.currentX;
                tempoParams.topMargin = (int) buttonTop;
                this.container.addView(this.contentLayout, tempoParams);
                // The label sits one gap below the tile; for example, top 100, size 90 and gap 10
                // give 200.
                double labelTop = (double) tempoParams.topMargin + buttonSize + labelGap;
                TextView tempoLabel = new TextView(activity);
                tempoLabel.setText("调速");
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, colour -1 is opaque white and gravity 17
                // is Gravity.CENTER; the same values recur below.
                tempoLabel.setTextSize(0, (int) labelTextSize);
                tempoLabel.setTextColor(-1);
                tempoLabel.setGravity(17);
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams((int) tempoWidth, (int) labelHeight);
                labelParams.leftMargin = tempoParams.leftMargin;
                labelParams.topMargin = (int) labelTop;
                this.container.addView(tempoLabel, labelParams);
                this.tempoValueText = new TextView(activity);
                // Shows 56 until onPracticeResumed writes the lesson tempo.
                this.tempoValueText.setText(String.valueOf(56));
                // The text is 7/15 of buttonSize, so 90 px gives 42 px.
                this.tempoValueText.setTextSize(0, (int) (buttonSize * 0.4666666666666667D));
                this.tempoValueText.setTextColor(-1);
                this.tempoValueText.setGravity(17);
                RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
                // The number is inset by buttonSize/6 (15 px for 90), and rule 15 is
                // RelativeLayout.CENTER_VERTICAL within the tile.
                valueParams.leftMargin = (int) (5.0D * buttonSize / 30.0D);
                valueParams.addRule(15);
                this.contentLayout.addView(this.tempoValueText, valueParams);
                this.rotateIcon = new ImageView(activity);
                this.rotateIcon.setImageResource(R.mipmap.lianxi_btn_down);
                this.rotateIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                // The icon is a third of buttonSize and starts at 17/15 of it; for 90 px that is
                // 30 px at 102 px, ending at 132 px, inside the 150 px tile.
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams
                        (
                                (int) (buttonSize * 10.0D / 30.0D), (int) (buttonSize * 10.0D / 30.0D)
                        );
                iconParams.leftMargin = (int) (1.1333333333333333D * buttonSize);
                iconParams.addRule(15);
                this.contentLayout.addView(this.rotateIcon, iconParams);
                // The popup is anchored at the tile's horizontal centre and one gap below its
                // label; for example, left 200 and width 150 give x 275.
                this.createTempoPopup(activity, tempoLeft + tempoWidth / 2.0D, labelTop + labelHeight + labelGap, buttonSize, true);
            }
            else
            {
                this.subtractButton = new ImageView(activity);
                this.registerViewStates(this.subtractButton, R.mipmap.lianxi_btn_subtract_nor, R.mipmap.lianxi_btn_subtract_sel, 0);
                this.subtractButton.setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PracticeView2.this.onDecreaseClick(view);
                                    }
                                }
                        );
                // A long click starts a repeating change and the touch listener stops it, so both
                // listeners share the longPressing flag.
                this.subtractButton.setLongClickable(true);
                this.subtractButton.setOnLongClickListener
                        (
                                new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View view)
                                    {
                                        if (!PracticeView2.this.isTempoAllowed())
                                        {
                                            return false;
                                        }
                                        else
                                        {
                                            // The repeat starts only once per press; the flag is
                                            // cleared on ACTION_UP or ACTION_CANCEL below.
                                            if (!PracticeView2.this.longPressing)
                                            {
                                                PracticeView2.this.longPressing = true;
                                                // The button shows its selected image for as long as
                                                // the repeat runs.
                                                PracticeView2.this.setViewOn(view);
                                                PracticeView2.this.repeatDecreaseTempo();
                                            }

                                            return true;
                                        }
                                    }
                                }
                        );
                this.subtractButton.setOnTouchListener
                        (
                                new View.OnTouchListener()
                                {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent event)
                                    {
                                        if (!PracticeView2.this.isTempoAllowed())
                                        {
                                            return false;
                                        }
                                        else
                                        {
                                            // ACTION_UP or ACTION_CANCEL ends the repeat and
                                            // restores the normal image.
                                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                            {
                                                PracticeView2.this.longPressing = false;
                                                PracticeView2.this.setViewOff(view);
                                            }

                                            // Returning false leaves the event to the View's own
                                            // handling, which is what detects the click and
                                            // long-click above.
                                            return false;
                                        }
                                    }
                                }
                        );
                // The first step moves from the previous control to the minus button; two more
                // steps follow for the value box and the plus button.
                this.layoutMetrics.currentX += buttonSpacing;
                RelativeLayout.LayoutParams subtractParams = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
                subtractParams.leftMargin = (int) this.layoutMetrics.currentX;
                subtractParams.topMargin = (int) buttonTop;
                this.container.addView(this.subtractButton, subtractParams);
                this.tempoValueText = new TextView(activity);
                this.tempoValueText.setText(String.valueOf(56));
                // The tempo number is drawn at 1.5 times the small label size.
                this.tempoValueText.setTextSize(0, (int) (1.5D * labelTextSize));
                this.tempoValueText.setTextColor(-1);
                this.tempoValueText.setGravity(17);
                this.tempoValueText.setBackground(ContextCompat.getDrawable(activity, R.drawable.xs_tempo_background));
                this.layoutMetrics.currentX += buttonSpacing;
                RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
                valueParams.leftMargin = (int) this.layoutMetrics.currentX;
                valueParams.topMargin = (int) buttonTop;
                this.container.addView(this.tempoValueText, valueParams);
                TextView speedLabel = new TextView(activity);
                speedLabel.setText("速度");
                speedLabel.setTextSize(0, (int) labelTextSize);
                speedLabel.setTextColor(-1);
                speedLabel.setGravity(17);
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams
                        (
                                (int) buttonSize, (int) labelHeight
                        );
                labelParams.leftMargin = valueParams.leftMargin;
                // The "速度" label sits under the value box: box top + buttonSize + labelGap.
                labelParams.topMargin = (int) ((double) valueParams.topMargin + buttonSize + labelGap);
                this.container.addView(speedLabel, labelParams);
                this.plusButton = new ImageView(activity);
                this.registerViewStates(this.plusButton, R.mipmap.lianxi_btn_plus_nor, R.mipmap.lianxi_btn_plus_sel, 0);
                this.plusButton.setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PracticeView2.this.onIncreaseClick(view);
                                    }
                                }
                        );
                this.plusButton.setLongClickable(true);
                this.plusButton.setOnLongClickListener
                        (
                                new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View view)
                                    {
                                        if (!PracticeView2.this.isTempoAllowed())
                                        {
                                            return false;
                                        }
                                        else
                                        {
                                            // This mirrors the minus button but runs
                                            // repeatIncreaseTempo; both buttons share one
                                            // longPressing flag, so only one repeat can run at a
                                            // time.
                                            if (!PracticeView2.this.longPressing)
                                            {
                                                PracticeView2.this.longPressing = true;
                                                PracticeView2.this.setViewOn(view);
                                                PracticeView2.this.repeatIncreaseTempo();
                                            }

                                            return true;
                                        }
                                    }
                                }
                        );
                this.plusButton.setOnTouchListener
                        (
                                new View.OnTouchListener()
                                {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent event)
                                    {
                                        if (!PracticeView2.this.isTempoAllowed())
                                        {
                                            return false;
                                        }
                                        else
                                        {
                                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                            {
                                                // Clears the repeat and restores the normal image
                                                // when the finger lifts or the gesture is cancelled.
                                                PracticeView2.this.longPressing = false;
                                                PracticeView2.this.setViewOff(view);
                                            }

                                            return false;
                                        }
                                    }
                                }
                        );
                this.layoutMetrics.currentX += buttonSpacing;
                RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams((int) buttonSize, (int) buttonSize);
                plusParams.leftMargin = (int) this.layoutMetrics.currentX;
                plusParams.topMargin = (int) buttonTop;
                this.container.addView(this.plusButton, plusParams);
            }

            // Both panel dimensions scale with heightScale to keep the 230:130 shape, and the
            // right edge sits 40·widthScale from the screen edge.
            double scoreWidth = 230.0D * heightScale;
            double scoreHeight = 130.0D * heightScale;
            double scoreRight = (double) width - 40.0D * widthScale;
            // Centres the panel vertically on the button row; with heightScale 1, buttonSize 90
            // and buttonTop 20, the panel's top is 0.
            double scoreTop = (buttonSize - scoreHeight) / 2.0D + buttonTop;
            this.hintIcon2 = new ImageView(activity);
            this.hintIcon2.setImageResource(R.mipmap.moshi_icon_score);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) scoreWidth, (int) scoreHeight);
            iconParams.leftMargin = (int) (scoreRight - scoreWidth);
            iconParams.topMargin = (int) scoreTop;
            this.container.addView(this.hintIcon2, iconParams);
            TextView highScoreLabel = new TextView(activity);
            highScoreLabel.setText("最高分");
            highScoreLabel.setTextSize(0, (int) labelTextSize);
            highScoreLabel.setTextColor(-1);
            highScoreLabel.setGravity(17);
            highScoreLabel.setPadding((int) (5.0D * widthScale), 0, 0, (int) (heightScale * 5.0D));
            // The panel is split with 10/23 for the label on the left and 13/23 for the score on
            // the right; a 230 px panel gives 100 px and 130 px.
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams((int) (10.0D * scoreWidth / 23.0D), (int) scoreHeight);
            labelParams.leftMargin = iconParams.leftMargin;
            labelParams.topMargin = iconParams.topMargin;
            this.container.addView(highScoreLabel, labelParams);
            this.highScoreView = new TextView(activity);
            this.highScoreView.setTextSize(0, (int) (38.0D * textScale));
            this.highScoreView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            this.highScoreView.setTextColor(-1);
            this.highScoreView.setGravity(17);
            this.highScoreView.setPadding(0, 0, 0, (int) (heightScale * 5.0D));
            RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams((int) (13.0D * scoreWidth / 23.0D), (int) scoreHeight);
            scoreParams.leftMargin = (int) (scoreRight - 13.0D * scoreWidth / 23.0D);
            scoreParams.topMargin = (int) scoreTop;
            this.container.addView(this.highScoreView, scoreParams);
        }
    }

    @Override
    protected void onPracticeResumed()
    {
        // Takes the lesson tempo and caps it at 92; for example, 120 becomes 92 and 80 stays 80.
        // This relies on addExtraViews having created tempoValueText.
        this.tempoBpm = (int) this.currentLesson.tempo;
        if (this.tempoBpm > 92)
        {
            this.tempoBpm = 92;
        }
        this.tempoValueText.setText(String.valueOf(this.tempoBpm));
        if (this.syncTempoText)
        {
            // In sync mode the popup's tempoText shows the same number as the value box.
            this.tempoText.setText(this.tempoValueText.getText());
        }
    }

    @Override
    protected void onPracticeFinished()
    {
        final Activity activity = this.getParentRef();
        if (activity == null)
        {
            return;
        }
        else
        {
            // Turns on setScoreSrollable before the result dialog appears.
            this.setScoreSrollable(true);
            final AlertDialog dialog = (new AlertDialog.Builder(activity)).create();
            // Whether a tap outside closes the dialog follows Config.verbose.
            dialog.setCanceledOnTouchOutside(com.zennolia.xsrmservice.Config.verbose);
            dialog.show();
            Window window = dialog.getWindow();
            // A transparent background lets the layout's own background show. The custom layout is
            // set after show(), once the dialog has built its own content, so it replaces that
            // content.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setContentView(R.layout.xs_dialog_solo_score);
            Button tryAgainButton = (Button) window.findViewById(R.id.xs_btnTryAgain);
            Button exitButton = (Button) window.findViewById(R.id.xs_btnExit);
            ((TextView) window.findViewById(R.id.xs_tvScore)).
                    setText(String.valueOf((int) this.currentResult.total_score));
            final Button[] buttons = new Button[]{tryAgainButton, exitButton};
            final ImageView noteView = (ImageView) window.findViewById(R.id.xs_ivNote);
            final TextView fengView = (TextView) window.findViewById(R.id.xs_tvFeng);
            final TextView scoreView = (TextView) window.findViewById(R.id.xs_tvScore);
            // Posting defers the resize until after this method returns, so it runs on views
            // already attached to the shown dialog.
            noteView.post(new ResizeRunnable(this, noteView, fengView, scoreView, buttons));
            tryAgainButton.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View clicked)
                                {
                                    dialog.dismiss();
                                    // Retry closes the dialog before starting a new practice run
                                    // on this same screen.
                                    PracticeView2.this.startPractice();
                                }
                            }
                    );
            exitButton.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View clicked)
                                {
                                    dialog.dismiss();
                                    // The parent may be gone by the time Exit is tapped, so
                                    // finish() is only called when a reference is still held.
                                    Activity parentActivity = PracticeView2.this.getParentRef();
                                    if (parentActivity != null)
                                    {
                                        parentActivity.finish();
                                    }
                                }
                            }
                    );
        }
    }
}
