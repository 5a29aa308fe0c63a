package com.zennolia.xsrmservice;

import android.media.AudioRecord;

import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/** Performances of the lesson piece for the screens' tests: recorded takes, and a teacher at the microphone. */
public final class Performances {
    /** The lesson's right hand (key index, beats), as RecognitionTest plays it. */
    public static final int[][] MELODY = RecognitionTest.MELODY;
    /** The lesson's left hand (stubs/server/files/hbjpt/data/1/1.json): C3, G2, F2 G2, C3. */
    public static final int[][] BASS = {{27, 4}, {22, 4}, {20, 2}, {22, 2}, {27, 4}};
    /** The right hand with D4 played as C#4 and measure 4 (A4 G4 F4 E4) skipped. */
    public static final int[][] FLAWED = {{39, 1}, {40, 1}, {43, 1}, {44, 1}, {46, 2}, {46, 2}, {39, 4}};

    /** The microphones a teacher has been heard at. */
    private static final Map<AudioRecord, Boolean> LISTENED = new WeakHashMap<>();

    private Performances() {
    }

    /**
     * The microphone as a teacher plays into it: the hands together at 96 bpm in a five-partial
     * timbre, from the first read of the screen's listening on, then quiet; read at the pace of
     * 48 kHz mono. A listening started later hears the take from where the teacher has got to;
     * one that began before the teacher did (a closed screen's) hears nothing.
     */
    public static ShadowAudioRecord.AudioRecordSourceProvider teacher(int[][]... hands) {
        short[][] takes = new short[hands.length][];
        for (int i = 0; i < hands.length; i++) takes[i] = RecognitionTest.synthesize(hands[i], 96, 5);
        return microphone(takes);
    }

    /** The same with a pianist's hands: the piano-like timbre at bpm, each onset up to spread ms off its beat. */
    public static ShadowAudioRecord.AudioRecordSourceProvider pianist(int bpm, int spread, int[][]... hands) {
        short[][] takes = new short[hands.length][];
        for (int i = 0; i < hands.length; i++) takes[i] = piano(hands[i], bpm, spread, i);
        return microphone(takes);
    }

    private static ShadowAudioRecord.AudioRecordSourceProvider microphone(short[]... takes) {
        short[] mix = new short[0];
        for (short[] pcm : takes) {
            if (pcm.length > mix.length) mix = Arrays.copyOf(mix, pcm.length);
            for (int i = 0; i < pcm.length; i++) mix[i] = (short) Math.max(-32768, Math.min(32767, mix[i] + pcm[i]));
        }
        final short[] take = mix;
        final long[] start = {0};
        final Map<AudioRecord, long[]> played = new WeakHashMap<>();
        return record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                long[] at;
                synchronized (LISTENED) {
                    at = played.get(record);
                    if (at == null) {
                        boolean earlier = LISTENED.containsKey(record);
                        if (!earlier && start[0] == 0) start[0] = System.currentTimeMillis();
                        at = new long[]{earlier ? take.length : (System.currentTimeMillis() - start[0]) * 48};
                        played.put(record, at);
                        LISTENED.put(record, true);
                    }
                }
                try {
                    Thread.sleep(Math.max(1, size / 48));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, at[0]++) data[offset + i] = at[0] < take.length ? take[(int) at[0]] : 0;
                return size;
            }
        };
    }

    /**
     * Notes (key index, 0 for a rest, beats, and ms more for the note where given) at bpm after half
     * a second of silence, in a piano-like timbre: eleven slightly stretched partials, the higher dying away
     * sooner, a hammer's noise at the onset and a little room noise; each onset moved by up to
     * spread ms either way (seeded), as a person plays.
     */
    public static short[] piano(int[][] notes, int bpm, int spread, long seed) {
        Random random = new Random(seed);
        int rate = 48000, at = rate / 2, total = rate + spread * 48;
        for (int[] note : notes) total += note[1] * rate * 60 / bpm + (note.length > 2 ? note[2] * 48 : 0);
        double[] mix = new double[total];
        for (int[] note : notes) {
            int len = note[1] * rate * 60 / bpm + (note.length > 2 ? note[2] * 48 : 0);
            int from = at + (random.nextInt(2 * spread + 1) - spread) * 48;
            double f = 440.0 * Math.pow(2, (note[0] - 48) / 12.0);
            for (int i = 0; note[0] > 0 && i < len - 1200; i++) {
                double t = (double) i / rate, v = i < 960 ? random.nextGaussian() * 0.4 * Math.exp(-i / 200.0) : 0;
                for (int k = 1; k <= 11 && k * f < 20000; k++) {
                    v += Math.sin(2 * Math.PI * f * k * Math.sqrt(1 + 0.0004 * k * k) * t) * Math.exp(-(1.2 + 0.5 * k) * t) / k;
                }
                mix[from + i] += 7000 * v * Math.min(1.0, i / 48.0);
            }
            at += len;
        }
        short[] pcm = new short[total];
        for (int i = 0; i < total; i++) pcm[i] = (short) Math.max(-32768, Math.min(32767, mix[i] + random.nextGaussian() * 40));
        return pcm;
    }

    /**
     * Writes notes as &lt;data dir&gt;/&lt;name&gt;.wav and its session file &lt;name&gt;.xml (what
     * XSRMService.loadFromFile replays as live input); returns the session file's name.
     */
    public static String record(String name, int[][] notes, int seconds) throws IOException {
        File dir = new File(FileCleaner.getDirPath());
        dir.mkdirs();
        RecognitionTest.writeNotes(new File(dir, name + ".wav"), notes);
        try (InputStream in = RecognitionTest.replaySession(name + ".wav", seconds);
             FileOutputStream out = new FileOutputStream(new File(dir, name + ".xml"))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return name + ".xml";
    }
}
