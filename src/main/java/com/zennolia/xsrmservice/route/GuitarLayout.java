package com.zennolia.xsrmservice.route;

import android.graphics.Point;

public class GuitarLayout {
    /**
     * Point fields are public, so a write here changes the value for every reader.
     */
    public static final Point ORIGIN = new Point(50, 236);
}
