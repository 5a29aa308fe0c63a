/*
 * Takes are recorded through the facade with recording switched on. The first test saves a take
 * with saveWithMarks and checks the xml it writes: it names its wav and has one mark element per
 * onSampleLevel chunk. Replaying that saved take must give the same keys as the first pass. The
 * second test sets an app delegate and recording ids, and checks that the finished take reaches
 * onRecordingReady once, as a valid wav named after the id in the recording folder. The shared
 * replay helper installs a logging listener, loads a session file and pumps the main looper until
 * onPracticeResult arrives.
 */
package com.zennolia.xsrmservice;

import static com.zennolia.xsrmservice.RecognitionTest.MELODY;
import static com.zennolia.xsrmservice.RecognitionTest.args;
import static com.zennolia.xsrmservice.RecognitionTest.await;
import static com.zennolia.xsrmservice.RecognitionTest.listener;
import static com.zennolia.xsrmservice.RecognitionTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.recording.WavFileReader;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.Sample2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** E16: takes recorded through the facade, saved as session files with their wav, replayed, and handed to the app by recording id. */
@RunWith(RobolectricTestRunner.class)
public class SessionFilesTest {

    /**
     * Each heard note becomes its lowest key id, so chords compare by their bottom note;
     * Collections.min throws on an empty noteIds set.
     */
    static List<Integer> keys(List<NoteCache> notes) {
        List<Integer> keys = new ArrayList<>();
        for (NoteCache note : notes) keys.add(Collections.min(note.noteIds));
        return keys;
    }

    static List<Object[]> replay(String session) throws Exception {
        List<Object[]> calls = new ArrayList<>();
        XSRMService.setScoreListener(listener(calls));
        assertTrue(XSRMService.loadFromFile(session));
        await(() -> !args(calls, "onPracticeResult").isEmpty());
        return calls;
    }

    @Test
    public void aTakeSavedWithItsMarksReplaysAsTheSameNotes() throws Exception {
        XSRMService.setRecordingEnabled(true);
        // Ten seconds of session give 250 chunks of 40 ms, covering the melody's 16 beats at 120
        // bpm (8 s) plus 1 s of silence.
        List<Object[]> calls = replay(record("melody", MELODY, 10));
        List<Integer> played = keys(RecognitionTest.<NoteCache>args(calls, "onNoteChanged"));
        assertEquals(MELODY.length, played.size());
        // What the screens keep as marks: the recorded chunks (onSampleLevel).
        List<Sample2> chunks = args(calls, "onSampleLevel");

        assertTrue(XSRMService.saveWithMarks("XSRM_take.xml", "XSRM_take.wav", chunks));
        File dir = new File(FileCleaner.getDirPath());
        String text = new String(Files.readAllBytes(new File(dir, "XSRM_take.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("wav=\"XSRM_take.wav\""));
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of mark occurrences even when the text ends right after one.
        assertEquals(chunks.size(), text.split("<mark>", -1).length - 1);
        WavFileReader take = new WavFileReader(new File(dir, "XSRM_take.wav").getAbsolutePath());
        assertTrue(take.isValid());
        // The saved wav may differ from the source by up to 1920 samples, which is 40 ms at 48
        // kHz, one chunk.
        assertEquals(new WavFileReader(new File(dir, "melody.wav").getAbsolutePath()).getSampleCount(), take.getSampleCount(), 1920);

        // The second replay must hear the same key sequence, which ties the saved wav and marks
        // back to the first pass.
        assertEquals(played, keys(RecognitionTest.<NoteCache>args(replay("XSRM_take.xml"), "onNoteChanged")));
    }

    /**
     * The delegate fills this list with one entry of id, title and path per onRecordingReady call.
     */
    final List<Object[]> ready = new ArrayList<>();
    /** The app's delegate (the engine holds it weakly). */
    final XSRMServiceAppDelegate app = new XSRMServiceAppDelegate() {
        public void onRecordingReady(long id, String title, String path) {
            ready.add(new Object[]{id, title, path});
        }
    };

    @Test
    public void aTakeWithARecordingIdIsHandedToTheAppOnce() throws Exception {
        XSRMService.setAppDelegate(app);
        // The first value, 7, comes back as the id and as the file name 7.wav asserted below; the
        // second value is not checked here.
        XSRMService.setRecordingIds(7, 1);
        XSRMService.setRecordingEnabled(true);
        replay(record("melody", MELODY, 10));
        await(() -> !ready.isEmpty());
        // Triggering again and draining the looper lets any second delivery arrive before the size
        // check requires exactly one.
        XSRMService.triggerWaitingRecordingReady();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ready.size());
        assertEquals(7L, ready.get(0)[0]);
        assertEquals(new File(XSRMService.getRecordingDir(), "7.wav").getAbsolutePath(), ready.get(0)[2]);
        assertTrue(new WavFileReader((String) ready.get(0)[2]).isValid());
    }
}
