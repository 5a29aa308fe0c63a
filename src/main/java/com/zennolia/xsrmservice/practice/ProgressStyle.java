/*
 * Holds background and foreground resource ids plus a color for a progress bar.
 */
package com.zennolia.xsrmservice.practice;

public class ProgressStyle {
    public int backgroundRes;
    public int foregroundRes;
    public int color;
}
