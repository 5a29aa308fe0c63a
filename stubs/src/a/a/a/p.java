// Stand-in: adapter of the obfuscated decoded sample buffer (p) onto JLayer's javazoom.jl.decoder.SampleBuffer.
package a.a.a;

import javazoom.jl.decoder.SampleBuffer;

public class p {
    final SampleBuffer buffer;

    p(SampleBuffer buffer) {
        this.buffer = buffer;
    }

    public short[] b() {
        return buffer.getBuffer();
    }

    public int c() {
        return buffer.getBufferLength();
    }
}
