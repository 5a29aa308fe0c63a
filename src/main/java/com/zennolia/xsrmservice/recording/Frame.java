/*
 * Mutable holder for an int sample block of a chosen size plus its timestamp, level, energy,
 * count, duration and peak or voicing flags.
 */
package com.zennolia.xsrmservice.recording;

public class Frame {
    public Frame(int size) {
        samples = new int[size];
    }
    public long timestamp = 0;
    public int[] samples = null;
    public double level = 0;
    public boolean isPeak = false;
    public boolean isVoiced = false;

    public long duration = 0;
    public int count = 0;

    public short maxValue = 0;
    public double energy;
}
