/*
 * Plain holder of skin settings for a practice screen's tempo area, filled in field by field by
 * screen constructors such as the teaching score view.
 */
package com.zennolia.xsrmservice.practice;

import android.graphics.Color;

import com.zennolia.xsrmservice.R;

public class ButtonStyle {
    public int imageRes = R.mipmap.popup_img_bg;
    public int defaultIndex = -1;
    public int tintColor = Color.WHITE;
    public String textColorHex = "#333333";
    public int backgroundRes;
    /**
     * Defaults to 0, unlike defaultIndex; a screen wanting -1 here sets it itself, as the teaching
     * score view does.
     */
    public int selectedIndex;
    public ViewMargins buttonStyle;
    public int tempoBackgroundRes;
    public int tempoColor;
    public ViewMargins plusButtonStyle;
    public int confirmBackground;
    public int countTextBackground;
}
