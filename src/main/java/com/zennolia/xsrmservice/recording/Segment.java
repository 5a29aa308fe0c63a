/*
 * One fixed-size block of shorts with its start time and the peak marks AudioProcessor adds; a
 * static counter gives ids 0, 1, 2 in creation order across all segments.
 */
package com.zennolia.xsrmservice.recording;

import android.util.SparseArray;

import java.util.List;

public class Segment {
    public long id = -1;
    public long startTime = 0;
    public double rmsLevel = 0;
    public short[] samples = null;
    public List<Integer> peakPositions = null;
    public SparseArray<Short> peakSamples = null;

    private static long globalSegmentId = -1;

    public Segment(int segmentSize, long startTimestamp) {
        id = ++globalSegmentId;
        samples = new short[segmentSize];
        startTime = startTimestamp;
    }
}
