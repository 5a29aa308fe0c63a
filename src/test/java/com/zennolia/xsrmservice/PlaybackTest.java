/*
 * Copies the lesson's mp3 into the engine's data folder and points a DetectionConfig at it. The
 * config goes to XSRMService.processEvent, and the test waits for onLoadComplete, starts replay,
 * then waits for onMessage while a logging listener collects every callback. It then checks that
 * at least 3 s of wall time passed, that the onIndexTime values rose strictly and ended at 100,
 * and that onDetection fired.
 */
package com.zennolia.xsrmservice;

import static com.zennolia.xsrmservice.RecognitionTest.args;
import static com.zennolia.xsrmservice.RecognitionTest.await;
import static com.zennolia.xsrmservice.RecognitionTest.listener;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The lesson piece's accompaniment, loaded through the facade, plays in real time and reports its progress. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void accompanimentPlaysInRealTimeAndReportsProgress() throws Exception {
        File track = new File(XSRMService.getDataDir(), "1/1.mp_");
        track.getParentFile().mkdirs();
        // Files.copy without a copy option throws if 1.mp_ already exists at the target.
        Files.copy(new File("stubs/server/files/hbjpt/data/1/1.mp3").toPath(), track.toPath());
        List<Object[]> calls = new ArrayList<>();
        XSRMService.setScoreListener(listener(calls));
        // The player setting ScoreView.buildPlaybackParams makes: file, 120 bpm, 4/4, played for 3 s.
        DetectionConfig config = new DetectionConfig();
        config.outputPath = track.getAbsolutePath();
        config.minLevel = 120;
        config.bufferSizes[0] = 4;
        config.bufferSizes[1] = 4;
        config.maxLevel = 3.0;
        // The last progress value asserted below is this same 100.
        XSRMService.setPlaybackTrack(true, 100);

        assertTrue(XSRMService.processEvent(config));
        await(() -> !args(calls, "onLoadComplete").isEmpty());
        assertEquals(Boolean.TRUE, args(calls, "onLoadComplete").get(0));
        // The clock starts only after loading completes, so the 3000 ms check measures playback
        // alone.
        long start = System.currentTimeMillis();
        assertTrue(XSRMService.startReplay());
        await(() -> !args(calls, "onMessage").isEmpty());

        // 3 s of music take at least 3 s, as on a device.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        List<Integer> progress = args(calls, "onIndexTime");
        assertTrue(progress.size() > 2);
        // Each value must be strictly greater than the one before, so a repeated value fails too.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(args(calls, "onDetection").size() > 0);
    }
}
