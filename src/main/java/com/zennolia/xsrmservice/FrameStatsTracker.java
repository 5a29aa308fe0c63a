/*
 * Watches int keys reported frame by frame in a Marker and confirms the ones that keep
 * reappearing. Each update refreshes a time-to-live for every key seen, counts repeat sightings
 * and adds the candidate's frequency and strength to a running accumulator. It then ages all live
 * keys and forgets those whose time-to-live runs out. A key that reaches seven repeat sightings
 * goes into confirmedKeys and is ignored from then on.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.route.Marker;

import java.util.HashSet;
import java.util.Set;

public class FrameStatsTracker {

    class Accumulator {
        public double total = 0;
        public double secondTotal = 0;
        public int count = 0;
    }

    /**
     * Sums persist after a key expires and are cleared only by reset, so getAverage covers every
     * sighting from the last reset until confirmation.
     */
    private void accumulate(int keyIndex, PitchDetector.Candidate candidate) {
        Accumulator accumulator = accumulators.get(keyIndex, null);
        if (accumulator == null) {
            accumulator = new Accumulator();
            accumulators.put(keyIndex, accumulator);
        }
        accumulator.total += candidate.freq;
        accumulator.secondTotal += candidate.strength;
        ++accumulator.count;
    }

    /**
     * Mean frequency over the accumulated sightings, or 0 for a key never seen.
     */
    public double getAverage(int keyIndex) {
        Accumulator accumulator = accumulators.get(keyIndex, null);
        if (accumulator == null)
            return 0;
        return accumulator.total/accumulator.count;
    }

    public double getSecondTotal(int keyIndex) {
        Accumulator accumulator = accumulators.get(keyIndex, null);
        if (accumulator == null)
            return 0;
        return accumulator.secondTotal;
    }

    private SparseIntArray ttlCounts = new SparseIntArray();
    private SparseIntArray hitCounts = new SparseIntArray();
    private SparseArray<Accumulator> accumulators = new SparseArray<Accumulator>();
    public Set<Integer> confirmedKeys = new HashSet<Integer>();
    private Set<Integer> expiredKeys = new HashSet<Integer>();

    public void reset() {
        ttlCounts.clear();
        hitCounts.clear();
        confirmedKeys.clear();
        accumulators.clear();
    }

    public void update(Marker marker) {
        int count = marker.entries.size();
        for(int i = 0; i < count; ++i) {
            int keyIndex = marker.entries.keyAt(i);
            if (confirmedKeys.contains(keyIndex)) continue;

            PitchDetector.Candidate candidate = marker.entries.valueAt(i);
            // A first sighting, or one after expiry, restarts the life at 5 but earns no hit.
            if (ttlCounts.get(keyIndex, 0) == 0) {
                ttlCounts.put(keyIndex, 5);
                accumulate(keyIndex, candidate);
            } else {
                ttlCounts.put(keyIndex, 5);
                accumulate(keyIndex, candidate);
                int hitCount = hitCounts.get(keyIndex, 0) + 1;
                hitCounts.put(keyIndex, hitCount);
                if (hitCount == 7) {
                    confirmedKeys.add(keyIndex);
                }
            }
        }
        expiredKeys.clear();
        count = ttlCounts.size();
        for(int i = 0; i < count; ++i) {
            int keyIndex = ttlCounts.keyAt(i);
            // A key set to 5 is already at 4 after its own update, so four updates in a row
            // without it remove it along with its hit count.
            int ttl = ttlCounts.valueAt(i) - 1;
            if (ttl == 0) {
                expiredKeys.add(keyIndex);
            } else {
                ttlCounts.put(keyIndex, ttl);
            }
        }
        for(int key : expiredKeys) {
            ttlCounts.delete(key);
            hitCounts.delete(key);
        }
    }
}
