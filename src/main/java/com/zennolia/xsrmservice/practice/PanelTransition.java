/*
 * Holds a panel layout with a pair of 250 ms scale animations that grow it in and shrink it out
 * around its horizontal centre. The panel field must be set before hide, show, reset or an
 * animation runs, because each of them uses it. show and reset change visibility at once without
 * animating. hide plays the shrink animation, and its end listener hides the panel. The two popup
 * fields are stored here alongside the panel.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectPhrasePopup;

public class PanelTransition {

    public RelativeLayout panel;
    public Animation showAnimation;
    public Animation hideAnimation;
    public boolean visible = true;
    public SelectHandModePopup handModePopup;
    public SelectPhrasePopup phrasePopup;

    public PanelTransition(boolean visible) {
        setupAnimations(visible);
    }

    private void setupAnimations(boolean visible) {
        // The pivot is the top edge (0) when visible is true and the bottom edge (1) otherwise, so
        // the panel grows from, and collapses toward, that edge.
        float pivotY = visible ? 0f : 1f;
        showAnimation = new ScaleAnimation(0.01f, 1.0f, 0.01f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY);
        showAnimation.setDuration(250);
        showAnimation.setFillBefore(true);
        showAnimation.setFillAfter(true);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationStart(Animation animation) {
                // Showing the panel and raising it at the start lets the grow animation play on a
                // visible panel drawn above its siblings.
                panel.setVisibility(View.VISIBLE);
                panel.bringToFront();
            }
            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        hideAnimation = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY);
        hideAnimation.setDuration(250);
        hideAnimation.setFillBefore(false);
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation first drops the fill-after shrunken state, so the panel
                // is hidden at full size and at alpha 1, ready for the next show.
                panel.clearAnimation();
                panel.invalidate();
                panel.setVisibility(View.GONE);
                panel.setAlpha(1.0f);
            }
        });
        this.visible = visible;
    }

    public void hide() {
        panel.startAnimation(hideAnimation);
    }

    public void setVisible(boolean visible) {
        // Animations are rebuilt only when the flag changes, which is what moves the pivot to the
        // other edge.
        if (this.visible != visible) {
            setupAnimations(visible);
        }
    }

    public boolean isVisible() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Drops any running animation and leaves the panel hidden, as a finished hide() does.
     */
    public void reset() {
        panel.clearAnimation();
        panel.setVisibility(View.GONE);
        panel.setAlpha(1.0f);
    }

    public void show() {
        panel.clearAnimation();
        panel.invalidate();
        panel.setVisibility(View.VISIBLE);
        panel.setAlpha(1.0f);
    }
}
