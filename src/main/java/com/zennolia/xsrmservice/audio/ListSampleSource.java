/*
 * Serves pre-decoded Sample2 frames from a list as a SampleSource. An index cursor walks the list,
 * and each readSamples call hands out the next frame. isOpen stays true until the cursor passes
 * the last frame, and rewind sets the cursor back to zero.
 */
package com.zennolia.xsrmservice.audio;

import com.zennolia.xsrmservice.route.Sample2;

import java.util.List;

public class ListSampleSource implements SampleSource {
    protected int sampleRate;
    protected int channels;
    protected int index;
    protected List<Sample2> frames;

    public ListSampleSource(int sampleRate, int channels, List<Sample2> frames) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frames = frames;
    }

    @Override
    public float sampleAt(long byteOffset) {
        // Ignores byteOffset and returns the length of the whole list in ms. count / channels is
        // integer division before scaling, so 88200 samples with 2 channels at 44100 Hz give 1000.
        int n = frames.size();
        long count = 0;
        for (int i = 0; i < n; i++) {
            Sample2 frame = frames.get(i);
            int len = frame.samples.length;
            count += len;        
        }
        return (count /  channels * 1000.0f) / sampleRate;
    }

    @Override
    public boolean isOpen() {
        return index < frames.size();  
    }

    @Override
    public void rewind() {
      index = 0;
    }

    @Override
    public int getSampleRate() {
      return sampleRate;   
    }

    @Override
    public int getChannels() {
      return channels;   
    }

    @Override
    public short[] readSamples() {
        // Returns the frame's own samples array rather than a copy.
        Sample2 frame = frames.get(index);
        short[] data = frame.samples;

        index++;
        return data;  
    }
}
