/*
 * Turns doubles into BigDecimal through their decimal strings, so 0.1 counts as exactly 0.1; div
 * rounds half-up to 10 places, and mul multiplies exactly before converting back.
 */
package com.sysavan.biggerteaching.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic for screen ratios, e.g. div(16, 9) = 1.7777777778.
 */
public class ArithUtils {
    private static final int DIV_SCALE = 10;

    public static double div(double v1, double v2) {
        return new BigDecimal(Double.toString(v1))
                .divide(new BigDecimal(Double.toString(v2)), DIV_SCALE, RoundingMode.HALF_UP).doubleValue();
    }

    public static double mul(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
    }
}
