/*
 * Static helpers that turn measurement lists into Region2 spans and rank measurement sets.
 * groupPeaks clusters peak steps and toRegions turns the clusters into regions. findSegments pairs
 * events into regions and fills a parallel attrs list from sumScoresAbove. removeOverlapping drops
 * regions by key while keeping attrs aligned, and findFirstFrom locates positions by step, which
 * sortByStart orders ascending.
 */
package com.zennolia.xsrmservice.tracking;

import android.util.Pair;
import android.util.SparseArray;

import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.Region2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SegmentUtils {
    /**
     * Counts measurements whose isExactMatch is false; an empty list gives 0.
     */
    public static int countUnflagged(List<Measurement> ms) {
        int count = 0;
        for (int i = 0, size = ms.size(); i < size; i++) {
            Measurement m = ms.get(i);
            if (!m.isExactMatch()) count++;
        }
        return count;
    }

    /**
     * Scans from begin for the first measurement with step >= index. If none is found it returns
     * size-1, which is -1 for an empty list.
     */
    public static int findFirstFrom(List<Measurement> ms, int begin, int index) {
        int size = ms.size();
        int pos = size-1;
        for (int i = begin; i < size; i++) {
            Measurement m = ms.get(i);
            if (m.step >= index) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    // Returns 1 when b is preferred over a, otherwise 0.
    public static int compareSets(List<Measurement> a, List<Measurement> b) {
        // A larger b wins outright. At equal size a higher score sum wins, and if b's sum is lower
        // by under 0.1 (2.95 against 3.00, say), b still wins with fewer unflagged measurements,
        // or with equal unflagged and fewer skips. Equal sums return 0.
        if (b.size() > a.size()) return 1;
        if (b.size() == a.size()) {
            double s1 = sumScores(a);
            double s2 = sumScores(b);
            if (s2 > s1) {
                return 1;
            } else if (s2 < s1 && (s1 - s2) < 0.1) {
                int c1 = countUnflagged(a);
                int c2 = countUnflagged(b);
                int n1 = sumCounts(a);
                int n2 = sumCounts(b);
                if (c2 < c1 || (c2 == c1 && n2 < n1)) {
                    return 1;
                }
            }
        }

        return 0;
    }



    /**
     * Stops at the first step >= treshold and counts and sums only scores of at least minScore +
     * 0.001, so with 0.5 a score of 0.5 is skipped and 0.501 is counted.
     */
    public static Pair<Integer, Double> sumScoresAbove(List<Measurement> ms, int start, int treshold, double minScore) {
        double s = 0;
        int c = 0;
        int size = ms.size();
        for (int i = start; i < size; i++) {
            Measurement m = ms.get(i);

            if (m.step >= treshold) break;

            double score = m.getScore();
            if (score >= minScore + 0.001) {
                c++;
                s += score;
            }
        }
        return new Pair<Integer, Double>(c, s);
    }

    /**
     * indexes must be non-empty. Each group opens with the measurement just before the first one
     * reaching the peak's step, and each later peak within minGap of the previous peak adds the
     * measurement just after its match. With minGap 5, peaks 10, 13 and 20 give groups {10, 13}
     * and {20}.
     */
    public static SparseArray<List<Measurement>> groupPeaks(List<Integer> indexes, List<Measurement> measurements, int minGap) {
        SparseArray<List<Measurement>> groups = new SparseArray<List<Measurement>>();

        int last = indexes.get(0);
        int pointer = findFirstFrom(measurements, 0, last);
        int p0 = pointer-1;
        if (p0 < 0) p0 = 0;

        Measurement first = measurements.get(p0);
        List<Measurement> group = new ArrayList<Measurement>();
        group.add(first);
        groups.put(0, group);


        int index = 0;
        for (int i = 1, size = indexes.size(); i < size; i++) {
            int curr = indexes.get(i);
            if (curr - last < minGap) { // same region
                pointer = findFirstFrom(measurements, pointer, curr);
                int last1 = pointer+1;
                if (last1 >= measurements.size()) last1 = measurements.size()-1;
                Measurement last2 = measurements.get(last1);
                group.add(last2);
            } else { // new group
                index++;
                group = new ArrayList<Measurement>();
                groups.put(index, group);
                pointer = findFirstFrom(measurements, pointer, curr);
                int first1 = pointer-1;
                if (first1 < 0) first1 = 0;
                Measurement first2 = measurements.get(first1);
                group.add(first2);
            }

            last = curr;
        }

        return groups;
    }

    public static List<Region2> toRegions(SparseArray<List<Measurement>> groups, int minSize) {
        ArrayList<Region2> regions = new ArrayList<Region2>();
        for (int i = 0, size = groups.size(); i < size; i++) {
            List<Measurement> ms = groups.valueAt(i);
            // A group holds one measurement per peak it absorbed, so minSize counts peaks.
            if (ms.size() < minSize) continue;

            Measurement first = ms.get(0);
            Measurement last = ms.get(ms.size()-1);
            regions.add(new Region2(first.frame, first.step, last.frame, last.step));
        }
        return regions;
    }

    public static int sumCounts(List<Measurement> ms) {
        int c = 0;
        for (int i = 0, size = ms.size(); i < size; i++) {
            Measurement m = ms.get(i);
            c += m.skipCount;
        }
        return c;
    }

    public static double sumScores(List<Measurement> ms) {
        double s = 0;
        for (int i = 0, size = ms.size(); i < size; i++) {
            Measurement m = ms.get(i);
            s += m.getScore();
        }
        return s;
    }

    public static List<Region2> findSegments(List<Measurement> measurements, Set<Integer> treshold, List<Event> events, List<Pair<Integer, Double>> attrs, double ratio, int minSpan) {
        ArrayList<Region2> regions = new ArrayList<Region2>();

        int b = -1;
        int e = -1;
        Measurement m1 = null;

        for (int r = 0, size = events.size(); r < size; r++) {
            Event evt = events.get(r);
            Measurement m = measurements.get(evt.index);
            // An event whose measurement step is in treshold moves b to its position and, if no
            // start is held, takes the measurement just before it (clamped to 0) as start m1.
            if (treshold.contains(m.step)) {
                if (m1 == null) {
                    e = evt.index-1;
                    if (e < 0) e = 0;
                    m1 = measurements.get(e);
                }

                b = evt.position;
            }

            // A matching event has just set b to its own position, so a pair closes only on a
            // later event at least one position past the last matching one.
            if (b != -1 && evt.position - b >= 1) { // pair
                m = measurements.get(evt.index);
                int timeSpan = m.frame - m1.frame;
                int trackSpan = m.step - m1.step;

                // keep only spans with a plausible ratio and bounded area
                if (timeSpan >= trackSpan * ratio && trackSpan > minSpan && timeSpan * trackSpan <= (30/ratio) * 30) {
                    regions.add(new Region2(m1.frame, m1.step, m.frame, m.step));
                    // attrs gains one entry per added region, keeping the two lists index-aligned.
                    attrs.add(sumScoresAbove(measurements, e+1, m.step, 0.5));
                }

                b = -1;
                m1 = null;
            }
        }

        return regions;
    }

    /**
     * Drops every region whose key appears among removing's keys and rebuilds both lists in place.
     * When attrs is non-null it must be index-aligned with regions, and its entries follow their
     * regions.
     */
    public static void removeOverlapping(List<Region2> regions, List<Pair<Integer, Double>> attrs, List<Region2> removing) {
        ArrayList<Region2> regions1 = new ArrayList<Region2>();
        List<Pair<Integer, Double>> attrs1 = attrs != null?new ArrayList<Pair<Integer, Double>>(): null;
        HashSet<Object> removing2 = new HashSet<Object>();
        for (int i = 0, size = removing.size(); i < size; i++) {
            removing2.add(removing.get(i).getKey());
        }
        for (int i = 0, size = regions.size(); i < size; i++) {
            Region2 region = regions.get(i);
            if (!removing2.contains(region.getKey())) {
                regions1.add(region);
                if (attrs != null) attrs1.add(attrs.get(i));
            }
         }
        regions.clear();
        regions.addAll(regions1);
        if (attrs != null) {
            attrs.clear();
            attrs.addAll(attrs1);
        }
    }

    public static void sortByStart(List<Measurement> measurements) {
        // Sorts in place by step, ascending.
        measurements.sort(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Measurement firstItem = (Measurement) o1;
                Measurement secondItem = (Measurement) o2;
                return (firstItem.step - secondItem.step);

            }
        });
    }
}
