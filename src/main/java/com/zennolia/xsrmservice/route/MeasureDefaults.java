package com.zennolia.xsrmservice.route;

import android.graphics.Point;

/**
 * Holds one shared constant Point with x 80 and y 210.
 */
public class MeasureDefaults {

    public static final Point DEFAULT_SIZE = new Point(80, 210);
}
