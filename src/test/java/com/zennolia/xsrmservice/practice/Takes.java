package com.zennolia.xsrmservice.practice;

/** From ../shared/takes/Takes.java, verbatim: the takes of the phrase screens' tests (48 kHz mono 16-bit). */
public final class Takes {
    public static final int RATE = 48000;

    /** {beat from the phrase's start, key, beats}. */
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
}
