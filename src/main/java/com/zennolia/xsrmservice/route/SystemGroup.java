/*
 * Collects Track items into one group and keeps running figures about them. start adds a track at
 * the front, while append, and addAllItems through it, add at the back. Every add puts the track's
 * score into noteTotal and its measurement count into itemTotal. It also widens the bar range from
 * step values and the x range from frame values, which score, count, barSpan and span read
 * afterwards.
 */
package com.zennolia.xsrmservice.route;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SystemGroup {

    /**
     * -1 means no track has been added yet; the update methods take the first candidate in that
     * case.
     */
    public int minBar = -1;
    public int maxBar = -1;
    public int minX = -1;
    public int maxX = -1;
    public int noteTotal = 0;
    public int itemTotal = 0;
    public LinkedList<Track> items = new LinkedList();

    /**
     * Counts distinct step values among measurements that have no left or right count above zero.
     * A step counted once is skipped later, so steps 1, 1 and 2, where the 2 has left.count 3,
     * give 1.
     */
    public int count() {
        HashSet noteSet = new HashSet();
        int count = 0;

        for (Iterator iter = this.items.iterator(); iter.hasNext(); ) {
            Track track = (Track) iter.next();
            Iterator iter2 = track.measurements.iterator();
            while (iter2.hasNext()) {
                Measurement measurementR = (Measurement) iter2.next();
                if (!noteSet.contains(measurementR.step)) {
                    boolean denseLeft = measurementR.left != null && measurementR.left.count > 0;
                    boolean denseRight = measurementR.right != null && measurementR.right.count > 0;
                    if (!denseLeft && !denseRight) {
                        count++;
                        noteSet.add(measurementR.step);
                    }
                }
            }
        }

        return count;
    }

    public double score() {
        // Example: noteTotal 30 and itemTotal 40 give 0.75. With itemTotal 0 the double division
        // gives NaN or Infinity instead of throwing.
        return (double) this.noteTotal / this.itemTotal;
    }

    public void start(Track item) {
        this.items.addFirst(item);
        this.noteTotal += item.score;
        this.itemTotal += item.measurements.size();
        this.updateBarRange(item);
        this.updateXRange(item);
    }

    public void addAllItems(List<Track> listR) {
        for (int i = 0, count = listR.size(); i < count; ++i) {
            this.append(listR.get(i));
        }
    }

    public int barSpan() {
        // The span is inclusive: minBar 3 and maxBar 7 give 5.
        return this.maxBar - this.minBar + 1;
    }

    public void append(Track item) {
        this.items.addLast(item);
        this.noteTotal += item.score;
        this.itemTotal += item.measurements.size();
        this.updateBarRange(item);
        this.updateXRange(item);
    }

    public void updateBarRange(Track item) {
        int minBarCandidate = item.first().step;
        if (this.minBar == -1 || minBarCandidate < this.minBar) {
            this.minBar = minBarCandidate;
        }

        int maxBarCandidate = item.last().step;
        if (this.maxBar == -1 || maxBarCandidate > this.maxBar) {
            this.maxBar = maxBarCandidate;
        }

    }

    public int span() {
        return this.maxX - this.minX + 1;
    }

    public void updateXRange(Track item) {
        int minXCandidate = item.first().frame;
        if (this.minX == -1 || minXCandidate < this.minX) {
            this.minX = minXCandidate;
        }

        int maxXCandidate = item.last().frame;
        if (this.maxX == -1 || maxXCandidate > this.maxX) {
            this.maxX = maxXCandidate;
        }

    }

}
