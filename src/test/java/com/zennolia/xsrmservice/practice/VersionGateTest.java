/*
 * Checks that a score screen opened on lesson data that needs a newer engine shows the 升级软件
 * prompt, and that tapping the prompt reports action flag 3 to the host delegate. The delegate
 * records every action flag it receives, and the test compares that list after the tap. The server
 * is started once before all tests of the class and stopped after them.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The version gate: lesson data that needs a newer engine (json vn 16 > 15) offers the upgrade action. */
@RunWith(RobolectricTestRunner.class)
public class VersionGateTest {
    /**
     * Filled from the delegate's onPracticeAction; the test reads it only after waiting for the
     * upgrade action.
     */
    private final List<Integer> actions = new ArrayList<>();
    private final XSRMPracticeResultDelegate host = new XSRMPracticeResultDelegate() {
        @Override public void onPracticeResult(XSRMPracticeResult result) {}
        @Override public void onPracticeStatus(XSPracticeStatus status) {}
        // Returns the result of ArrayList.add, which is always true, so every action is reported
        // back as handled.
        @Override public boolean onPracticeAction(int actionFlag) { return actions.add(actionFlag); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void newerDataOffersTheUpgradeAction() {
        // setup() takes the Activity through create, start and resume, so content set on it can be
        // laid out and shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // The app's score screen (E1) on piece 2 of the lesson set, behind the licence check.
        XSRMService.createScorePlaySvgForTeachingView(activity, parent, 1, 2).setResultDelegate(host);
        // The tap needs the text to be on screen, so the test waits for the warning first.
        AppRun.waitFor("the version warning", () -> AppRun.shows("升级软件"));

        AppRun.tap("升级软件");
        AppRun.waitFor("the upgrade action", () -> !actions.isEmpty());
        // Exactly one action, flag 3, must be recorded; a second action or a different flag fails
        // against the singleton list.
        assertEquals(Collections.singletonList(3), actions);
    }
}
