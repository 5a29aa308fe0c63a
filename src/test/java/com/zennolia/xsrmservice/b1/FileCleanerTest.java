/*
 * Creates files of chosen ages in the engine's data and recording folders and then runs
 * XSRMService.create, as on a fresh start. The tests check that data over three weeks old and
 * recordings over one week old are removed while younger ones stay, and that one sweep removes no
 * more than 30 files. restart polls a condition because the sweep runs on another thread.
 */
package com.zennolia.xsrmservice.b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennolia.xsrmservice.XSRMService;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E19: the cache cleanup XSRMService.create() runs at the app's next start, by file age. */
@RunWith(RobolectricTestRunner.class)
public class FileCleanerTest {
    /**
     * DAY is a long, so daysOld * DAY is computed in long; 30 days is 2,592,000,000 ms, beyond int
     * range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    static File file(String dir, String name, int daysOld) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(System.currentTimeMillis() - daysOld * DAY);
        return f;
    }

    /** The app starts again: create() sweeps its data and rec folders on its own thread, until done holds. */
    static void restart(BooleanSupplier done) throws InterruptedException {
        XSRMService.create(RuntimeEnvironment.getApplication());
        // Polls up to 500 times at 10 ms (about 5 s), then waits 100 ms more so deletions still
        // under way can finish before the asserts.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        Thread.sleep(100);
    }

    @Test
    public void dataOlderThanThreeWeeksAndRecordingsOlderThanOneWeekGo() throws Exception {
        // Ages of 22 and 20 days sit either side of the three-week limit; 8 and 6 days sit either
        // side of the one-week limit for recordings.
        File oldLesson = file(XSRMService.getDataDir() + "/1", "1.json", 22);
        File newLesson = file(XSRMService.getDataDir() + "/1", "1.mp_", 20);
        File newTake = file(XSRMService.getRecordingDir(), "u_1_1.wa_", 6);
        File oldTake = file(XSRMService.getRecordingDir(), "u_1_0.wa_", 8);

        restart(() -> !oldTake.exists());

        assertFalse(oldLesson.exists());
        assertTrue(newLesson.exists());
        assertFalse(oldTake.exists());
        assertTrue(newTake.exists());
    }

    @Test
    public void oneSweepDeletesAtMostThirtyFiles() throws Exception {
        for (int i = 0; i < 40; i++) {
            file(XSRMService.getDataDir() + "/2", i + ".json", 30);
        }
        File lessons = new File(XSRMService.getDataDir() + "/2");

        // All 40 files are 30 days old and due for deletion, so 10 left means the sweep stopped
        // after 30.
        restart(() -> lessons.list().length <= 10);

        assertEquals(10, lessons.list().length);
    }
}
