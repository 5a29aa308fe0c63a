package com.zennolia.xsrmservice.audio;

import a.a.a.b;
import a.a.a.c;
import a.a.a.e;
import a.a.a.f;
import a.a.a.i;
import a.a.a.p;

import java.io.InputStream;

public class StreamSampleSource implements SampleSource {
    protected b decoder;
    protected e frameReader;
    protected i header;

    public StreamSampleSource(InputStream is) throws c {
        decoder = new b(is);
        frameReader = new e();
        header = decoder.d();

        // A header whose s is 0 makes the constructor throw.
        if (header.s == 0) {
            throw new c(261, null);
        }
    }

    @Override
    public float sampleAt(long byteOffset) {
        return header.a((int)byteOffset);
    }

    @Override
    public boolean isOpen() {
        // Stays open while the most recently read header is not null.
        return header != null;
    }

    @Override
    public void rewind() throws c {
        decoder.a();
    }

    @Override
    public int getSampleRate() {
        return header.c();
    }

    @Override
    public int getChannels() {
        // Mode 3 gives one channel, modes 0 to 2 give two, any other mode one.
        int mode = header.f();
        return mode == 3?1:(mode == 1 || mode == 0 || mode == 2 ?2:1);
    }

    @Override
    public short[] readSamples() throws c, f {
        // Returns null when the frame is not a p. Otherwise only the first len samples are copied.
        // The decoder still advances and the header is re-read either way.
        Object frame = frameReader.a(header, decoder);
        short[] data = null;
        if (frame instanceof p) {
            short[] r = ((p) frame).b();
            int len = ((p) frame).c();
            data = new short[len];
            System.arraycopy(r, 0, data, 0, len);
        }
        decoder.b();
        header = decoder.d();

        return data;
    }
}
