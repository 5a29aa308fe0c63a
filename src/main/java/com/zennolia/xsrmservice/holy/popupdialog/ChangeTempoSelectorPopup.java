/*
 * Shows a speed label between add and subtract buttons over a background image, and scales from
 * and toward its top centre when shown and dismissed. The constructor only finds views. Callers
 * attach button behaviour through setAddListeners and setSubListeners and style the label and
 * background through the other setters. A back press or an outside touch goes to the optional
 * listener once the base class has handled it.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * 顶部切换速度
 */
public class ChangeTempoSelectorPopup extends BasePopupWindow {
    ImageView subButton, addButton,bgImage;
    TextView speedText;
    /**
     * The constructor does not set this. While it is null, back press and outside touch only close
     * the popup.
     */
    public TempoListener listener;

    /**
     * Each method's boolean becomes the return value of onBackPressed or onOutSideTouch.
     */
    public interface TempoListener {
        boolean onAdd();

        boolean onSub();
    }

    public ChangeTempoSelectorPopup(Context context) {
        super(context);
        setContentView(onCreateContentView());
        this.subButton=findViewById(R.id.sub);
        this.speedText=findViewById(R.id.speed);
        this.addButton=findViewById(R.id.add);

        this.bgImage=findViewById(R.id.img_bg);
    }

    public void setSpeedStyle(Drawable background,int textColor){
        this.speedText.setBackground(background);
        this.speedText.setTextColor(textColor);
    }

    /**
     * All three listeners go on the add button, and each call replaces the ones set before;
     * setSubListeners does the same for the subtract button.
     */
    public void setAddListeners(View.OnClickListener onClickListener,View.OnLongClickListener onLongClickListener,View.OnTouchListener onTouchListener){
        this.addButton.setOnClickListener(onClickListener);
        this.addButton.setOnLongClickListener(onLongClickListener);
        this.addButton.setOnTouchListener(onTouchListener);
    }

    public void setSubListeners(View.OnClickListener onClickListener,View.OnLongClickListener onLongClickListener,View.OnTouchListener onTouchListener){
        this.subButton.setOnClickListener(onClickListener);
        this.subButton.setOnLongClickListener(onLongClickListener);
        this.subButton.setOnTouchListener(onTouchListener);
    }

    public void setBgResource(int resId){
        this.bgImage.setImageResource(resId);
    }

    /**
     * Back press and a tap outside close the popup (as the base does), then tell the listener: back
     * press its onSub, the tap outside its onAdd.
     */
    @Override
    public boolean onBackPressed() {
        // Short-circuit order: the listener is asked only when the base returns true, and its
        // answer then becomes the result. With no listener, the base result stands; onOutSideTouch
        // follows the same rule.
        return super.onBackPressed() && (listener==null||listener.onSub());
    }

    @Override
    public boolean onOutSideTouch(android.view.MotionEvent event, boolean touchInBackground, boolean isPressed) {
        return super.onOutSideTouch(event, touchInBackground, isPressed) && (listener==null||listener.onAdd());
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.change_tempo_select_layout);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // Scales both axes from full size down to 1%, pivoting on the horizontal centre and top
        // edge, over 250 ms; fill-after keeps the shrunken state at the end.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.01f, 1, 0.01f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                , ScaleAnimation.RELATIVE_TO_SELF, 0.0f);

        scaleAnimation.setDuration(250);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // The reverse of the dismiss animation: 1% up to full size around the same pivot.
        // Fill-before applies the 1% scale before the first frame, so the popup does not flash at
        // full size.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.01f, 1, 0.01f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                , ScaleAnimation.RELATIVE_TO_SELF, 0.0f);

        scaleAnimation.setDuration(250);
        scaleAnimation.setFillBefore(true);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }


    /**
     * These getters return the raw views for callers that need more than the setters give.
     */
    public ImageView getAddView() {
        return addButton;
    }

    public ImageView getSubView() {
        return subButton;
    }

    public TextView getSpeedView() {
        return speedText;
    }
}
