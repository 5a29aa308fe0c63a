package com.zennolia.xsrmservice.chart;

/**
 * How a series type follows the row transform when drawn (Stroke.drawAnimated): horizontal and
 * vertical say which parent scales an axis takes, uniform keeps the aspect ratio, and alignEnd
 * pins the stroke at the row's start margin.
 */
public class ClipRegion {
    public boolean horizontal;
    public boolean vertical;
    public boolean uniform;
    public boolean alignEnd;

    public ClipRegion(boolean horizontal, boolean vertical, boolean uniform, boolean alignEnd) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.uniform = uniform;
        this.alignEnd = alignEnd;
    }

    public ClipRegion(ClipRegion other) {
        this(other.horizontal, other.vertical, other.uniform, other.alignEnd);
    }
}
