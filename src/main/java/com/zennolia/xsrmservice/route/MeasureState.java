/*
 * Per-measure state; the constructor sets only index, and phase starts at 0 like the rest.
 */
package com.zennolia.xsrmservice.route;

public class MeasureState {

    public int index = 0;
    public double spacing;
    public double startX;
    public int phase = 0;
    public int beatCount;
    public int barCount;
    public double endX;

    public MeasureState(int idx) {
        this.index = idx;
    }
}
