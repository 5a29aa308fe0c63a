package com.sysavan.biggerteaching.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import com.sysavan.biggerteaching.AppRun;
import java.io.IOException;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** A25 the crash report: from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class CrashJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** A25: an uncaught exception is reported to the server with the teacher, the app's version and the trace, then ends the app. */
    @Test
    public void aCrashIsReported() throws InterruptedException {
        AppRun.home();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("the lesson list broke");
        });
        crashing.start();
        crashing.join();
        assertEquals(1, AppRun.server().api().bugReports.size());
        Map<String, String> report = AppRun.server().api().bugReports.get(0);
        assertTrue(report.get("record").contains("java.lang.IllegalStateException: the lesson list broke"));
        assertEquals("1.0.5", report.get("appVersion"));
        assertEquals(AppRun.teacher().get("id").getAsString(), report.get("uid"));
        // then the crash ends the app (it went on without the crashed thread)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
