package com.zennolia.xsrmservice.practice;

import java.util.Random;

/** From ../shared/takes/Takes.java, verbatim: the takes of the phrase and note screens' tests (48 kHz mono 16-bit). */
public final class Takes {
    public static final int RATE = 48000;

    /** {beat from the phrase's start, key, beats}. */
    public static final int[][] P1_RIGHT = {{0, 39, 1}, {1, 41, 1}, {2, 43, 1}, {3, 44, 1}, {4, 46, 2}, {6, 46, 2}};
    public static final int[][] P1_LEFT = {{0, 27, 4}, {4, 22, 4}};
    public static final int[][] P2_RIGHT = {{0, 48, 1}, {1, 46, 1}, {2, 44, 1}, {3, 43, 1}, {4, 39, 4}};
    public static final int[][] P2_LEFT = {{0, 20, 2}, {2, 22, 2}, {4, 27, 4}};
    /** The left hand late by (ms), per left note. */
    public static final int[] P2_LATE = {130, 115, 100};

    static double freq(double key) {
        return 440.0 * Math.pow(2, (key - 48) / 12.0);
    }

    /**
     * Both hands at bpm after leadMs of silence, each note held its length less 30 ms; left note i
     * late by lateMs[i]; note i's level times rightLv[i] / leftLv[i] (null: 1), the whole take times
     * scale. Seven partials, each decaying, 2 ms attack, base level 5500.
     */
    public static short[] hands(int[][] right, int[][] left, int[] lateMs, double bpm, int leadMs, double[] rightLv, double[] leftLv, double scale) {
        double beat = 60.0 / bpm, end = 0;
        for (int[] n : right) end = Math.max(end, n[0] + n[2]);
        for (int[] n : left) end = Math.max(end, n[0] + n[2]);
        double[] mix = new double[(int) ((leadMs / 1000.0 + end * beat + 0.3) * RATE)];
        for (int h = 0; h < 2; h++) {
            int[][] notes = h == 0 ? right : left;
            double[] lv = h == 0 ? rightLv : leftLv;
            for (int j = 0; j < notes.length; j++) {
                int late = h == 1 && lateMs != null ? lateMs[j] : 0;
                double f = freq(notes[j][1]), level = 5500 * (lv == null ? 1 : lv[j]) * scale;
                int at = (int) ((leadMs + late) / 1000.0 * RATE + notes[j][0] * beat * RATE);
                int len = (int) (notes[j][2] * beat * RATE) - RATE * 30 / 1000 - late * RATE / 1000;
                for (int i = 0; i < len && at + i < mix.length; i++) {
                    double t = (double) i / RATE, v = 0;
                    for (int k = 1; k <= 7; k++) v += Math.sin(2 * Math.PI * f * k * t) / k * Math.exp(-0.5 * k * t);
                    mix[at + i] += level * v * Math.exp(-2.2 * t) * Math.min(1.0, i / (0.002 * RATE));
                }
            }
        }
        short[] pcm = new short[mix.length];
        for (int i = 0; i < mix.length; i++) pcm[i] = (short) Math.max(-32767, Math.min(32767, mix[i]));
        return pcm;
    }

    /**
     * Notes {start s, held s, key, velocity} in a piano-like timbre: partials stretched by b, the
     * fundamental weak below C3, a two-stage decay, 3 ms attack with hammer noise, an 80 ms damper
     * release, faint room noise; seconds long.
     */
    public static short[] piano(double[][] notes, double seconds, int partials, double b, long seed) {
        double[] mix = new double[(int) (seconds * RATE)];
        Random rnd = new Random(seed);
        for (double[] note : notes) {
            double f0 = freq(note[2]);
            int from = (int) (note[0] * RATE), hold = (int) (note[1] * RATE), len = hold + (int) (0.08 * RATE);
            double tau0 = Math.max(0.6, Math.min(3.0, 2.2 * Math.sqrt(130.0 / f0)));
            double[] amp = new double[partials + 1], tau = new double[partials + 1], fk = new double[partials + 1], ph = new double[partials + 1];
            for (int k = 1; k <= partials; k++) {
                fk[k] = k * f0 * Math.sqrt(1 + b * k * k);
                if (fk[k] > 18000) continue;
                amp[k] = Math.exp(-0.18 * (k - 1)) / Math.pow(k, 0.6);
                if (f0 < 130 && k == 1) amp[k] *= 0.45;
                if (f0 < 130 && (k == 2 || k == 3)) amp[k] *= 1.3;
                tau[k] = tau0 / (1 + 0.3 * (k - 1));
                ph[k] = rnd.nextDouble() * 2 * Math.PI;
            }
            for (int i = 0; i < len && from + i < mix.length; i++) {
                double t = (double) i / RATE, v = 0;
                for (int k = 1; k <= partials; k++) {
                    if (amp[k] != 0) v += amp[k] * (0.65 * Math.exp(-t / (0.25 * tau[k])) + 0.35 * Math.exp(-t / tau[k])) * Math.sin(2 * Math.PI * fk[k] * t + ph[k]);
                }
                double release = i < hold ? 1.0 : Math.exp(-(i - hold) / (0.02 * RATE));
                double hammer = i < 0.01 * RATE ? (rnd.nextDouble() - 0.5) * 0.3 * Math.exp(-i / (0.002 * RATE)) : 0;
                mix[from + i] += 9000 * note[3] * (v * Math.min(1.0, i / (0.003 * RATE)) * release + hammer);
            }
        }
        double peak = 1;
        for (double v : mix) peak = Math.max(peak, Math.abs(v));
        double scale = peak > 30000 ? 30000 / peak : 1;
        Random noise = new Random(seed + 99);
        short[] pcm = new short[mix.length];
        for (int i = 0; i < mix.length; i++) pcm[i] = (short) Math.round(mix[i] * scale + (noise.nextDouble() - 0.5) * 40);
        return pcm;
    }
}
