/*
 * An indexed node linking the tempo matchers before and after it, plus a depth.
 */
package com.zennolia.xsrmservice;

public class LinkedSegment {
    public int depth;
    public TempoMatcher before = null;
    public TempoMatcher after = null;
    public int index = -1;

    public LinkedSegment(int index)
    {
        this.index = index;
    }
}
