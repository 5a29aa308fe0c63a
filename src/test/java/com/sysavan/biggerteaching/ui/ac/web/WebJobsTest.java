package com.sysavan.biggerteaching.ui.ac.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A21 the sight-reading page and its bridge, A22 the help page: from the start, against the
 * stand-in server's pages (Robolectric's WebView runs no script: the bridge is called as the page's
 * script calls it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class WebJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** A21: the page loads; its script hides the loading cover, plays notes and the answer's sound, and goes back. */
    @Test
    public void theSightReadingPageTalksToTheApp() throws IOException {
        Activity home = AppRun.home();
        AppRun.tap(home.findViewById(R.id.rl_dt));
        WebActivity screen = (WebActivity) AppRun.follow();
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.tweb)).getChildAt(0);
        String script = new String(AppRun.fetch(shadowOf(page).getLastLoadedUrl()), StandardCharsets.UTF_8);
        assertTrue(script.contains("callAndroid.callAndroid();"));
        assertTrue(script.contains("callAndroid.play(KEYS[index][1]);"));
        assertTrue(script.contains("\"mi\", \"c1-5\""));

        JSCallAndroid bridge = (JSCallAndroid) shadowOf(page).getJavascriptInterface("callAndroid");
        assertEquals(View.VISIBLE, screen.all_load.getVisibility());
        bridge.callAndroid();
        AppRun.pass(10);
        assertEquals(View.GONE, screen.all_load.getVisibility());
        bridge.play("c1-5");
        bridge.play("right");
        // a name the app has no sound for plays nothing
        bridge.play("c9-9");
        AppRun.pass(10);
        assertTrue(shadowOf(screen.h_SoundPool).wasResourcePlayed(R.raw.c1_5));
        assertTrue(shadowOf(screen.h_SoundPool).wasResourcePlayed(R.raw.right2));
        bridge.goBack();
        AppRun.pass(10);
        assertTrue(screen.isFinishing());
    }

    /** A22: the settings' 使用说明 opens the help page under its title; back closes it. */
    @Test
    public void theHelpPageOpensFromTheSettings() throws IOException {
        Activity home = AppRun.home();
        AppRun.tap(home.findViewById(R.id.sz));
        AppRun.waitFor("the settings", () -> AppRun.shows("使用说明"));
        AppRun.tap(home.findViewById(R.id.rlShuoming));
        Activity help = AppRun.follow();
        assertTrue(AppRun.shows("AI使用说明"));
        String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(new String(AppRun.fetch(url), StandardCharsets.UTF_8).contains("<title>AI使用说明</title>"));
        AppRun.tap(help.findViewById(R.id.header_back));
        assertTrue(help.isFinishing());
    }
}
