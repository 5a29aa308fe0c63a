package com.zennolia.xsrmservice;

import static com.zennolia.xsrmservice.RecognitionTest.args;
import static com.zennolia.xsrmservice.RecognitionTest.await;
import static com.zennolia.xsrmservice.RecognitionTest.listener;
import static com.zennolia.xsrmservice.RecognitionTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennolia.xsrmservice.tuning.TuningCalibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** E17: single notes detected through the facade against their target notes; the tuning calibrated from measured peaks. */
@RunWith(RobolectricTestRunner.class)
public class PitchDetectionTest {

    /** An A4 played for a second, replayed through the facade; the calls the listener heard. */
    static List<Object[]> playA4() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        XSRMService.setScoreListener(listener(calls));
        assertTrue(XSRMService.loadFromFile(record("a4", new int[][]{{48, 2}}, 3)));
        await(() -> !args(calls, "onPracticeResult").isEmpty());
        return calls;
    }

    @Test
    public void aPlayedNoteIsDetectedAgainstItsTargetAndTunesTheCalibrator() throws Exception {
        XSRMService.setRecognitionModes(XSServiceEnums.PracticeMode.UNKNOWN_MODE.ordinal(), XSServiceEnums.PracticeMode.UNKNOWN_MODE.ordinal());
        XSRMService.setTargetNotes(Collections.singletonList(48));
        XSRMService.setDetectionEnabled(true);
        XSRMService.setListening(true);
        List<Object[]> calls = playA4();

        List<SessionData> found = args(calls, "onSession");
        SessionData first = found.get(0);
        assertEquals(new HashSet<>(Collections.singletonList(48)), first.expectedKeys);
        assertTrue(first.detectedKeys.contains(48));
        assertEquals(500, first.startTick, 25);
        // The note screens keep a key whose strength reaches its offset + 0.8 (PracticeScreen3).
        assertTrue(first.strengthOf(48) >= XSRMService.getStatistics().getOffset(48) + 0.8);
        assertFalse(args(calls, "onAudioData").isEmpty());

        // Strong peaks tune the calibrator, as the note screens feed it: the synthesized A4 is 440 Hz.
        TuningCalibrator tuning = new TuningCalibrator();
        for (SessionData session : found) {
            for (PeakInfo peak : session.peaks) {
                if (peak.index == 48 && peak.strength > 0.6 && peak.duration > 2000) tuning.addSample(peak);
            }
        }
        tuning.calibrate();
        assertEquals(1.0, tuning.correction, 0.005);
    }

    @Test
    public void thePhraseAndSoloModesHearSingleNotesAndTheScorePlayModeDoesNot() throws Exception {
        // As the solo screen sets up: its play mode, then detection off.
        XSRMService.setRecognitionModes(XSServiceEnums.PracticeMode.SOLO_PRACTICE.ordinal(), XSServiceEnums.PracticeMode.UNKNOWN_MODE.ordinal());
        XSRMService.setDetectionEnabled(false);
        assertFalse(RecognitionTest.<SessionData>args(playA4(), "onSession").isEmpty());

        XSRMService.setRecognitionModes(XSServiceEnums.PracticeMode.SCORE_PLAY.ordinal(), XSServiceEnums.PracticeMode.SCORE_PLAY.ordinal());
        assertTrue(RecognitionTest.<SessionData>args(playA4(), "onSession").isEmpty());
    }

    @Test
    public void calibrationAveragesTheRatiosWithinOneDeviationAndIsKept() {
        // A4 (index 48, 440 Hz) measured twice at 442 Hz, and one stray reading at 460 Hz.
        TuningCalibrator tuning = calibrated(442, 442, 460);
        assertEquals(442 / 440.0, tuning.correction, 1e-4);
        // one reading alone (no deviation) tunes it too
        assertEquals(442 / 440.0, calibrated(442).correction, 1e-4);

        tuning.save(RuntimeEnvironment.getApplication());
        TuningCalibrator loaded = new TuningCalibrator();
        loaded.load(RuntimeEnvironment.getApplication());
        assertEquals(tuning.correction, loaded.correction, 1e-6);
    }

    /** A calibrator fed A4 measured at each of [hz], calibrated. */
    private static TuningCalibrator calibrated(double... hz) {
        TuningCalibrator tuning = new TuningCalibrator();
        for (double measured : hz) {
            PeakInfo peak = new PeakInfo();
            peak.index = 48;
            peak.startTime = measured;
            peak.duration = 1;
            peak.strength = 1;
            tuning.addSample(peak);
        }
        tuning.calibrate();
        return tuning;
    }
}
