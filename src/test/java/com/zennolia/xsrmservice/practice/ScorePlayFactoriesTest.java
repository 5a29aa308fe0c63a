package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.Performances;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * E1, E2, E3 and E13: the score-play factories of the engine's facade, called behind the licence
 * check (App.onCreate ran create() and the refused validate()), on the lesson set of the stand-in
 * server: each screen fetches the lesson, shows its score pages, plays the accompaniment while the
 * piece is played into its input, and reports its result to the delegate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class ScorePlayFactoriesTest {

    /** The app's side of the engine: what the screen reports. */
    static class Host implements XSRMPracticeResultDelegate {
        final List<XSRMPracticeResult> results = new ArrayList<>();

        @Override
        public void onPracticeResult(XSRMPracticeResult result) {
            results.add(result);
        }

        @Override
        public void onPracticeStatus(XSPracticeStatus status) {
        }

        @Override
        public boolean onPracticeAction(int action) {
            return true;
        }
    }

    /** A host activity with the layout a factory fills, as the app's engine screen has. */
    static class Screen {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RelativeLayout parent = new RelativeLayout(activity);
        final Host host = new Host();

        Screen() {
            activity.setContentView(parent);
            AppRun.pass(1);
            assertFalse(XSRMService.isValidated());
        }

        <V extends XSRMPracticeViewInterface> V open(BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface> factory) {
            @SuppressWarnings("unchecked")
            V view = (V) factory.apply(activity, parent);
            assertNotNull(view);
            view.setResultDelegate(host);
            return view;
        }

        /** One frame of the display: the screen draws itself. */
        void drawFrame() {
            parent.draw(new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888)));
            AppRun.pass(40);
        }
    }

    /**
     * What is played into the input while the accompaniment runs: the piece's right hand over and
     * over, longer than the accompaniment (the pass ends with the input).
     */
    static final int[][] TAKE = new int[Performances.MELODY.length * 3][];

    static {
        for (int i = 0; i < TAKE.length; i++) {
            TAKE[i] = Performances.MELODY[i % Performances.MELODY.length];
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** Like AppRun.waitFor, with time for the accompaniment to play through at its own pace. */
    private static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRun.pass(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the screen, waits for the lesson and its score pages, starts it with the piece played
     * into the input (a recorded take, the engine's file replay) and returns what it reported: at
     * the end of the accompaniment (whole) or when stopped while it plays.
     */
    private static XSRMPracticeResult play(BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface> factory,
            boolean whole) throws IOException {
        Screen screen = new Screen();
        PracticePanel panel = screen.open(factory);
        runUntil(() -> panel.keepAwake);
        assertFalse(panel.scoreView2.systemViews.isEmpty());
        // The score is drawn frame by frame; the first frames lay out its notes.
        runUntil(() -> {
            screen.drawFrame();
            return panel.scoreView2.hasPlayableNotes();
        });
        assertTrue(XSRMService.loadFromFile(Performances.record("take", TAKE, 0)));
        panel.playButton.performClick();
        // the accompaniment plays: its progress reaches the screen's bar
        runUntil(() -> panel.progressWidth > 0);
        if (!whole) {
            panel.playButton.performClick();
        }
        runUntil(() -> !screen.host.results.isEmpty());
        XSRMPracticeResult result = screen.host.results.get(0);
        assertEquals(1, result.book_id);
        assertEquals(1, result.piece_id);
        assertEquals(panel.getPlayMode().ordinal(), result.play_mode);
        return result;
    }

    @Test
    public void teachingScorePlayShowsThePagesPlaysAndReports() throws IOException {
        XSRMPracticeResult result = play((a, rl) -> XSRMService.createScorePlaySvgForTeachingView(a, rl, 1, 1), true);
        assertEquals(100, result.completeness);
    }

    @Test
    public void theFiveScorePlayFactoriesPlayTheLesson() throws IOException {
        List<BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface>> factories = List.of(
                (a, rl) -> XSRMService.onCreateScorePlayView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlaySvgView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlaySvg20AugView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlayForTeachView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlayForSynphonyView(a, rl, 1, 1));
        for (BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface> factory : factories) {
            XSRMPracticeResult result = play(factory, false);
            assertTrue(result.end_time > result.start_time);
        }
    }

    @Test
    public void theTempoPracticeFactoriesPlayTheLesson() throws IOException {
        XSRMPracticeResult free = play((a, rl) -> XSRMService.createScorePlaySvg21JanView(a, rl, 1, 1), false);
        assertTrue(free.end_time > free.start_time);
        XSRMPracticeResult teaching = play((a, rl) -> XSRMService.createTeachingScorePlaySvg21JanView(a, rl, 1, 1), false);
        assertTrue(teaching.end_time > teaching.start_time);
    }

    @Test
    public void handModeServiceReportsThePiecesHandModeWithoutAView() {
        Screen screen = new Screen();
        screen.open((a, rl) -> XSRMService.serviceForHandMode(a, rl, 1, 1));
        runUntil(() -> !screen.host.results.isEmpty());
        XSRMPracticeResult result = screen.host.results.get(0);
        assertEquals(0, result.error);
        assertEquals(3, result.hand_mode);
        assertEquals(0, screen.parent.getChildCount());
    }
}
