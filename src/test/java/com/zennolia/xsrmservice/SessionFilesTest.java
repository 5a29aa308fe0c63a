package com.zennolia.xsrmservice;

import static com.zennolia.xsrmservice.RecognitionTest.MELODY;
import static com.zennolia.xsrmservice.RecognitionTest.args;
import static com.zennolia.xsrmservice.RecognitionTest.await;
import static com.zennolia.xsrmservice.RecognitionTest.listener;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.recording.WavFileReader;
import com.zennolia.xsrmservice.route.NoteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** E16: a take is recorded, saved as a session file with its wav, and replayed from that file as live input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionFilesTest {
    File dir;

    @Before
    public void setUp() throws Exception {
        com.zennolia.xsrmservice.Config.cacheDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        dir = new File(FileCleaner.getDirPath());
        dir.mkdirs();
        RecognitionTest.writeNotes(new File(dir, "melody.wav"), MELODY);
    }

    static List<Integer> keys(List<NoteCache> notes) {
        List<Integer> keys = new ArrayList<>();
        for (NoteCache note : notes) keys.add(Collections.min(note.noteIds));
        return keys;
    }

    @Test
    public void savedTakeReplaysAsTheSameNotes() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        PracticeEngine2 core = new PracticeEngine2(RuntimeEnvironment.getApplication());
        core.listener = listener(calls);
        core.setRecordingEnabled(true);
        assertTrue(core.loadSessionFile(RecognitionTest.replaySession("melody.wav", 10)));
        await(() -> !args(calls, "onPracticeResult").isEmpty());
        List<Integer> played = keys(RecognitionTest.<NoteCache>args(calls, "onNoteChanged"));
        assertEquals(MELODY.length, played.size());

        File xml = new File(dir, "XSRM_take.xml");
        assertTrue(core.saveSession(new FileOutputStream(xml), "XSRM_take.wav"));
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("wav=\"XSRM_take.wav\""));
        WavFileReader take = new WavFileReader(new File(dir, "XSRM_take.wav").getAbsolutePath());
        assertTrue(take.isValid());
        assertEquals(new WavFileReader(new File(dir, "melody.wav").getAbsolutePath()).getSampleCount(), take.getSampleCount(), 1920);

        calls.clear();
        assertTrue(core.loadSessionFile(new FileInputStream(xml)));
        await(() -> !args(calls, "onPracticeResult").isEmpty());
        assertEquals(played, keys(RecognitionTest.<NoteCache>args(calls, "onNoteChanged")));
    }

    @Test
    public void takeWithARecordingIdIsHandedToTheAppsDelegate() throws Exception {
        final List<Object[]> ready = new ArrayList<>();
        PracticeEngine2 core = new PracticeEngine2(RuntimeEnvironment.getApplication());
        core.delegate = new java.lang.ref.WeakReference<XSRMServiceAppDelegate>(new XSRMServiceAppDelegate() {
            public void onRecordingReady(long id, String title, String path) {
                ready.add(new Object[]{id, title, path});
            }
        });
        XSRMServiceAppDelegate strong = core.delegate.get();
        // What XSRMService.setRecordingIds(7, 1) stores.
        RuntimeEnvironment.getApplication().getSharedPreferences("rec_map", 0).edit().putLong("res_1", 7).putInt("rem_7", 0).apply();
        core.recordingId = 7;
        core.setRecordingEnabled(true);
        assertTrue(core.loadSessionFile(RecognitionTest.replaySession("melody.wav", 10)));
        await(() -> !ready.isEmpty());

        assertEquals(1, ready.size());
        assertEquals(7L, ready.get(0)[0]);
        assertTrue(new File((String) ready.get(0)[2]).exists());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("rec_map", 0).getInt("rem_7", 0));
        assertTrue(strong != null);
    }
}
