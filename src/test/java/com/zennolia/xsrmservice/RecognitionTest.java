package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.ChartBuilder;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.PieceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The recognition path from the facade (App has run XSRMService.create): a recording of the lesson
 * piece's right hand, replayed as live input by loadFromFile, is heard note by note, followed
 * through the piece submitted with submitPieceWithNotes, and graded.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    /** Right hand of the lesson piece (stubs/server/files/hbjpt/data/1/1.json): key index, beats. */
    public static final int[][] MELODY = {{39, 1}, {41, 1}, {43, 1}, {44, 1}, {46, 2}, {46, 2}, {48, 1}, {46, 1}, {44, 1}, {43, 1}, {39, 4}};

    /**
     * Notes (key index, beats) at bpm after half a second of silence, as 48 kHz piano-like tones of
     * the given number of partials, then half a second of silence.
     */
    public static short[] synthesize(int[][] notes, int bpm, int partials) {
        int rate = 48000;
        int total = 0;
        for (int[] note : notes) total += note[1] * rate * 60 / bpm;
        short[] pcm = new short[total + rate];
        int at = rate / 2;
        for (int[] note : notes) {
            double f = 440.0 * Math.pow(2, (note[0] - 48) / 12.0);
            int len = note[1] * rate * 60 / bpm;
            for (int i = 0; i < len - 1200; i++) {
                double t = (double) i / rate, v = 0;
                for (int k = 1; k <= partials; k++) v += Math.sin(2 * Math.PI * f * k * t) / k;
                pcm[at + i] = (short) (9000 * v * Math.exp(-2.5 * t) * Math.min(1.0, i / 96.0));
            }
            at += len;
        }
        return pcm;
    }

    /** Notes (key index, beats) at 120 bpm after half a second of silence, as a 48 kHz wav of piano-like tones. */
    public static void writeNotes(File wav, int[][] notes) throws IOException {
        writeWav(wav, synthesize(notes, 120, 6));
    }

    /** 48 kHz mono samples as a wav. */
    static void writeWav(File wav, short[] pcm) throws IOException {
        int rate = 48000;
        FileOutputStream out = new FileOutputStream(wav);
        com.zennolia.xsrmservice.recording.WavHeader.write(out, pcm.length * 2, pcm.length * 2 + 44, rate, 1, rate * 2);
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        out.write(bytes);
        out.close();
    }

    /** A session file that replays wav in 40 ms chunks, as saveSession writes them. */
    public static ByteArrayInputStream replaySession(String wav, int seconds) {
        StringBuilder session = new StringBuilder("<xsrm_session wav=\"" + wav + "\"><mp3_buffers recording_buffer_len=\"3840\">");
        for (int i = 0; i < seconds * 25; i++) session.append("<mp3_buffer><timestamp>").append(i * 40).append("</timestamp></mp3_buffer>");
        session.append("</mp3_buffers></xsrm_session>");
        return new ByteArrayInputStream(session.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes notes as &lt;name&gt;.wav and its session file &lt;name&gt;.xml under the engine's folder, the
     * take XSRMService.loadFromFile replays as live input; returns the session file's name.
     */
    public static String record(String name, int[][] notes, int seconds) throws IOException {
        return record(name, synthesize(notes, 120, 6), seconds);
    }

    static String record(String name, short[] pcm, int seconds) throws IOException {
        File dir = new File(FileCleaner.getDirPath());
        dir.mkdirs();
        writeWav(new File(dir, name + ".wav"), pcm);
        Files.copy(replaySession(name + ".wav", seconds), new File(dir, name + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        return name + ".xml";
    }

    /** The steps of the right hand, as the phrase screens build them from a json piece. */
    public static List<LinkState> rightHandSteps(PieceData piece) {
        List<LinkState> steps = new ArrayList<>();
        ChartBuilder.buildNodesWithMap(piece, piece.rightNotes, steps, false, NoteTable.getShared(), -1, false, new HashMap<String, Integer>());
        return steps;
    }

    public static PieceData lessonPiece() throws IOException {
        PieceData piece = new PieceData();
        piece.parseJson(new String(Files.readAllBytes(new File("stubs/server/files/hbjpt/data/1/1.json").toPath()), StandardCharsets.UTF_8));
        return piece;
    }

    /** Runs the main looper until done holds or 30 s pass, then once more for what was posted last. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener that logs each call as {method name, arguments...}. */
    public static PracticeListener listener(List<Object[]> calls) {
        return (PracticeListener) Proxy.newProxyInstance(PracticeListener.class.getClassLoader(), new Class[]{PracticeListener.class},
                (proxy, method, args) -> {
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                    synchronized (calls) {
                        calls.add(call);
                    }
                    return null;
                });
    }

    /** The first arguments of the logged calls of one method. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> args(List<Object[]> calls, String method) {
        return args(calls, method, 1);
    }

    /** The arguments at one position of the logged calls of one method. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> args(List<Object[]> calls, String method, int position) {
        List<T> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) if (call[0].equals(method)) found.add((T) call[position]);
        }
        return found;
    }

    /** The right hand of the lesson piece played as notes, replayed through the facade until its result. */
    static List<Object[]> play(String name, int[][] notes) throws Exception {
        return play(name, synthesize(notes, 120, 6));
    }

    static List<Object[]> play(String name, short[] pcm) throws Exception {
        PieceData piece = lessonPiece();
        assertTrue(XSRMService.submitPieceWithNotes(piece, rightHandSteps(piece), 1, 0));
        List<Object[]> calls = new ArrayList<>();
        XSRMService.setScoreListener(listener(calls));
        assertTrue(XSRMService.loadFromFile(record(name, pcm, pcm.length / 48000 + 1)));
        await(() -> !args(calls, "onPracticeResult").isEmpty());
        return calls;
    }

    static List<Integer> marks(List<Object[]> calls, XSServiceEnums.ReportMarkType type) {
        List<Integer> beats = new ArrayList<>();
        for (List<BeatEvent> marks : RecognitionTest.<List<BeatEvent>>args(calls, "onResultDetail", 2)) {
            for (BeatEvent mark : marks) if (mark.type == type.ordinal()) beats.add(mark.getBeat());
        }
        return beats;
    }

    @Test
    public void replayedPieceIsHeardFollowedToItsEndAndGradedInFull() throws Exception {
        // in the piano-like timbre at 100 bpm, its quarters lasting 550 to 650 ms: each onset 3.2 to
        // 3.8 frames of 8192 samples after the one before keeps its note
        int[] quarters = {550, 580, 595, 600, 605, 610, 625, 650};
        int[][] notes = new int[MELODY.length][];
        for (int i = 0, q = 0; i < MELODY.length; i++) {
            notes[i] = new int[]{MELODY[i][0], MELODY[i][1], MELODY[i][1] == 1 ? quarters[q++] - 600 : 0};
        }
        List<Object[]> calls = play("melody", Performances.piano(notes, 100, 0, 1));
        List<NoteCache> heard = args(calls, "onNoteChanged");
        assertEquals(MELODY.length, heard.size());
        int onset = 500;
        for (int i = 0; i < MELODY.length; i++) {
            NoteCache note = heard.get(i);
            assertEquals(MELODY[i][0], (int) Collections.min(note.noteIds));
            assertEquals(onset, note.lowerBound, 25);
            onset += MELODY[i][1] * 600 + notes[i][2];
        }
        assertEquals(MELODY.length - 1, heard.get(MELODY.length - 1).upperIndex);
        assertEquals(1, args(calls, "onPair").size());
        List<XSRMPracticeResult> results = args(calls, "onPracticeResult");
        assertEquals(1, results.size());
        assertTrue(results.get(0).all_finished);
        assertEquals(100, results.get(0).completeness);
        assertEquals(100.0, results.get(0).total_score, 0.0);
    }

    @Test
    public void aWrongNoteIsMarkedAndLowersTheScore() throws Exception {
        int[][] notes = MELODY.clone();
        notes[2] = new int[]{42, 1};
        List<Object[]> calls = play("wrong", notes);
        XSRMPracticeResult result = RecognitionTest.<XSRMPracticeResult>args(calls, "onPracticeResult").get(0);
        assertEquals(Collections.singletonList(2), marks(calls, XSServiceEnums.ReportMarkType.ERROR_INPUT));
        assertEquals(100, result.completeness);
        assertTrue(result.pitch_accuracy < 100);
        assertTrue(result.total_score < 100);
    }

    @Test
    public void aSkippedMeasureIsMissingAndBreaksContinuity() throws Exception {
        int[][] notes = {{39, 1}, {41, 1}, {43, 1}, {44, 1}, {48, 1}, {46, 1}, {44, 1}, {43, 1}, {39, 4}};
        List<Object[]> calls = play("skip", notes);
        XSRMPracticeResult result = RecognitionTest.<XSRMPracticeResult>args(calls, "onPracticeResult").get(0);
        assertEquals(java.util.Arrays.asList(4, 5), marks(calls, XSServiceEnums.ReportMarkType.MISSING_BEAT));
        assertTrue(result.continuity < result.completeness);
        assertTrue(result.total_score < 100);
    }
}
