/*
 * Holds a span of milliseconds with its tracks; the duration counts whole seconds inclusively, so
 * 0 to 2500 gives 3.
 */
package com.zennolia.xsrmservice.route;

import java.util.ArrayList;
import java.util.List;

 public class TimeSpan {
    public long startTime;
    public long endTime;
    public List<Track> segments = new ArrayList<>();

    public long getDurationSeconds() {
        return endTime/1000 -startTime/1000+1;
    }
}
