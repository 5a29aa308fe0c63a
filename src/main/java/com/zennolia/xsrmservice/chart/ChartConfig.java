/*
 * Static, process-wide chart settings plus two checks on a ChartSeries: isFiltered hides series by
 * the current mode, and isSpecialType tests typeId against a fixed set of values.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

public class ChartConfig {
    public static boolean[] flags;
    public static boolean enabled;
    public static int accentColor = Color.rgb(27, 188, 255);
    public static Set<Integer> activeIndexes = new HashSet<>();
    public static int mode = 3;

    /**
     * Only modes 1 and 2 filter, each asking the series whether it is visible at that same number;
     * mode 3, the initial value, and any other mode filter nothing.
     */
    public static boolean isFiltered(ChartSeries series) {
        if (mode == 1 && !series.isVisibleAt(1)) {
            return true;
        }
        if (mode == 2 && !series.isVisibleAt(2)) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialType(ChartSeries series) {
        return series.typeId == 5 || series.typeId == 7 || series.typeId == 11 || series.typeId == 22 || series.typeId == 31 || series.typeId == 43 || series.typeId == 53 || series.typeId == 13 || series.typeId == 14;
    }
}
