package com.zennolia.xsrmservice.route;

import android.graphics.Point;

public class VoiceLayout {
    /**
     * Shared Point with public mutable fields; changing it affects every user.
     */
    public static final Point ORIGIN = new Point(50, 210);
}
