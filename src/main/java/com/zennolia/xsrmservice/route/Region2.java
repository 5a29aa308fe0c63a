package com.zennolia.xsrmservice.route;

/**
 * A region between two measurements, each given by its start and end.
 */
public class Region2 {
    public int firstStart;
    public int firstEnd;
    public int lastStart;
    public int lastEnd;

    public Region2(int firstStart, int firstEnd, int lastStart, int lastEnd) {
        this.firstStart = firstStart;
        this.firstEnd = firstEnd;
        this.lastStart = lastStart;
        this.lastEnd = lastEnd;
    }

    /** Equal for regions with the same four positions. */
    public String getKey() {
        return firstStart + "," + firstEnd + "," + lastStart + "," + lastEnd;
    }
}
