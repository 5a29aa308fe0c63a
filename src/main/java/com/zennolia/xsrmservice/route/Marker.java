/*
 * Holds one marker's detection data in public fields and orders two markers by frame, then by
 * their sequence number within that frame.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.List;
import java.util.Set;

public class Marker {
    private static long nextId = -1;

    public Marker() {
        nextId++;
    }

    public List<Integer> indices = null;

    public Set<Integer> keys = null;

    public double weight = 0;

    /**
     * 起始时间。
     */
    public long start = 0;

    public boolean hidden = false;

    public boolean locked = false;

    public int state = -1;

    public long frame = 0;

    /**
     * 同一帧内的序号。
     */
    public int sub = 0;

    public short kind = 0;

    public SparseArray<PitchDetector.Candidate> entries = null;

    public double ratio = 0;

    public int count = 0;

    /**
     * 按帧和帧内序号计算两个标记的先后差值，每帧按2048个单位计。
     */
    public static long compare(Marker left, Marker right) {
        // Frame 5 sub 3 against frame 4 sub 10 gives 2048 - 7 = 2041, so a positive result means
        // left comes later.
        return (left.frame - right.frame) * 2048 + (left.sub - right.sub);
    }
}
