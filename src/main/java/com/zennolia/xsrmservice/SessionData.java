package com.zennolia.xsrmservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data for one detected event, with per-index peak info.
 */
 public class SessionData {
    /** Monotonic sequencing counter. */
    private static long nextId = -1;

    public  List<PeakInfo> peaks= new ArrayList<>();
    public int bestIndex= -1;
    public List<Object> payload=new ArrayList<>();
    public long startTick;
    public Set<Integer> detectedKeys;
    public Set<Integer> expectedKeys;
    public double confidence;
    /**
     * Each instance takes the next value from a static counter, so the first id after a reset is
     * 0.
     */
    public long id = ++nextId;

    /** Reset global ID sequence. */
    public static void resetIdCounter() { nextId = -1; }

    /** Peak strength for a given index. */
    public double strengthOf(int index) {
        // Linear scan in which the first matching index wins. Returns 0.0 when no peak has that
        // index.
        int sz = peaks.size();
        for (int idx = 0; idx < sz; idx++) {
            PeakInfo e = peaks.get(idx);
            if (e.index == index) return e.strength;
        }
        return 0.0;
    }

    /** Peak duration for a given index. */
    public double durationOf(int index) {
        int sz = peaks.size();
        for (int idx = 0; idx < sz; idx++) {
            PeakInfo e = peaks.get(idx);
            if (e.index == index) return e.duration;
        }
        return 0.0;
    }
}
