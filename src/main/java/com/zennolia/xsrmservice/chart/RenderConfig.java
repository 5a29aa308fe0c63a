/*
 * Static, mutable rendering settings; SceneRenderer picks its draw path by renderMode == 3 and
 * uses defaultSize as a fallback width.
 */
package com.zennolia.xsrmservice.chart;

public class RenderConfig {
    public static int renderMode = 0;
    public static double edgeRatio = 0.3;
    public static double pivotRatio = 0.2;
    public static double baseScale = 1.0;
    public static double maxScale = 1.0;
    public static double minScale = 1.0;
    public static double defaultSize = 25.0;
}
