/*
 * Carries one block of audio bytes with the start time and RMS level taken from the Segment it
 * came from.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.recording.Segment;

public class AudioChunk {
    public long timestamp = 0;
    public byte[] data = null;
    public double energy = 0;

    public AudioChunk() {

    }

    public AudioChunk(byte[] data, Segment segment) {
        this.data = data;
        this.timestamp = segment.startTime;
        this.energy = segment.rmsLevel;
    }
}
