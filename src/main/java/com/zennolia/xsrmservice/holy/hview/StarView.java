package com.zennolia.xsrmservice.holy.hview;

import android.widget.RelativeLayout;

/**
 * Star effect control of one score row; it keeps the row layout the stars belong in.
 */
public class StarView {
    final RelativeLayout container;

    public StarView(RelativeLayout container) {
        this.container = container;
    }
}
