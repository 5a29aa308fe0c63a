package com.zennolia.xsrmservice;

import static com.zennolia.xsrmservice.RecognitionTest.args;
import static com.zennolia.xsrmservice.RecognitionTest.await;
import static com.zennolia.xsrmservice.RecognitionTest.listener;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennolia.xsrmservice.b1.FileCleaner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The lesson piece's accompaniment, loaded into the core, plays and reports its progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackTest {

    @Test
    public void accompanimentPlaysAndReportsProgress() throws Exception {
        com.zennolia.xsrmservice.Config.cacheDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        File track = new File(FileCleaner.getDirPath(), "1.mp_");
        track.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/files/hbjpt/data/1/1.mp3").toPath(), track.toPath());
        List<Object[]> calls = new ArrayList<>();
        PracticeEngine2 core = new PracticeEngine2(RuntimeEnvironment.getApplication());
        core.listener = listener(calls);
        // The player setting ScoreView.buildPlaybackParams makes: file, 120 bpm, 4/4, played for 1 s.
        DetectionConfig config = new DetectionConfig();
        config.outputPath = track.getAbsolutePath();
        config.minLevel = 120;
        config.bufferSizes[0] = 4;
        config.bufferSizes[1] = 4;
        config.maxLevel = 1.0;
        // What XSRMService.setPlaybackTrack(true, 100) sets.
        core.recorder.reportProgress = true;
        core.recorder.progressMax = 100;

        assertTrue(core.configurePlayback(config));
        await(() -> !args(calls, "onLoadComplete").isEmpty());
        assertEquals(Boolean.TRUE, args(calls, "onLoadComplete").get(0));
        assertTrue(core.startMetronomeTimer());
        await(() -> args(calls, "onIndexTime").contains(100));

        List<Integer> progress = args(calls, "onIndexTime");
        assertTrue(progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(args(calls, "onDetection").size() > 0);
    }
}
