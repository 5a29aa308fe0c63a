/*
 * Bundles an event list, a beat map, statistics and a start time; rate and index stay -1 until
 * they are assigned.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import java.util.List;

public class TrackState2 {
    public List<BeatEvent> events;
    public SparseArray<Integer> beatMap;
    public long startTime = -1;
    public int rate = -1;
    public int index = -1;
    public PitchStats stats = null;

    public TrackState2(long startTime) {
        this.startTime = startTime;
    }
}
