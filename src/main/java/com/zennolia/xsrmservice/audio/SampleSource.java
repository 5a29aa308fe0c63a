/*
 * Contract for an audio source: rate, channels, sample blocks read while isOpen, and an ms
 * estimate from sampleAt.
 */
package com.zennolia.xsrmservice.audio;

import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.DecoderException;

public interface SampleSource {
    float sampleAt(long byteOffset);

    boolean isOpen();

    void rewind() throws BitstreamException;

    int getSampleRate();

    int getChannels();

    short[] readSamples() throws BitstreamException, DecoderException;
}
