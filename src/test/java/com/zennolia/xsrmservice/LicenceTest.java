package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** E18: the engine's licence check asks the licence server, which refuses; the engine stays unvalidated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenceTest {

    @Test
    public void licenceServerRefusesAndTheEngineStaysUnvalidated() throws Exception {
        StandInServer server = new StandInServer().start();
        final List<String> answers = new ArrayList<>();
        try {
            com.zennolia.xsrmservice.Config.licenceUrl = server.baseUrl() + "/xsrm/validate";
            PracticeEngine2 core = new PracticeEngine2(RuntimeEnvironment.getApplication());
            core.initEngine(new XSValidateListener() {
                public void onSuccess(String content) {
                    answers.add("ok " + content);
                }

                public void onFailure(String message) {
                    answers.add("refused " + message);
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (answers.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, answers.size());
            assertEquals("refused 应用未授权：" + RuntimeEnvironment.getApplication().getPackageName(), answers.get(0));
            assertFalse(core.isInitialized());
        } finally {
            server.stop();
        }
    }
}
