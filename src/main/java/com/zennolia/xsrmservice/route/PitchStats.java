package com.zennolia.xsrmservice.route;

/**
 * Counts of one practice pass by kind of error, with its time span (whole seconds as text) and
 * the recording path.
 */
public class PitchStats {
    public String startTime;
    public String endTime;
    public int errorCount;
    public int timingCount;
    public int mildPitchCount;
    public int severePitchCount;
    public int correctionCount;
    public int extraInputCount;
    public int missingCount;
    public String path;
    /** Ordinal of the practice mode. */
    public int pathName;
}
