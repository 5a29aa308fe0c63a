/*
 * Adds timing and display fields to MeasureState; visible starts true and the others at Java
 * defaults.
 */
package com.zennolia.xsrmservice.route;

public class TimedMeasureState extends MeasureState {
    public long time;
    public int tempoIndex;
    public boolean visible = true;
    public boolean flagged;
    public int order;

    public TimedMeasureState(int idx) {
        super(idx);
    }
}
