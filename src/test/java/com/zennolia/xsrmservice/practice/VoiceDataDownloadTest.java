/*
 * Opens a voice practice in SCORE_PLAY mode with the arguments 1 and 1 and no view, then drives
 * the main looper until the host delegate's newest status is XS_PS_DATA_READY. Every status the
 * delegate receives is kept in arrival order, so the test can check both the final status and the
 * download messages seen on the way. It ends by comparing the stored voice file, byte for byte,
 * with the file under StandInServer.FILES that the server hands out.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sysavan.biggerteaching.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** E14: the voice data of a piece, fetched by XSRMService.onCreateVoicePractice (DownloadPresenter). */
@RunWith(RobolectricTestRunner.class)
public class VoiceDataDownloadTest {
    /**
     * Kept in arrival order, so last() gives the newest status.
     */
    private final List<XSPracticeStatus> statuses = new ArrayList<>();
    private final XSRMPracticeResultDelegate host = new XSRMPracticeResultDelegate() {
        @Override public void onPracticeResult(XSRMPracticeResult result) {}
        @Override public void onPracticeStatus(XSPracticeStatus status) { statuses.add(status); }
        @Override public boolean onPracticeAction(int actionFlag) { return false; }
    };

    private XSServiceEnums.PracticeStatusType last() {
        // Null until the first status arrives, which keeps the wait loop going.
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1).type;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void theJsonAndTheAudioAreFetchedAndTheHostIsToldTheDataIsReady() throws Exception {
        XSRMPracticeViewInterface voice = XSRMService.onCreateVoicePractice(
                XSServiceEnums.PracticeMode.SCORE_PLAY.ordinal(), 1, 1);
        voice.setResultDelegate(host);
        // At most 1000 rounds of about 10 ms each; the loop stops early on DATA_READY, and a
        // timeout shows up in the assertion below as a different last status.
        for (int i = 0; i < 1000 && last() != XSServiceEnums.PracticeStatusType.XS_PS_DATA_READY; i++) {
            // Runs the tasks posted to the main looper, which Robolectric otherwise holds back, so
            // status callbacks posted there reach the delegate.
            shadowOf(Looper.getMainLooper()).idle();
            // Lets work on other threads make progress between idles.
            Thread.sleep(10);
        }

        assertEquals(XSServiceEnums.PracticeStatusType.XS_PS_DATA_READY, last());
        List<String> messages = new ArrayList<>();
        for (XSPracticeStatus status : statuses) messages.add(status.message);
        // containsAll ignores order and extra messages, so this checks only that both download
        // notices appeared.
        assertTrue(messages.containsAll(java.util.Arrays.asList("数据文件已下载", "音频文件已下载")));
        File served = new File(StandInServer.FILES, "resources/kaoji/1/1.mp3");
        // The served .mp3 is stored under the data directory with the .mp_ extension.
        File stored = new File(XSRMService.getDataDir() + "/voice/1/1.mp_");
        // Equal bytes show the stored file is an unaltered copy of the served one.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(stored.toPath()));
    }
}
