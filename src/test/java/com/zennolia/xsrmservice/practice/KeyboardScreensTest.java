package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.Performances;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w800dp-h480dp-land")
public class KeyboardScreensTest {
    static StandInServer server;
    Activity activity;
    RelativeLayout parent;
    android.graphics.Canvas canvas;
    int frames = 50;
    final List<XSRMPracticeResult> results = new ArrayList<>();

    final XSRMPracticeResultDelegate delegate = new XSRMPracticeResultDelegate() {
        @Override public void onPracticeResult(XSRMPracticeResult result) { results.add(result); }
        @Override public void onPracticeStatus(XSPracticeStatus status) {}
        @Override public boolean onPracticeAction(int action) { return true; }
    };

    /** The microphone of the test machine: a silent room, read at the pace of 48 kHz mono. */
    static final ShadowAudioRecord.AudioRecordSource SILENCE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(Math.max(1, size / 48));
            } catch (InterruptedException e) {
                return 0;
            }
            java.util.Arrays.fill(data, offset, offset + size, (short) 0);
            return size;
        }
    };

    @BeforeClass public static void startServer() throws Exception { server = new StandInServer().start(); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(SILENCE);
        XSRMService.create(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        idle();
    }

    @After
    public void tearDown() {
        XSRMService.stopRecognize(true);
        ShadowAudioRecord.clearSource();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        android.view.View root = activity.getWindow().getDecorView();
        if (canvas == null && root.getWidth() > 0 && root.getHeight() > 0) {
            canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        }
        if (canvas != null && frames-- > 0) root.draw(canvas);
    }

    void waitFor(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends KeyboardScreen> T open(Supplier<XSRMPracticeViewInterface> factory) throws Exception {
        XSRMPracticeViewInterface v = factory.get();
        assertNotNull(v);
        com.zennolia.xsrmservice.Config.baseUrl = server.baseUrl();
        v.setResultDelegate(delegate);
        T screen = (T) v;
        waitFor(() -> screen.dataLoaded, 20000);
        waitFor(() -> false, 2000);
        return screen;
    }

    static String played(KeyboardScreen screen) throws Exception {
        StringBuilder b = new StringBuilder();
        if (screen.soundPool == null) return "no pool";
        for (Field f : R.raw.class.getFields()) {
            if (shadowOf(screen.soundPool).wasResourcePlayed(f.getInt(null))) b.append(f.getName()).append(' ');
        }
        return b.toString();
    }

    void explore(String name, Supplier<XSRMPracticeViewInterface> factory) throws Exception {
        KeyboardScreen screen = open(factory);
        System.out.println("== " + name + " " + screen.getClass().getSimpleName() + " dataLoaded=" + screen.dataLoaded + " records=" + screen.records.size()
                + " notes=" + (screen.notes == null ? -1 : screen.notes.size()) + " handMode=" + screen.handMode + " played=" + played(screen));
        String take = Performances.record("take", Performances.MELODY, 12);
        screen.setHandMode2(1);
        if (screen instanceof PracticeScreen2) ((PracticeScreen2) screen).onTestCaseChosen(take);
        waitFor(() -> !results.isEmpty(), 25000);
        waitFor(() -> false, 3000);
        System.out.println("== " + name + " results=" + results.size() + " played=" + played(screen));
        for (XSRMPracticeResult r : results) System.out.println("==   score=" + r.total_score + " completeness=" + r.completeness + " all=" + r.all_finished + " err=" + r.error);
    }

    static List<XSPracticeTask> tasks() {
        List<XSPracticeTask> tasks = new ArrayList<>();
        XSPracticeTask task = new XSPracticeTask();
        task.hand_mode = 1;
        task.total_count = 1;
        task.passingScore = 60;
        task.task_id = 7;
        tasks.add(task);
        return tasks;
    }

    @Test public void e6() throws Exception { explore("E6", () -> XSRMService.createPhrasePromoteAIView(activity, parent, 1, 1)); }
    @Test public void e6t() throws Exception { explore("E6t", () -> XSRMService.createTeachingPhrasePromoteAIView(activity, parent, 1, 1)); }
    @Test public void e7() throws Exception { explore("E7", () -> XSRMService.createMusicPerformAIView(activity, parent, 1, 1, 80)); }
    @Test public void e7t() throws Exception { explore("E7t", () -> XSRMService.createTeachingMusicPerformAIView(activity, parent, 1, 1, 80)); }
    @Test public void e8() throws Exception { explore("E8", () -> XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, tasks())); }
    @Test public void e9() throws Exception { explore("E9", () -> XSRMService.createMusicPerformRangeView(activity, parent, 1, 1, 1)); }
    @Test public void e10a() throws Exception { explore("E10a", () -> XSRMService.createNoteLearningAIView(activity, parent, 1, 1)); }
    @Test public void e10r() throws Exception { explore("E10r", () -> XSRMService.createNoteLearningRangeAIView(activity, parent, 1, 1)); }
    @Test public void e10t() throws Exception { explore("E10t", () -> XSRMService.createNoteLearningTaskAIView(activity, parent, 1, 1, tasks())); }
    @Test public void e11() throws Exception { explore("E11", () -> XSRMService.createNoteTeachingView(activity, parent, 1, 1)); }
    @Test public void e12() throws Exception { explore("E12", () -> XSRMService.createScoreViewer(activity, parent, 1, 1)); }
    @Test public void e12m() throws Exception { explore("E12m", () -> XSRMService.createScoreViewer(activity, parent, 1, 1, new ArrayList<>())); }
}
