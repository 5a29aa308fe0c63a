package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A lesson fetched by DownloadTask from the stand-in server (book 1, piece 1), as the screens fetch it. */
@RunWith(RobolectricTestRunner.class)
public class LessonDownloadTest {

    /** What DownloadTask reports to the screen that asked. */
    static class Screen implements DownloadTask.DownloadCallback {
        /**
         * File types in callback order: success reports go into finished and failures into failed;
         * text keeps the most recent status text.
         */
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
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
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
        // Polls for at most 1000 rounds of about 10 ms each, so roughly ten seconds, and stops at
        // the first report. If nothing arrives, both lists stay empty and a caller's
        // finished.get(0) throws.
        for (int i = 0; i < 1000 && screen.finished.isEmpty() && screen.failed.isEmpty(); i++) {
            // Idling the main looper runs whatever the task has queued on it, so callbacks
            // delivered there can reach the Screen.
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
        // Each type is fetched on its own task and must name itself as its first finished report.
        for (String type : new String[] {"json", "png", "mp3", "zip"}) {
            assertEquals(type, fetch(type, 1).finished.get(0));
        }
        File served = new File(StandInServer.FILES, "hbjpt/data/1");
        // The png and mp3 are stored under the .pn_ and .mp_ extensions, byte for byte as served.
        assertArrayEquals(Files.readAllBytes(new File(served, "1-1.png").toPath()), Files.readAllBytes(lesson("1-1.pn_").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "1.mp3").toPath()), Files.readAllBytes(lesson("1.mp_").toPath()));
        assertTrue(lesson("1.json").isFile());
        assertTrue(lesson("1.cfg").isFile());
        assertTrue(lesson("1.svg").isFile());
        // With sequential set, the .ver content comes back as the callback's text, here "1" once
        // trimmed.
        assertEquals("1", fetch("ver", 1).text.trim());
        assertFalse(lesson("1.ver").exists());
    }

    @Test
    public void aMissingLessonShowsTheScreensFailurePopupAndLeavesNothingBehind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // The app's score screen (E1) on a piece the server does not have, behind the licence check.
        XSRMService.createScorePlaySvgForTeachingView(activity, parent, 1, 99);
        // Waits for the popup's shorter text, then asserts the full message and that no json for
        // piece 99 was written.
        AppRun.waitFor("the failure popup", () -> AppRun.shows("请退出练习后重新进入吧"));

        assertTrue(AppRun.shows("下载过程中出现问题啦,请退出练习后重新进入吧"));
        assertFalse(lesson("99.json").exists());
    }
}
