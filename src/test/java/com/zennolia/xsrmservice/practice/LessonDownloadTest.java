package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Issue 11: a lesson fetched by DownloadTask from the stand-in server (book 1, piece 1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LessonDownloadTest {
    private static StandInServer server;

    /** What DownloadTask reports to the screen that asked. */
    static class Screen implements DownloadTask.DownloadCallback {
        final List<String> finished = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
        String text;

        @Override public void setDescription(String description) {}
        @Override public void setProgress(int progress) {}

        @Override
        public void onStatusMessage(String fileType, String text, String nameSuffix) {
            finished.add(fileType);
            this.text = text;
        }

        @Override
        public void onDownloadFailed(String error, String fileType, String nameSuffix) {
            failed.add(fileType);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointTheEngineAtTheServer() {
        com.zennolia.xsrmservice.Config.cacheDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        com.zennolia.xsrmservice.Config.baseUrl = server.baseUrl();
        com.zennolia.xsrmservice.Config.dataPath = "hbjpt/data";
    }

    static Screen fetch(String fileType, int fileId) throws Exception {
        Screen screen = new Screen();
        DownloadTask task = new DownloadTask();
        task.resourceId = 1;
        task.fileId = fileId;
        task.fileType = fileType;
        task.pageCount = 1;
        task.needsCfg = true;
        // the version check reads the .ver as text, as PracticeView.startVersionCheck asks
        task.sequential = fileType.equals("ver");
        task.setCallback(screen);
        task.execute();
        for (int i = 0; i < 1000 && screen.finished.isEmpty() && screen.failed.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return screen;
    }

    static File lesson(String name) {
        return new File(FileCleaner.getDirPath() + "/data/1/" + name);
    }

    @Test
    public void lessonFilesAreStoredUnderTheirStoredExtensionsAndTheZipIsUnpacked() throws Exception {
        for (String type : new String[] {"json", "png", "mp3", "zip"}) {
            assertEquals(type, fetch(type, 1).finished.get(0));
        }
        File served = new File(StandInServer.FILES, "hbjpt/data/1");
        assertArrayEquals(Files.readAllBytes(new File(served, "1-1.png").toPath()), Files.readAllBytes(lesson("1-1.pn_").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "1.mp3").toPath()), Files.readAllBytes(lesson("1.mp_").toPath()));
        assertTrue(lesson("1.json").isFile());
        assertTrue(lesson("1.cfg").isFile());
        assertTrue(lesson("1.svg").isFile());
        assertEquals("1", fetch("ver", 1).text.trim());
        assertFalse(lesson("1.ver").exists());
    }

    @Test
    public void aMissingFileReachesTheFailureCallbackAndLeavesNothingBehind() throws Exception {
        Screen screen = fetch("json", 99);
        assertEquals("json", screen.failed.get(0));
        assertTrue(screen.finished.isEmpty());
        assertFalse(lesson("99.json").exists());
    }
}
