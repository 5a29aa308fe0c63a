package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Short tip on a given background that fades and then closes by itself.
 */
public class TipPopup extends SelectHandModeTipPopup {

    /**
     * Closes after 3000 ms.
     */
    public TipPopup(Context context, Drawable background, String text) {
        super(context, text, background);
    }

    /**
     * Closes after duration ms.
     */
    public TipPopup(Context context, int duration, Drawable background, String text) {
        super(context, duration, text, 0);
        tipView.setBackground(background);
    }
}
