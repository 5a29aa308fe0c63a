/*
 * Represents a chain of Measurement objects sharing one diagonal, step minus frame, which the
 * first measurement added fixes. The counters score, hits and partialCount are public and never
 * changed inside the class. compareTo, OffsetComparator, the ratio methods and getQuality read
 * them. Each instance gets an id from a static counter starting at 0.
 */
package com.zennolia.xsrmservice.route;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Track implements Comparable {
    private static long idCounter = -1;
    public int score = 0;
    public int diagonal = 0;
    public int lastIndex = 0;
    public double durationSum = 0.0d;
    public int fullCount = 0;
    public int hits = 0;
    public int durationCount = 0;
    public int partialCount = 0;
    public List<Measurement> measurements = null;
    public boolean discarded = false;
    public long id;
    public int sortKey;

    /**
     * Orders tracks by the distance of diagonal + offset from 0, nearer first. Equal distances put
     * the negative value first, e.g. -2 before 2. Equal shifted diagonals fall back to the earlier
     * first frame, which needs both tracks to hold measurements.
     */
    public static class OffsetComparator implements Comparator {
        private int offset = 0;

        public OffsetComparator(int offset) {
            this.offset = offset;
        }

        @Override
        public int compare(Object obj, Object other) {
            int first;
            int second;
            Track track = (Track) obj;
            Track otherTrack = (Track) other;
            int shifted = track.diagonal + this.offset;
            int otherShifted = otherTrack.diagonal + this.offset;
            if (shifted != otherShifted) {
                first = shifted;
                second = otherShifted;
                if (first < 0) {
                    first = -first;
                }
                if (second < 0) {
                    second = -second;
                }
                // equal magnitude: order by signed offset
                if (first == second) {
                    return shifted - otherShifted;
                }
                return first - second;
            }
            first = track.first().frame;
            second = otherTrack.first().frame;
            return first - second;
        }
    }

    public Track() {
        idCounter++;
        this.id = idCounter;
    }

    /**
     * Sorts the higher score first; equal scores put the track with more measurements first, with
     * an absent list counting as 0. Example: scores 5 and 3 give 3 - 5 = -2, so this track comes
     * first.
     */
    @Override
    public int compareTo(Object obj) {
        Track track = (Track) obj;
        int mine = this.score;
        int theirs = track.score;
        if (mine == theirs) {
            mine = this.measurements != null ? this.measurements.size() : 0;
            theirs = track.measurements != null ? track.measurements.size() : 0;
        }
        return theirs - mine;
    }

    public Measurement first() {
        if (this.measurements == null || this.measurements.size() <= 0) {
            return null;
        }
        return this.measurements.get(0);
    }

    public Measurement last() {
        if (this.measurements == null || this.measurements.size() <= 0) {
            return null;
        }
        return this.measurements.get(this.measurements.size() - 1);
    }

    /**
     * True when position lies between the frames of the first and last measurements, both ends
     * included; no measurements means false.
     */
    public boolean covers(int position) {
        boolean result = false;
        if (this.measurements == null) {
            return false;
        }
        if (this.measurements.size() == 0) {
            return false;
        }
        Measurement first = first();
        Measurement last = last();
        if (position >= first.frame && position <= last.frame) {
            result = true;
        }
        return result;
    }

    /**
     * True when end - start equals this diagonal and start falls within the first-to-last frame
     * range; measurements must not be null, because size is read directly.
     */
    public boolean spans(int start, int end) {
        if (this.measurements.size() == 0) {
            return false;
        }
        if (this.diagonal != end - start) {
            return false;
        }
        Measurement first = first();
        Measurement last = last();
        if (start < first.frame || start > last.frame) {
            return false;
        }
        return true;
    }

    /**
     * Averages each measurement's cached getScore; an empty or absent list gives 0.
     */
    public double getAverageScore() {
        double total = 0.0d;
        int size = this.measurements != null ? this.measurements.size() : 0;
        if (this.measurements == null || size <= 0) {
            return 0.0d;
        }
        for (int i = 0; i < size; i++) {
            total += this.measurements.get(i).getScore();
        }
        return total / ((double) size);
    }

    /**
     * Scales score down by the share of partial measurements, subtracts the absolute diagonal,
     * multiplies by 100 and truncates toward zero. Example: score 10, partialCount 2 over 8
     * measurements and diagonal -3 give (10 * 0.75 - 3) * 100 = 450. With no measurements the
     * ratio is 1, so only the diagonal term remains.
     */
    public int getQuality() {
        int size = this.measurements != null ? 0 + this.measurements.size() : 0;
        double matchedRatio = size > 0 ? ((double) this.partialCount) / ((double) size) : 1.0d;
        int absSpan;
        if (this.diagonal < 0) {
            absSpan = -this.diagonal;
        } else {
            absSpan = this.diagonal;
        }
        return (int) (((((double) this.score) * (1.0d - matchedRatio)) - ((double) absSpan)) * 100.0d);
    }

    /**
     * Gives hits per measurement, or 0 when there are none.
     */
    public double getHitRatio() {
        if (this.measurements == null || this.measurements.size() <= 0) {
            return 0.0d;
        }
        return ((double) this.hits) / ((double) this.measurements.size());
    }

    /**
     * share of the measurements that matched, the newest counted with them: its match is told
     * only by the note after it, e.g. a clean chain of 4 gives (3 + 1) / 4 = 1
     */
    public double matchRatio() {
        if (this.measurements == null || this.measurements.size() <= 0) {
            return 0.0d;
        }
        return ((double) this.hits + 1) / ((double) this.measurements.size());
    }

    /**
     * Counts checked measurements among the first count when fromStart is set, otherwise among the
     * last count. Measurements must exist and count must not exceed the list size.
     */
    public int countChecked(int count, boolean fromStart) {
        int size = this.measurements.size();
        int index = 0;
        int checked = 0;
        if (fromStart) {
            while (index < count) {
                if (this.measurements.get(index).isChecked()) {
                    checked++;
                }
                index++;
            }
        } else {
            for (int i = size - count; i < size; i++) {
                if (this.measurements.get(i).isChecked()) {
                    checked++;
                }
            }
        }
        return checked;
    }

    /**
     * Counts measurements whose hasMismatch is true among the first or last count; unlike
     * countChecked it returns 0 for an empty list or a count larger than the list.
     */
    public int countPartial(int count, boolean fromStart) {
        int index = 0;
        int size = this.measurements != null ? this.measurements.size() : 0;
        if (size == 0 || count > size) {
            return 0;
        }
        int matched = 0;
        if (fromStart) {
            while (index < count) {
                if (this.measurements.get(index).hasMismatch()) {
                    matched++;
                }
                index++;
            }
        } else {
            for (int i = this.measurements.size() - count; i < size; i++) {
                if (this.measurements.get(i).hasMismatch()) {
                    matched++;
                }
            }
        }
        return matched;
    }

    /**
     * Drops only the newest measurement; diagonal and the counters keep their values.
     */
    public boolean removeLast() {
        if (this.measurements == null || this.measurements.size() <= 0) {
            return false;
        }
        this.measurements.remove(this.measurements.size() - 1);
        return true;
    }

    /**
     * The first measurement creates the list and fixes diagonal. A later measurement on another
     * diagonal is logged as an error but still appended, so not every member need match diagonal.
     * Each added measurement is marked assigned.
     */
    public void addMeasurement(Measurement measurement) {
        if (this.measurements == null) {
            this.measurements = new ArrayList<>();
            this.diagonal = measurement.step - measurement.frame;
        } else if (measurement.step - measurement.frame != this.diagonal) {
            Log.e("XSRMService", "Inconsistent interception on Y for track " + String.valueOf(this.id));
        }
        measurement.assigned = true;
        this.measurements.add(measurement);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
