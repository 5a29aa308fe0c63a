/*
 * Keeps per-note counts over a list of Marker segments and derives from them the notes currently
 * accepted. refreshNotes adds counts for pinned notes, while decayNotes and removeLastSegment
 * lower counts. After lowering, trimNoteCache keeps only notes whose count is close enough to
 * maxCount, so recomputeMaxCount must run before it. noteIds is rebuilt from noteCounts by
 * rebuildNoteList and trimNoteCache. An optional history of other caches supplies lowerBound and
 * the note union that removeHistory uses.
 */
package com.zennolia.xsrmservice.route;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NoteCache {
    /**
     * Counts caches constructed in the process; the value is not stored on the instance.
     */
    private static long idCounter = -1;
    public boolean changed;
    public SparseArray<Double> weights;
    public long offset = 0;
    public List<Marker> segments = new ArrayList<>();
    public SparseArray<Integer> segmentCounts = new SparseArray<>();
    public List<NoteCache> history = null;
    public int upperIndex = -1;
    public long upperBound = 0;
    public long lowerBound = 0;
    public SparseArray<Double> scores = new SparseArray<>();
    public boolean strict;
    public Set<Integer> removedNotes = new HashSet<>();
    public List<Integer> noteIds = new ArrayList<>();
    public SparseIntArray noteCounts = new SparseIntArray();
    public int maxCount = 1;
    public Set<Integer> pinnedNotes = new HashSet<>();
    public int minCount = 1;
    public int lowerIndex = -1;

    public NoteCache() {
        idCounter++;
    }

    /**
     * Checks every note listed by the other cache against this cache's counts. When strict is off,
     * notes whose rounded segments-per-occurrence average in the other cache is below 15 are
     * exempt. Returns true when no required note is missing, including when the other list is
     * empty.
     */
    public boolean isCompatibleWith(NoteCache other) {
        int size = other.noteIds.size();
        for (int i = 0; i < size; i++) {
            int noteNum = other.noteIds.get(i).intValue();
            if (!this.strict) {
                Integer segmentCount = other.segmentCounts.get(noteNum, 0);
                int noteCount = other.noteCounts.get(noteNum, 0);
                // Rounds to the nearest integer: 40 segments over 3 occurrences gives 13.33 + 0.5,
                // truncated to 13, so that note is exempt. A note with no count averages 0.
                int average = noteCount > 0 ? (int) ((((double) segmentCount.intValue()) / noteCount) + 0.5d) : 0;
                // notes with a low average are not required to be present
                if (((double) average) < 15.0d) {
                    continue;
                }
            }
            if (this.noteCounts.indexOfKey(noteNum) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries to admit each pinned note that has no count yet. A forward run of 4 or more admits the
     * note with its total. A shorter run of at least 2 can still admit it when the note number 12
     * higher is already counted and a backward scan of the given list adds enough.
     */
    public void refreshNotes(List<Marker> list) {
        Iterator<Integer> it = this.pinnedNotes.iterator();
        int added = 0;
        while (it.hasNext()) {
            int noteNum = it.next().intValue();
            if (this.noteCounts.indexOfKey(noteNum) < 0) {
                // forward scan: length of the first run containing the note and total occurrences
                int size = this.segments.size();
                int runCount = 0;
                int totalCount = 0;
                int runEnded = 0;
                int missCount = 0;
                // Before the run starts, a second segment without the note ends the scan. After a
                // run of at least 4 the run is closed and later hits only raise the total, while a
                // shorter run stops the scan.
                for (int index = 0; index < size; index++) {
                    if (this.segments.get(index).keys.contains(Integer.valueOf(noteNum))) {
                        if (runEnded == 0) {
                            runCount++;
                        }
                        totalCount++;
                    } else if (runCount == 0) {
                        missCount++;
                        if (missCount == 2) {
                            break;
                        }
                    } else if (runEnded == 0) {
                        if (runCount >= 4) {
                            runEnded = 1;
                        } else {
                            break;
                        }
                    }
                }
                Pair pair = new Pair(Integer.valueOf(runCount), Integer.valueOf(totalCount));
                if (((Integer) pair.first).intValue() >= 4) {
                    this.noteCounts.put(noteNum, ((Integer) pair.second).intValue());
                    added = 1;
                } else if (this.noteCounts.indexOfKey(noteNum + 12) >= 0 && ((Integer) pair.first).intValue() >= 2) {
                    // backward scan over the given markers
                    Pair reversePair = new Pair(0, 0);
                    if (list != null) {
                        int reverseMisses = 0;
                        int reverseRunEnded = 0;
                        int reverseTotal = 0;
                        int reverseRunCount = 0;
                        // Mirrors the forward scan from the newest marker backwards; a null list
                        // leaves both counts at 0, so nothing is admitted this way.
                        for (int index = list.size() - 1; index >= 0; index--) {
                            if (list.get(index).keys.contains(Integer.valueOf(noteNum))) {
                                if (reverseRunEnded == 0) {
                                    reverseRunCount++;
                                }
                                reverseTotal++;
                            } else if (reverseRunCount == 0) {
                                reverseMisses++;
                                if (reverseMisses == 2) {
                                    break;
                                }
                            } else if (reverseRunEnded == 0) {
                                if (reverseRunCount < 4) {
                                    break;
                                }
                                reverseRunEnded = 1;
                            }
                        }
                        reversePair = new Pair(Integer.valueOf(reverseRunCount), Integer.valueOf(reverseTotal));
                    }
                    // Example: a forward run of 2 and a backward run of 2 give 4, so the note is
                    // admitted with the forward total; a backward run of 4 or more never qualifies
                    // here.
                    if (((Integer) reversePair.first).intValue() > 0 && ((Integer) reversePair.first).intValue() <= 3 && ((Integer) pair.first).intValue() + ((Integer) reversePair.first).intValue() >= 4) {
                        this.noteCounts.put(noteNum, ((Integer) pair.second).intValue());
                        String str = "noteNum is added to m_NoteCache by reverse count: " + reversePair.first;
                        added = 1;
                    }
                }
            }
        }
        // noteIds is rebuilt only when a note was added, keeping it in step with noteCounts.
        if (added != 0) {
            rebuildNoteList();
        }
    }

    /**
     * Leaves maxCount at 0 when no note is counted, which trimNoteCache then receives as a zero
     * limit.
     */
    private void recomputeMaxCount() {
        this.maxCount = 0;
        int size = this.noteCounts.size();
        for (int i = 0; i < size; i++) {
            int valueAt = this.noteCounts.valueAt(i);
            if (valueAt > this.maxCount) {
                this.maxCount = valueAt;
            }
        }
    }

    /**
     * Counts segments from the newest backwards and stops at the first one whose Marker.compare
     * result against the given marker exceeds limit, so only the unbroken newest stretch counts;
     * an empty list gives 0.
     */
    public int countRecentMatches(Marker marker, int limit) {
        int matches = 0;
        for (int index = this.segments.size() - 1; index >= 0 && Marker.compare(marker, this.segments.get(index)) <= limit; index--) {
            matches++;
        }
        return matches;
    }

    /**
     * Counts the given notes that appear as an entries key in more than 60% of segments, measured
     * against max(segments - 6, 4) rather than the segment count.
     */
    public int countFrequentNotes(Set<Integer> set) {
        int size = this.segments.size();
        int frequent = 0;
        for (Integer num : set) {
            int noteNum = num.intValue();
            int hits = 0;
            for (int i = 0; i < size; i++) {
                if (this.segments.get(i).entries.indexOfKey(noteNum) >= 0) {
                    hits++;
                }
            }
            // Example: 10 segments give a divisor of 4, so 3 hits (0.75) is frequent; 20 segments
            // give 14, which needs 9 hits. Below 10 segments the divisor stays 4.
            double ratio = ((double) hits) / ((double) (Math.max(size - 6, 4)));
            if (ratio > 0.6d) {
                frequent++;
            }
        }
        return frequent;
    }

    /**
     * Copies the noteCounts keys in the array's ascending key order.
     */
    public void rebuildNoteList() {
        this.noteIds.clear();
        int size = this.noteCounts.size();
        for (int i = 0; i < size; i++) {
            this.noteIds.add(Integer.valueOf(this.noteCounts.keyAt(i)));
        }
    }

    /**
     * Sets offset to how far the chosen history entry's lowerBound lies from this cache's; without
     * history, or for an index past its end, offset is left unchanged.
     */
    public void setDelta(int index) {
        if (this.history != null && index < this.history.size()) {
            this.offset = this.history.get(index).lowerBound - this.lowerBound;
        }
    }

    /**
     * For each given note, unless skipPinned protects a pinned one, lowers its count by one for
     * every segment that holds it, never below 0; absent notes read as 0 and are left alone. Any
     * change runs recomputeMaxCount before trimNoteCache, because the trim measures counts against
     * maxCount.
     */
    public void decayNotes(Set<Integer> set, boolean skipPinned) {
        int count;
        boolean decayed = false;
        for (Integer num : set) {
            int noteNum = num.intValue();
            if (!skipPinned || !this.pinnedNotes.contains(Integer.valueOf(noteNum))) {
                int size = this.segments.size();
                for (int i = 0; i < size; i++) {
                    if (this.segments.get(i).keys.contains(Integer.valueOf(noteNum)) && (count = this.noteCounts.get(noteNum)) > 0) {
                        this.noteCounts.put(noteNum, count - 1);
                        decayed = true;
                    }
                }
            }
        }
        if (decayed) {
            recomputeMaxCount();
            trimNoteCache();
        }
    }

    /**
     * Moves upperIndex and every segment's state down by the same amount, so they stay aligned
     * with each other.
     */
    public void shiftIndices(int amount) {
        this.upperIndex -= amount;
        int size = this.segments.size();
        for (int i = 0; i < size; i++) {
            Marker marker = this.segments.get(i);
            marker.state -= amount;
        }
    }

    /**
     * Hands each of the other cache's segments, in order, to ChartBuilder.addTrackPositionCount
     * with this cache, then empties the other cache's segment list.
     */
    public void mergeFrom(NoteCache noteCache) {
        int size = noteCache.segments.size();
        for (int i = 0; i < size; i++) {
            ChartBuilder.addTrackPositionCount(this, noteCache.segments.get(i));
        }
        noteCache.segments.clear();
    }

    /**
     * Reads the strength of the note's candidate in the first segment only, giving 0 when that
     * segment has no entry for it; needs at least one segment.
     */
    public double getWeight(int noteNum) {
        PitchDetector.Candidate candidate = this.segments.get(0).entries.get(noteNum);
        if (candidate != null) {
            return candidate.strength;
        }
        return 0.0d;
    }

    /**
     * Keeps the notes whose count divided by limit reaches (limit - slack) / limit, capped at 0.8,
     * plus any pinned note. It rebuilds noteCounts and noteIds from them in ascending key order.
     * limit is maxCount bounded by segments - 1. Example: 15 segments and maxCount 10 give limit
     * 10, slack 2 and threshold 0.8, so counts of 8 or more stay. 5 segments and maxCount 6 give
     * limit 4 and threshold 0.75, keeping counts of 3 or more.
     */
    public void trimNoteCache() {
        int size = this.noteCounts.size();
        int slack = this.segments.size() > 10 ? 2 : 1;
        if (this.segments.size() > 20) {
            slack = 3;
        }
        int limit = this.segments.size() - 1;
        if (limit > this.maxCount) {
            limit = this.maxCount;
        }
        // An empty segment list makes limit -1, which is reset to 1. A limit of 0 instead gives a
        // threshold of negative infinity, so positive counts pass and zero counts fail, since 0/0
        // is NaN.
        if (limit < 0) {
            limit = 1;
        }
        double divisor = (double) limit;
        double threshold = ((double) (limit - slack)) / divisor;
        if (threshold >= 0.8d) {
            threshold = 0.8d;
        }
        this.noteIds.clear();
        List<Integer> arrayList = new ArrayList<>();
        if (this.pinnedNotes.size() == 0) {
            for (int i = 0; i < size; i++) {
                int value = this.noteCounts.valueAt(i);
                if ((((double) value) / divisor) >= threshold) {
                    int keyAt = this.noteCounts.keyAt(i);
                    this.noteIds.add(Integer.valueOf(keyAt));
                    arrayList.add(Integer.valueOf(value));
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                int keyAt = this.noteCounts.keyAt(i);
                int valueAt = this.noteCounts.valueAt(i);
                double ratio = ((double) valueAt) / divisor;
                if (ratio >= threshold || this.pinnedNotes.contains(Integer.valueOf(keyAt))) {
                    this.noteIds.add(Integer.valueOf(keyAt));
                    arrayList.add(Integer.valueOf(valueAt));
                }
            }
        }
        // noteIds and the value list were filled in step, so index i of each belongs to the same
        // note.
        this.noteCounts.clear();
        int keptCount = this.noteIds.size();
        for (int i = 0; i < keptCount; i++) {
            this.noteCounts.put(this.noteIds.get(i).intValue(), arrayList.get(i).intValue());
        }
    }

    /**
     * Pops the newest segment and lowers by one the count of each note in its indices that is
     * above 0. It then moves upperBound to the start of the segment now last, which needs at least
     * two segments beforehand. Changed counts trigger recomputeMaxCount, then trimNoteCache.
     */
    public Marker removeLastSegment() {
        int last = this.segments.size() - 1;
        Marker marker = this.segments.get(last);
        this.segments.remove(last);
        int indexCount = marker.indices.size();
        boolean decremented = false;
        for (int i = 0; i < indexCount; i++) {
            int noteNum = marker.indices.get(i).intValue();
            int count = this.noteCounts.get(noteNum);
            if (count > 0) {
                this.noteCounts.put(noteNum, count - 1);
                decremented = true;
            }
        }
        this.upperBound = this.segments.get(this.segments.size() - 1).start;
        if (decremented) {
            recomputeMaxCount();
            trimNoteCache();
        }
        return marker;
    }

    /**
     * Drops one history entry and recomputes lowerBound and noteIds from the entries left. Notes
     * of the dropped entry that no remaining entry lists are deleted from counts, pins, weights,
     * segment counts, scores and removedNotes. Returns false without change when history is null
     * or the index is out of range.
     */
    public boolean removeHistory(int index) {
        if (this.history == null) {
            return false;
        }
        if (index < 0 || index >= this.history.size()) {
            return false;
        }
        NoteCache removed = this.history.get(index);
        this.history.remove(index);
        HashSet<Integer> hashSet = new HashSet<>();
        int size = this.history.size();
        long earliest = 0;
        for (int i = 0; i < size; i++) {
            NoteCache entry = this.history.get(i);
            // Picks the smallest lowerBound, except that while the running value is 0 the next
            // entry replaces it; an empty history gives 0.
            if (earliest == 0 || entry.lowerBound < earliest) {
                earliest = entry.lowerBound;
            }
            hashSet.addAll(entry.noteIds);
        }
        this.lowerBound = earliest;
        for (Integer num : removed.noteIds) {
            int noteNum = num.intValue();
            if (!hashSet.contains(Integer.valueOf(noteNum))) {
                this.noteCounts.delete(noteNum);
                this.pinnedNotes.remove(Integer.valueOf(noteNum));
                this.weights.remove(noteNum);
                this.segmentCounts.remove(noteNum);
                this.scores.remove(noteNum);
                this.removedNotes.remove(Integer.valueOf(noteNum));
            }
        }
        this.noteIds.clear();
        // noteIds becomes the union in HashSet iteration order, not sorted like the output of
        // rebuildNoteList.
        this.noteIds.addAll(hashSet);
        // A single remaining entry clears history entirely, so later calls return false.
        if (this.history.size() == 1) {
            this.history = null;
        }
        return true;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
