/*
 * Calls the licence validation directly and gathers the listener's answer, then opens
 * ToSdkActivity with a lesson. This shows that while the engine is unvalidated, the screen shows a
 * failure toast and leaves its engine container empty. The server is started once for the class
 * and stopped after it.
 */
package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;

import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.data.sdk.LessonPracticeInfo;
import com.sysavan.biggerteaching.ui.ac.paly.ToSdkActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * E18: the app's start validates the engine against the licence server, which refuses; the engine
 * stays unvalidated and the teacher's score screen says so.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void theLicenceServerRefusesAndTheScoreScreenSaysTheEngineFailed() {
        final List<String> answers = new ArrayList<>();
        // Each callback adds a prefixed line, so the assertion below can tell a refusal from a
        // success and still check the message.
        XSRMService.validate("YOUR_XSRM_APP_KEY", new XSValidateListener() {
            public void onSuccess(String content) {
                answers.add("ok " + content);
            }

            public void onFailure(String message) {
                answers.add("refused " + message);
            }
        });
        // The answer arrives asynchronously; waitFor polls until the listener has added something.
        AppRun.waitFor("the licence server's answer", () -> !answers.isEmpty());
        // The expected refusal ends with the running application's package name.
        assertEquals("refused 应用未授权：" + RuntimeEnvironment.getApplication().getPackageName(), answers.get(0));
        assertFalse(XSRMService.isValidated());

        // Only the book and piece ids are set; the screen reads the lesson from the practice_info
        // extra.
        LessonPracticeInfo lesson = new LessonPracticeInfo();
        lesson.book_id = 1;
        lesson.piece_id = 1;
        // setup() takes the activity through create, start and resume, so its launch-time handling
        // of the unvalidated engine is done before the asserts.
        ToSdkActivity screen = Robolectric.buildActivity(ToSdkActivity.class,
                new Intent().putExtra("practice_info", lesson)).setup().get();
        assertEquals("SDK初始化失败", ShadowToast.getTextOfLatestToast());
        // No children in rl_sdk means no engine view was attached.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.rl_sdk)).getChildCount());
    }
}
