/*
 * Shows a short text tip on a background and closes itself. Each constructor fills in the tip,
 * starts an alpha animation from 1 to 0.8 on it, and dismisses the popup when that animation ends.
 * One constructor takes any drawable and uses a fixed 3000 ms. The other takes the duration and
 * picks one of two background resources from a type code.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 *重新选择手型 后的提示信息
 */
public class SelectHandModeTipPopup extends BasePopupWindow {




    /**
     * The only view the class touches. Both constructors set its text and background before the
     * animation starts.
     */
    TextView tipView;


    /**
     * The drawable is applied as given as the tip's background.
     */
    public SelectHandModeTipPopup(Context context, String text, Drawable drawable) {
        super(context);
        setContentView(g());

        tipView = findViewById(R.id.hands_mode_tip);
        tipView.setText(text);

        tipView.setBackground(drawable);


        // Fades from full opacity to 0.8 over 3000 ms, so the tip stays readable. dismiss() runs when
        // the animation ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, "alpha", 1f,0.8f);
        animator.setDuration(3000L);
        animator.start();
        // Only onAnimationEnd does anything; the other three callbacks are empty.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }



    /**
     * duration is in milliseconds, as passed to setDuration. type 0 picks r_000000_r90_90, and
     * every other value, negative ones included, picks r_ff844d_r90_90.
     */
    public SelectHandModeTipPopup(Context context, int duration, String text, int type) {
        super(context);
        setContentView(g());

        tipView = findViewById(R.id.hands_mode_tip);
        tipView.setText(text);


        switch (type){
            case 0:
                tipView.setBackground(context.getResources().getDrawable(R.drawable.r_000000_r90_90));
                break;
            default:
                tipView.setBackground(context.getResources().getDrawable(R.drawable.r_ff844d_r90_90));
                break;
        }




        // Same fade as the other constructor: it ends at 0.8 alpha rather than 0, then calls
        // dismiss().
        ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, "alpha", 1f,0.8f);
        animator.setDuration(duration);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }



    /**
     * Inflates select_hand_mode_popup; both constructors use it.
     */
    public View g() {
        return createPopupById(R.layout.select_hand_mode_popup);
    }

}
