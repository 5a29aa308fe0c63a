/*
 * Minimal popup subclass that supplies no content view and no show or dismiss animation or
 * animator: each of these factory methods returns null and so leaves the choice to the base class.
 */
package com.zennolia.xsrmservice.holy.popup.widget;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import razerdp.basepopup.BasePopupWindow;

public class QuickPopup extends BasePopupWindow {

    public QuickPopup(Context context) {
        super(context);
    }

    /**
     * Returns null, so this popup provides no layout of its own.
     */
    public View onCreateContentView() {
        return null;
    }

    @Override
    public void onViewCreated(View contentView) {
        // always throws NullPointerException
        throw null;
    }

    @Override
    protected Animator onCreateDismissAnimator() {
        return null;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return null;
    }

    @Override
    protected Animator onCreateShowAnimator() {
        return null;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return null;
    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the base class cleanup.
        super.onDestroy();
    }
}
