// Stand-in for the native SoundTouch time stretcher: a time stretch that keeps the pitch (WSOLA: Hann-windowed frames overlap-added, each taken where its waveform best continues the one before); the output lasts the input's length divided by the tempo.
package net.surina.soundtouch;

public class SoundTouch {
    private int channels = 1;
    /** Output hop in frames (20 ms); a frame is two hops long, so the windows overlap by half and sum to 1. */
    private int hop = 882;
    /** How far a frame may move from its place (10 ms) to line up with the waveform before it. */
    private int seek = 441;
    private float[] window = new float[0];
    private float tempo = 1.0f;
    private float[] input = new float[0];
    private int inputFrames;
    /** Where the next frame belongs in input, in frames; it moves on by hop * tempo. */
    private double next;
    /** Where the waveform that followed the last frame starts in input; -1 before the first frame of a stream. */
    private int follow = -1;
    /** The overlapping frames summed, two hops long. */
    private float[] sum = new float[0];
    private float[] output = new float[0];
    private int outputFrames;
    private long framesIn;
    private long framesOut;

    /** Sets the sample rate and channel count. */
    public void a(int sampleRate, int channels) {
        this.channels = channels;
        hop = Math.max(1, sampleRate / 50);
        seek = Math.max(1, sampleRate / 100);
        window = new float[2 * hop];
        for (int i = 0; i < window.length; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(Math.PI * i / hop));
        }
        sum = new float[2 * hop * channels];
        outputFrames = 0;
        restart();
    }

    /** Sets the tempo: above 1 plays faster (shorter), below 1 slower. */
    public void a(float tempo) {
        this.tempo = tempo;
    }

    /** Puts numFrames frames of interleaved samples. */
    public void a(float[] samples, int numFrames) {
        input = room(input, inputFrames + numFrames);
        System.arraycopy(samples, 0, input, inputFrames * channels, numFrames * channels);
        inputFrames += numFrames;
        framesIn += numFrames;
        while (next + seek + window.length <= inputFrames) {
            addFrame();
        }
        // What the next frame may still read: its search range, and the waveform after the last frame.
        int used = Math.max(0, Math.min((int) next - seek, follow < 0 ? (int) next : follow));
        used = Math.min(used, inputFrames);
        System.arraycopy(input, used * channels, input, 0, (inputFrames - used) * channels);
        inputFrames -= used;
        next -= used;
        if (follow >= 0) {
            follow -= used;
        }
    }

    /** Takes up to maxFrames frames into out; returns the number of frames taken. */
    public int b(float[] out, int maxFrames) {
        int frames = Math.min(maxFrames, outputFrames);
        System.arraycopy(output, 0, out, 0, frames * channels);
        System.arraycopy(output, frames * channels, output, 0, (outputFrames - frames) * channels);
        outputFrames -= frames;
        return frames;
    }

    /**
     * Flushes: the frames still put are stretched (the last ones padded with silence) and made
     * available, the output cut or padded to the input's length divided by the tempo; the next
     * frames put start a new stream.
     */
    public void b() {
        int end = inputFrames;
        while (next < end) {
            int needed = (int) next + seek + window.length;
            if (needed > inputFrames) {
                input = room(input, needed);
                java.util.Arrays.fill(input, inputFrames * channels, needed * channels, 0f);
                inputFrames = needed;
            }
            addFrame();
        }
        emit(hop);
        long missing = Math.round(framesIn / (double) tempo) - framesOut;
        if (missing < 0) {
            outputFrames -= (int) Math.min(-missing, outputFrames);
        } else {
            output = room(output, outputFrames + (int) missing);
            java.util.Arrays.fill(output, outputFrames * channels, (outputFrames + (int) missing) * channels, 0f);
            outputFrames += (int) missing;
        }
        restart();
    }

    /** Releases the instance. */
    public void a() {
        outputFrames = 0;
        restart();
    }

    /**
     * Adds the windowed frame taken near next to the sum and hands out the hop it completes. The
     * frame is taken where its first hop best matches what followed the last frame in input, so
     * the overlapping halves are in phase.
     */
    private void addFrame() {
        int from = follow < 0 ? (int) next : bestMatch((int) next);
        int start = from * channels;
        for (int i = 0; i < window.length * channels; i++) {
            sum[i] += input[start + i] * window[i / channels];
        }
        emit(hop);
        follow = from + hop;
        next += hop * tempo;
    }

    /**
     * The start within seek of at whose first hop correlates best (normalised, over the channels'
     * sum) with the hop after the last frame in input.
     */
    private int bestMatch(int at) {
        int first = Math.max(0, at - seek);
        int count = at + seek - first + 1;
        float[] wanted = mono(follow, hop);
        float[] near = mono(first, count + hop);
        double energy = 0;
        for (int i = 0; i < hop; i++) {
            energy += near[i] * near[i];
        }
        int best = at;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < count; s++) {
            double dot = 0;
            for (int i = 0; i < hop; i++) {
                dot += wanted[i] * near[s + i];
            }
            double score = dot / Math.sqrt(Math.max(energy, 0) + 1e-9);
            if (score > bestScore) {
                bestScore = score;
                best = first + s;
            }
            energy += near[s + hop] * near[s + hop] - near[s] * near[s];
        }
        return best;
    }

    /** The channels of frames from..from+length summed. */
    private float[] mono(int from, int length) {
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            for (int c = 0; c < channels; c++) {
                out[i] += input[(from + i) * channels + c];
            }
        }
        return out;
    }

    /** Moves the first frames of the sum to the output. */
    private void emit(int frames) {
        output = room(output, outputFrames + frames);
        System.arraycopy(sum, 0, output, outputFrames * channels, frames * channels);
        outputFrames += frames;
        framesOut += frames;
        System.arraycopy(sum, frames * channels, sum, 0, sum.length - frames * channels);
        java.util.Arrays.fill(sum, sum.length - frames * channels, sum.length, 0f);
    }

    private void restart() {
        inputFrames = 0;
        next = 0;
        follow = -1;
        framesIn = 0;
        framesOut = 0;
        java.util.Arrays.fill(sum, 0f);
    }

    private float[] room(float[] buffer, int frames) {
        if (frames * channels <= buffer.length) {
            return buffer;
        }
        float[] grown = new float[Math.max(frames * channels, buffer.length * 2)];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        return grown;
    }
}
