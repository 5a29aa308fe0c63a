/*
 * Plain holder for one peak's strength, index, timing and sustained flag.
 */
package com.zennolia.xsrmservice;

public class PeakInfo {

    public double strength;
    public int index;
    public boolean isSustained;
    public double startTime;
    public double duration;
}
