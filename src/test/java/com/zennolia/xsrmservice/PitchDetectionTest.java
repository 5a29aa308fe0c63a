package com.zennolia.xsrmservice;

import static com.zennolia.xsrmservice.RecognitionTest.args;
import static com.zennolia.xsrmservice.RecognitionTest.await;
import static com.zennolia.xsrmservice.RecognitionTest.listener;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.tuning.TuningCalibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** E17: single notes are detected against the target notes; the tuning is calibrated from measured peaks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PitchDetectionTest {

    @Before
    public void setUp() {
        com.zennolia.xsrmservice.Config.cacheDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    @Test
    public void playedNoteIsDetectedAgainstTheTargetNote() throws Exception {
        File dir = new File(FileCleaner.getDirPath());
        dir.mkdirs();
        RecognitionTest.writeNotes(new File(dir, "a4.wav"), new int[][]{{48, 2}});
        List<Object[]> calls = new ArrayList<>();
        PracticeEngine2 core = new PracticeEngine2(RuntimeEnvironment.getApplication());
        core.listener = listener(calls);
        core.setScanEnabled(true);
        core.setExpectedKeys(Arrays.asList(48));
        assertTrue(core.loadSessionFile(RecognitionTest.replaySession("a4.wav", 3)));
        await(() -> !args(calls, "onPracticeResult").isEmpty());

        List<SessionData> found = args(calls, "onSession");
        assertFalse(found.isEmpty());
        SessionData first = found.get(0);
        assertEquals(new HashSet<>(Collections.singletonList(48)), first.expectedKeys);
        assertTrue(first.detectedKeys.contains(48));
        assertTrue(first.strengthOf(48) > 0);
        assertEquals(500, first.startTick, 25);
    }

    @Test
    public void calibrationAveragesTheRatiosWithinOneDeviationAndIsKept() {
        TuningCalibrator tuning = new TuningCalibrator();
        // A4 (index 48, 440 Hz) measured twice at 442 Hz, and one stray reading at 460 Hz.
        for (double hz : new double[]{442, 442, 460}) {
            PeakInfo peak = new PeakInfo();
            peak.index = 48;
            peak.startTime = hz;
            peak.duration = 1;
            peak.strength = 1;
            tuning.addSample(peak);
        }
        tuning.calibrate();
        assertEquals(442 / 440.0, tuning.correction, 1e-4);

        tuning.save(RuntimeEnvironment.getApplication());
        TuningCalibrator loaded = new TuningCalibrator();
        loaded.load(RuntimeEnvironment.getApplication());
        assertEquals(tuning.correction, loaded.correction, 1e-6);
    }
}
