/*
 * Gives each new session a sequential id from a shared static counter and stamps both bands with
 * it.
 */
package com.zennolia.xsrmservice.route;

public class Session {
    public long id = 0;
    /**
     * Starts at -1 so the first instance, which increments before use, gets id 0.
     */
    private static long nextId = -1;
    public TimedMeasureState primaryBand;
    public TimedMeasureState secondaryBand;

    public Session() {
        this.primaryBand = new TimedMeasureState(1);
        this.secondaryBand = new TimedMeasureState(2);
        nextId++;
        id = nextId;
        primaryBand.time = nextId;
        secondaryBand.time = nextId;
    }
}
