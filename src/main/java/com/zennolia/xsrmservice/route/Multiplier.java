/*
 * Holds a scale choice as three flags, along with bounds, a linked segment set, an index map and
 * an active flag, and turns the flags into a numeric factor.
 */
package com.zennolia.xsrmservice.route;

import android.util.SparseArray;

import java.util.Set;

public class Multiplier {
    public boolean isDouble = false;
    public boolean isHalf = false;
    public boolean isQuad = false;
    public double baseValue;
    public double maxValue;
    public Set<Segment> linkedSet = null;
    public SparseArray<Integer> indexMap = null;
    public boolean isActive = false;

    /**
     * The first true flag wins, in the order double, half, quad. With both isDouble and isQuad set
     * the factor is 2.0, and with none set it is 1.0.
     */
    public double getFactor() {
        return this.isDouble ? 2.0d : this.isHalf ? 0.5d : this.isQuad ? 4.0d : 1.0d;
    }
}
