/*
 * Static tables for pitch letters and beat weights, plus per-bar spacing ratios derived from the
 * widths of the first eight bars.
 */
package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreStats { 
    public static Map<String, Integer> pitchOffsets = new HashMap<String, Integer>() {
        {
            // Letters C through B map to 1 through 7, and U maps to 0.
            put("C", 1); put("D", 2); put("E", 3); put("F", 4);
            put("G", 5); put("A", 6); put("B", 7); put("U", 0);
        }
    };

    public static List<Double> beatWeights = new ArrayList<Double>() {
        {
            add(0.0); add(0.0); add(1.0); add(1.0);
            add(0.0); add(1.0); add(1.0); add(1.0);
        }
    };

    public static List<Double> spacings = new ArrayList<>();
    public static double averageWidth = 0.0;
    public static List<PathHolder> bars;

    /**
     * Requires bars to hold at least eight entries. A bar narrower than the average gets average /
     * width, for example average 20 and width 10 give 2.0; the others get 1.0.
     */
    public static void computeSpacings() {
        int i;

        double total = 0.0;
        for (i = 0; i <= 7; i++) {
            total += bars.get(i).path.matrix.width();
        }

        averageWidth = total / 8;
        for (i = 0; i <= 7; i++) {
            double width = bars.get(i).path.matrix.width();
            if (width < averageWidth)
                spacings.add(averageWidth / width);
            else
                spacings.add(1.0);
        }
    }
}
