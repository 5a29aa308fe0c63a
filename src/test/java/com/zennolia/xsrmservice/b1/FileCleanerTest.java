package com.zennolia.xsrmservice.b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** E19: the cache cleanup XSRMService.create() runs, by file age. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileCleanerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        com.zennolia.xsrmservice.Config.cacheDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    static File file(String dir, String name, int daysOld) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(System.currentTimeMillis() - daysOld * DAY);
        return f;
    }

    /** The two sweeps of XSRMService.create() over its data and rec folders, in its order and with its limits. */
    static void sweep() {
        FileCleaner.maxDeletions = 30;
        FileCleaner.maxAgeMillis = 1814400000L;
        FileCleaner.deleteExpired(FileCleaner.getDirPath() + "/data");
        FileCleaner.maxAgeMillis = 604800000L;
        FileCleaner.deleteExpired(FileCleaner.getDirPath() + "/rec");
    }

    @Test
    public void dataOlderThanThreeWeeksAndRecordingsOlderThanOneWeekGo() throws IOException {
        String data = FileCleaner.getDirPath() + "/data";
        String rec = FileCleaner.getDirPath() + "/rec";
        File oldLesson = file(data + "/1", "1.json", 22);
        File newLesson = file(data + "/1", "1.mp_", 20);
        File oldTake = file(rec, "u_1_0.wa_", 8);
        File newTake = file(rec, "u_1_1.wa_", 6);

        sweep();

        assertFalse(oldLesson.exists());
        assertTrue(newLesson.exists());
        assertFalse(oldTake.exists());
        assertTrue(newTake.exists());
    }

    @Test
    public void oneRunDeletesAtMostThirtyFiles() throws IOException {
        String data = FileCleaner.getDirPath() + "/data";
        for (int i = 0; i < 40; i++) {
            file(data + "/2", i + ".json", 30);
        }

        sweep();

        assertEquals(10, new File(data + "/2").list().length);
    }
}
