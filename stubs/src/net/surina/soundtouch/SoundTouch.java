// Stand-in for the native SoundTouch time stretcher: it passes the samples through unchanged, at the same rate (the tempo setting has no effect).
package net.surina.soundtouch;

public class SoundTouch {
    private int channels = 1;
    private float[] fifo = new float[0];
    private int count;

    /** Sets the sample rate and channel count. */
    public void a(int sampleRate, int channels) {
        this.channels = channels;
        count = 0;
    }

    /** Sets the tempo; ignored here. */
    public void a(float tempo) {
    }

    /** Puts numFrames frames of interleaved samples. */
    public void a(float[] samples, int numFrames) {
        int n = numFrames * channels;
        if (count + n > fifo.length) {
            float[] grown = new float[Math.max(count + n, fifo.length * 2)];
            System.arraycopy(fifo, 0, grown, 0, count);
            fifo = grown;
        }
        System.arraycopy(samples, 0, fifo, count, n);
        count += n;
    }

    /** Takes up to maxFrames frames into out; returns the number of frames taken. */
    public int b(float[] out, int maxFrames) {
        int frames = Math.min(maxFrames, count / channels);
        int n = frames * channels;
        System.arraycopy(fifo, 0, out, 0, n);
        System.arraycopy(fifo, n, fifo, 0, count - n);
        count -= n;
        return frames;
    }

    /** Flushes; everything put is already available. */
    public void b() {
    }

    /** Releases the instance. */
    public void a() {
        count = 0;
    }
}
