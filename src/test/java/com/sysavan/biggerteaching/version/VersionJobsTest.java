/*
 * Drives the app's update prompt against the server's version list. A start announces the list's
 * last entry with its notes, a forced entry hides the close icon, and 立即更新 downloads the APK and
 * hands it to the installer. The list and its last entry are shared across tests, each test edits
 * them before opening the home screen, and the @After step puts both back.
 */
package com.sysavan.biggerteaching.version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A3 the version check, at start and in the settings, and the download of the new APK. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class VersionJobsTest {
    /**
     * Held as the same array the server answers from, so an edit here changes what the app is told
     * at its next check.
     */
    private static JsonArray versions;
    /**
     * Captured once, before any test removes it, so restoreTheVersions can put this same object
     * back.
     */
    private static JsonObject latest;

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
        versions = AppRun.server().api().data.getAsJsonArray("versions");
        // The last entry is taken as the newest, the one the app announces.
        latest = versions.get(versions.size() - 1).getAsJsonObject();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @After
    public void restoreTheVersions() {
        // Resets the force flag that aForcedUpdateCannotBeClosed sets, and re-appends the entry
        // only if it is missing, so running this after every test never adds it twice.
        latest.addProperty("isForce", 0);
        if (!versions.contains(latest)) {
            versions.add(latest);
        }
    }

    /** A3: a newer version is announced at start with its notes; 立即更新 downloads its APK and hands it to the installer. */
    @Test
    public void aNewerVersionIsAnnouncedAndDownloaded() throws IOException {
        Activity home = AppRun.home();
        assertTrue(AppRun.shows("1. 新增课堂测验\n2. 金币发放更流畅\n3. 修复已知问题"));
        assertEquals(View.VISIBLE, AppRun.viewById(R.id.versionCode_exit).getVisibility());
        AppRun.tap("立即更新");
        // The download finishes asynchronously, so this polls peekNextStartedActivity, which
        // leaves the intent queued, until a view intent appears; getNextStartedActivity then takes
        // it.
        AppRun.waitFor("the installer", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file must match the bytes the server serves at the entry's url, so a truncated
        // or partly written download fails here.
        File apk = new File(home.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk");
        assertArrayEquals(AppRun.fetch(AppRun.text(latest, "url")), Files.readAllBytes(apk.toPath()));
    }

    /** A3's rule: a forced update has no close icon. */
    @Test
    public void aForcedUpdateCannotBeClosed() {
        // The flag must be set before home() because the check runs as the app starts.
        latest.addProperty("isForce", 1);
        AppRun.home();
        assertTrue(AppRun.shows("发现新版本"));
        assertEquals(View.GONE, AppRun.viewById(R.id.versionCode_exit).getVisibility());
    }

    /** A3's rule: no version above the app's own (150) is announced, and the settings say so. */
    @Test
    public void noNewerVersionIsNotAnnounced() {
        // Without the last entry, no version newer than the app's own is left to announce.
        versions.remove(latest);
        Activity home = AppRun.home();
        assertFalse(AppRun.shows("发现新版本"));
        AppRun.tap(home.findViewById(R.id.sz));
        AppRun.waitFor("the settings", () -> AppRun.shows("您已是最新版本"));
        // A manual check from the settings must stay silent too, not only the one at start.
        AppRun.tap(home.findViewById(R.id.rlVersion));
        assertFalse(AppRun.shows("发现新版本"));
    }
}
