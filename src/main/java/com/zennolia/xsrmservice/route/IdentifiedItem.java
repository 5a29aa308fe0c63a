/*
 * Gives each instance a sequential id from a shared static counter, alongside ranking, timing,
 * status and an optional pitch detector candidate.
 */
package com.zennolia.xsrmservice.route;

public class IdentifiedItem {
    private static long nextId = -1;
    public int rank = -1;
    public double ratio = 0.0d;
    public long timestamp = 0;
    public int code = -1;
    public long expiry = 0;
    public int status = 0;
    public long id = 0;
    public com.zennolia.xsrmservice.pitch2.PitchDetector.Candidate source = null;

    public IdentifiedItem() {
        // The counter starts at -1, so the first item gets id 0 and the second gets 1.
        nextId++;
        this.id = nextId;
    }
}
