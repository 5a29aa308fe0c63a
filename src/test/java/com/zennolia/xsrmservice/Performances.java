package com.zennolia.xsrmservice;

import android.media.AudioRecord;

import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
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

    private Performances() {
    }

    /**
     * The microphone as a teacher plays into it: the hands together at 96 bpm in a five-partial
     * timbre, from the first read of the screen's listening on, then quiet; read at the pace of
     * 48 kHz mono. A listening started later hears the take from where the teacher has got to.
     */
    public static ShadowAudioRecord.AudioRecordSourceProvider teacher(int[][]... hands) {
        short[] mix = new short[0];
        for (int[][] hand : hands) {
            short[] pcm = RecognitionTest.synthesize(hand, 96, 5);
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
                synchronized (played) {
                    if (start[0] == 0) start[0] = System.currentTimeMillis();
                    at = played.computeIfAbsent(record, r -> new long[]{(System.currentTimeMillis() - start[0]) * 48});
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
