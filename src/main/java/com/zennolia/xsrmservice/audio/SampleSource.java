package com.zennolia.xsrmservice.audio;

import a.a.a.c;
import a.a.a.f;

/**
 * Supplies blocks of 16-bit samples, one array per readSamples call.
 */
public interface SampleSource {
    float sampleAt(long byteOffset);

    boolean isOpen();

    void rewind() throws c;

    int getSampleRate();

    int getChannels();

    short[] readSamples() throws c, f;
}
