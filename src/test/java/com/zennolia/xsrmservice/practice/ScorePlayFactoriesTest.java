package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.Performances;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.RecognitionTest;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * E1, E2, E3 and E13: the score-play factories of the engine's facade, called behind the licence
 * check (App.onCreate ran create() and the refused validate()), on the lesson set of the stand-in
 * server: each screen fetches the lesson, shows its score pages, plays the accompaniment while the
 * teacher plays the piece into the microphone, moves its cursor with the music, and reports its
 * result to the delegate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN, shadows = ScorePlayFactoriesTest.Speaker.class)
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

    /** The loudspeaker: what the screen's player writes to its AudioTrack (44.1 kHz stereo), and at what rate and channels. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final List<short[]> played = Collections.synchronizedList(new ArrayList<>());
        static volatile int rate, channels;
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            rate = track.getSampleRate();
            channels = track.getChannelCount();
            played.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }

        /** Seconds of music played so far. */
        static double seconds() {
            synchronized (played) {
                long samples = 0;
                for (short[] block : played) samples += block.length;
                return samples / 2 / 44100.0;
            }
        }

        /**
         * The times (s) at which the music played since the last clear sets in: a 10 ms stretch
         * more than twice as loud as the quietest of the three before it, 0.2 s after the last.
         */
        static List<Double> onsets() {
            List<Double> onsets = new ArrayList<>();
            List<Double> level = new ArrayList<>();
            double sum = 0;
            int n = 0;
            synchronized (played) {
                for (short[] block : played) {
                    for (int i = 0; i < block.length; i++) {
                        sum += Math.abs(block[i]);
                        if (++n == 882) {
                            level.add(sum / n);
                            sum = 0;
                            n = 0;
                        }
                    }
                }
            }
            for (int i = 3; i < level.size(); i++) {
                double before = Math.min(level.get(i - 1), Math.min(level.get(i - 2), level.get(i - 3)));
                if (level.get(i) > 1000 && level.get(i) > 2 * before
                        && (onsets.isEmpty() || i / 100.0 - onsets.get(onsets.size() - 1) > 0.2)) {
                    onsets.add(i / 100.0);
                }
            }
            return onsets;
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

        /** Opens a score-play screen and waits for the lesson, its score pages and its notes. */
        <P extends PracticePanel> P openScore(BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface> factory) {
            P panel = open(factory);
            runUntil(() -> panel.keepAwake);
            assertFalse(panel.scoreView2.systemViews.isEmpty());
            // The score is drawn frame by frame; the first frames lay out its notes.
            runUntil(() -> {
                drawFrame();
                return panel.scoreView2.hasPlayableNotes();
            });
            runUntil(panel::isReady);
            return panel;
        }
    }

    /**
     * What the teacher plays into the microphone while the accompaniment runs: the piece's right
     * hand over and over, longer than the accompaniment.
     */
    static final int[][] TAKE = new int[Performances.MELODY.length * 4][];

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

    /** The microphone hears the take, read at the pace of 48 kHz mono, then a silent room. */
    @Before
    public void teacherPlaysIntoTheMicrophone() throws IOException {
        File wav = File.createTempFile("take", ".wav");
        wav.deleteOnExit();
        RecognitionTest.writeNotes(wav, TAKE);
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(44);
        short[] take = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(take);
        KeyboardScreensTest.StepMicrophone microphone = new KeyboardScreensTest.StepMicrophone();
        microphone.next = take;
        ShadowAudioRecord.setSource(microphone);
    }

    @After
    public void silence() {
        XSRMService.stopRecognize(true);
        ShadowAudioRecord.clearSource();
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

    /** Lets a moment pass, as between a teacher's taps. */
    private static void pause() {
        long end = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Runs until done holds while the music plays: the time the screen places its cursor by keeps
     * up with the music played so far. Returns the furthest note range the cursor reached.
     */
    private static int follow(PracticePanel panel, BooleanSupplier done) {
        int[] reached = {0};
        runUntil(() -> {
            double played = Speaker.seconds();
            if (played > 0.3 && XSRMService.isFinished()) {
                assertEquals("the cursor's time at " + played + " s of music", played, panel.indicatorProgress, 0.5);
                reached[0] = Math.max(reached[0], panel.scoreView2.currentRangeIndex);
            }
            return done.getAsBoolean();
        });
        return reached[0];
    }

    /**
     * Taps play and follows a whole pass, until the screen reports it: the cursor moves with the
     * music to the last note of the score, and the pass counts. Returns the report.
     */
    private static XSRMPracticeResult playThrough(Screen screen, PracticePanel panel) {
        int reported = screen.host.results.size();
        Speaker.played.clear();
        panel.playButton.performClick();
        assertTrue(follow(panel, () -> screen.host.results.size() > reported) >= lastNote(panel.scoreView2));
        assertEquals("遍数：1/1", panel.noteText.getText().toString());
        XSRMPracticeResult result = screen.host.results.get(reported);
        assertEquals(1, result.book_id);
        assertEquals(1, result.piece_id);
        assertEquals(panel.getPlayMode().ordinal(), result.play_mode);
        assertTrue(result.end_time > result.start_time);
        return result;
    }

    /** The index of the range of the score's last note (the measures after it are empty). */
    static int lastNote(ScoreView score) {
        int last = -1;
        for (int i = 0; i < score.noteRanges.size(); i++) {
            LinkState note = score.visibleNotes.get(score.noteRanges.get(i).startIndex);
            if (note.primary != null && !note.primary.ids.isEmpty()) last = i;
        }
        assertTrue(last > 0);
        return last;
    }

    /**
     * The screen the app opens (A12): stop silences the accompaniment, and the pass does not count
     * while stopped; the next tap goes on from there (no music played twice), the cursor with the
     * music to the last note, each note of the score where the music sounds it, the teacher heard to
     * the end of the pass, and only then the pass counts. Starting again after a stop plays from the
     * start.
     */
    @Test
    public void teachingScorePlayFollowsTheMusicStopsAndGoesOn() {
        Screen screen = new Screen();
        PracticePanel panel = screen.openScore((a, rl) -> XSRMService.createScorePlaySvgForTeachingView(a, rl, 1, 1));
        Speaker.played.clear();
        panel.playButton.performClick();
        follow(panel, () -> Speaker.seconds() > 2);
        panel.playButton.performClick();
        pause();
        panel.againButton.performClick();
        pause();
        Speaker.played.clear();
        panel.playButton.performClick();
        runUntil(() -> Speaker.seconds() > 1);
        assertTrue(panel.indicatorProgress < 1.5);

        follow(panel, () -> Speaker.seconds() > 11);
        int reported = screen.host.results.size();
        panel.playButton.performClick();
        double stoppedAt = Speaker.seconds();
        double cursor = panel.indicatorProgress;
        // past the time the music would have ended: nothing more is played, the pass does not count
        long end = System.currentTimeMillis() + 4000;
        runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(stoppedAt, Speaker.seconds(), 0.2);
        assertEquals("遍数：0/1", panel.noteText.getText().toString());
        assertEquals(reported + 1, screen.host.results.size());
        assertFalse(screen.host.results.get(reported).all_finished);

        // the next tap goes on from where it stopped, with the music after the last block played,
        // and the teacher's notes are heard to the end of the pass
        int written = Speaker.played.size();
        List<Long> heard = notesHeard(panel);
        long resumed = System.currentTimeMillis();
        panel.playButton.performClick();
        runUntil(() -> Speaker.seconds() > stoppedAt + 0.5);
        assertFalse(Arrays.equals(Speaker.played.get(written - 1), Speaker.played.get(written)));
        assertTrue(panel.indicatorProgress > cursor);
        assertTrue(follow(panel, () -> screen.host.results.size() > reported + 1) >= lastNote(panel.scoreView2));
        long ended = System.currentTimeMillis();
        assertEquals("遍数：1/1", panel.noteText.getText().toString());
        assertEquals(100, screen.host.results.get(reported + 1).completeness);
        assertOnsetsAtTheNotes(panel.scoreView2, 1.0);
        assertTrue("notes heard after the resume: " + heard, heard.stream().filter(t -> t > resumed).count() >= 2);
        assertTrue("a note heard in the last 2.5 s of the pass: " + heard, heard.get(heard.size() - 1) > ended - 2500);
    }

    /** Passes the engine's calls on to the screen, keeping the times at which it is told of a note heard. */
    private static List<Long> notesHeard(PracticeListener screen) {
        List<Long> heard = Collections.synchronizedList(new ArrayList<>());
        XSRMService.setListener((PracticeListener) Proxy.newProxyInstance(PracticeListener.class.getClassLoader(),
                new Class[]{PracticeListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onNoteChanged")) heard.add(System.currentTimeMillis());
                    return method.invoke(screen, args);
                }));
        return heard;
    }

    /**
     * The same lesson on each of the five screens, svg and png: the cursor with the music to the
     * last note, and each note of the score where the music sounds it, the last one too.
     */
    @Test
    public void theFiveScorePlayFactoriesFollowTheMusic() {
        List<BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface>> factories = List.of(
                (a, rl) -> XSRMService.onCreateScorePlayView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlaySvgView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlaySvg20AugView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlayForTeachView(a, rl, 1, 1),
                (a, rl) -> XSRMService.onCreateScorePlayForSynphonyView(a, rl, 1, 1));
        for (BiFunction<Activity, RelativeLayout, XSRMPracticeViewInterface> factory : factories) {
            Screen screen = new Screen();
            PracticePanel panel = screen.openScore(factory);
            playThrough(screen, panel);
            assertOnsetsAtTheNotes(panel.scoreView2, 1.0);
        }
    }

    /**
     * E3: a pass at the piece's tempo (120), then the teacher chooses 100 in the tempo popup: the
     * accompaniment lasts 120/100 as long, each note sets in at its place on the score at that
     * tempo, held at its pitch, and the cursor stays with it. The teaching form follows the music
     * as well.
     */
    @Test
    public void theTempoPracticeFactoriesPlayAtTheChosenTempo() {
        Screen screen = new Screen();
        TempoPracticeScreen panel = screen.openScore((a, rl) -> XSRMService.createScorePlaySvg21JanView(a, rl, 1, 1));
        playThrough(screen, panel);
        double atPieceTempo = Speaker.seconds();
        assertOnsetsAtTheNotes(panel.scoreView2, 1.0);
        AppRun.viewById(R.id.to_up).performClick();
        pause();
        panel.contentLayout.performClick();
        for (int i = 0; i < 20; i++) {
            panel.subtractButton.performClick();
        }
        assertEquals("100", panel.tempoText.getText().toString());
        panel.tempoSelectorPopup.dismiss();
        pause();
        playThrough(screen, panel);
        assertEquals(1.2, Speaker.seconds() / atPieceTempo, 0.02);
        assertOnsetsAtTheNotes(panel.scoreView2, 1.2);
        assertHeldNoteInTune(panel.scoreView2, 1.2);

        Screen teaching = new Screen();
        PracticePanel teachingPanel = teaching.openScore((a, rl) -> XSRMService.createTeachingScorePlaySvg21JanView(a, rl, 1, 1));
        playThrough(teaching, teachingPanel);
        assertOnsetsAtTheNotes(teachingPanel.scoreView2, 1.0);
    }

    /**
     * Each note of the score sets in, in the music just played, at its time on the score times
     * stretch, which is also where the cursor reaches it (its time over the screen's tempo factor).
     */
    private static void assertOnsetsAtTheNotes(ScoreView score, double stretch) {
        List<Double> onsets = Speaker.onsets();
        for (int i = 0; i <= lastNote(score); i++) {
            LinearMap range = score.noteRanges.get(i);
            LinkState note = score.visibleNotes.get(range.startIndex);
            if (note.primary == null || note.primary.ids.isEmpty()) continue;
            double at = range.startPos * stretch;
            assertEquals(at, range.startPos / score.tempoFactor, 0.01);
            assertTrue("a note sets in at " + at + " s: " + onsets,
                    onsets.stream().anyMatch(t -> t > at - 0.05 && t < at + 0.15));
        }
    }

    /**
     * The last note of the score, held longest, sounds in the music just played at its keys' own
     * pitch (to 5 cents): the loudest frequency within 3% of each key over the note, at stretch.
     */
    private static void assertHeldNoteInTune(ScoreView score, double stretch) {
        LinearMap range = score.noteRanges.get(lastNote(score));
        LinkState note = score.visibleNotes.get(range.startIndex);
        double[] music = new double[(int) ((range.endPos - range.startPos - 0.2) * stretch * 44100)];
        int from = (int) ((range.startPos * stretch + 0.1) * 44100);
        int at = 0;
        synchronized (Speaker.played) {
            for (short[] block : Speaker.played) {
                for (int i = 0; i + 1 < block.length; i += 2, at++) {
                    if (at >= from && at - from < music.length) music[at - from] = block[i] + block[i + 1];
                }
            }
        }
        for (int i = 0; i < music.length; i++) music[i] *= 0.5 - 0.5 * Math.cos(2 * Math.PI * i / music.length);
        List<Integer> keys = new ArrayList<>(note.primary.ids);
        if (note.secondary != null) keys.addAll(note.secondary.ids);
        for (int key : keys) {
            double pitch = 440 * Math.pow(2, (key - 48) / 12.0);
            double loudest = 0;
            double found = 0;
            for (double f = pitch * 0.97; f < pitch * 1.03; f += pitch / 5000) {
                // the power at f of the Hann-windowed note (Goertzel)
                double w = 2 * Math.cos(2 * Math.PI * f / 44100);
                double s1 = 0;
                double s2 = 0;
                for (int i = 0; i < music.length; i++) {
                    double s0 = music[i] + w * s1 - s2;
                    s2 = s1;
                    s1 = s0;
                }
                double power = s1 * s1 + s2 * s2 - w * s1 * s2;
                if (power > loudest) {
                    loudest = power;
                    found = f;
                }
            }
            assertEquals("key " + key + " at stretch " + stretch + " in cents", 0, 1200 * Math.log(found / pitch) / Math.log(2), 5);
        }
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
