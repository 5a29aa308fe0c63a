package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.Performances;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.RecognitionTest;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.recording.WavHeader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * E4 and E5: the phrase and solo screens of the engine's facade, opened in an activity as the app
 * opens its engine screen, on the lesson set of the stand-in server (book 1, piece 1). A take is a
 * recording replayed as the microphone (XSRMService.loadFromFile) when the screen's start button
 * starts listening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class LessonScreensTest {
    Activity activity;
    RelativeLayout parent;
    final List<Object> reported = new ArrayList<>();
    final List<BaseLessonScreen> screens = new ArrayList<>();

    final XSRMPracticeResultDelegate delegate = new XSRMPracticeResultDelegate() {
        public void onPracticeResult(XSRMPracticeResult result) {
            reported.add(result);
        }

        public void onPracticeStatus(XSPracticeStatus status) {
        }

        public boolean onPracticeAction(int action) {
            reported.add(action);
            return true;
        }
    };

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Before
    public void openHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        AppRun.pass(1);
    }

    @After
    public void closeScreens() {
        for (BaseLessonScreen screen : screens) {
            screen.onPause();
            screen.onDestroy();
        }
        XSRMService.stopAudio();
    }

    /** The screen a factory made, once it has laid out, fetched the lesson and built its score. */
    <T extends BaseLessonScreen> T shown(XSRMPracticeViewInterface view, Class<T> type) {
        final T screen = type.cast(view);
        screens.add(screen);
        screen.setResultDelegate(delegate);
        AppRun.waitFor("the score of " + type.getSimpleName(), () -> !rows(screen).isEmpty());
        return screen;
    }

    static List<ScoreLineView> rows(BaseLessonScreen screen) {
        return screen instanceof PhrasePracticeView ? ((PhrasePracticeView) screen).scoreViews
                : ((SoloPracticeScreen) screen).scoreViews;
    }

    /**
     * Draws the rows of the score as the screen does (the last row's first pass asks for the full
     * drawing) and returns the staves drawn in row i.
     */
    static BoundingBox drawnStaves(BaseLessonScreen screen, int i) {
        for (int pass = 0; pass < 2; pass++) {
            for (ScoreLineView row : rows(screen)) {
                row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            AppRun.pass(1);
        }
        BoundingBox firstStaff = new BoundingBox(), staves = new BoundingBox();
        firstStaff.reset();
        staves.reset();
        rows(screen).get(i).renderer.computeBounds(firstStaff, staves);
        return staves;
    }

    @Test
    public void phraseFactoriesShowTheChosenPhrase() {
        PhrasePracticeView first = shown(XSRMService.onCreatePhraseView(activity, parent, 1, 1, -1, 0), PhrasePracticeView.class);
        // phrase 1 of the cfg is measures 2..3 of the score, with 6 note groups to play
        assertEquals(2, first.phraseCount);
        assertEquals(2, first.scoreViews.size());
        assertEquals(6, first.activeNotes.size());
        BoundingBox staves = drawnStaves(first, 0);
        assertEquals(0, staves.left, 1);
        assertEquals(first.scoreViews.get(0).getWidth(), staves.right, 1);

        PhrasePracticeView second = shown(XSRMService.onCreatePhrase20AugView(activity, parent, 1, 1, -1, 1), PhrasePracticeMode.class);
        // phrase 2: measures 4..5, A4 G4 F4 E4 | C4 over F2 G2 | C3
        assertEquals(1, second.startIndex);
        assertEquals(2, second.scoreViews.size());
        assertEquals(5, second.activeNotes.size());
    }

    @Test
    public void soloFactoriesShowTheScoreAndTheHighScore() {
        int[] minScores = {60, 70, 75, 85};
        XSRMPracticeViewInterface[] views = {
                XSRMService.onCreatePracticeView(activity, parent, 1, 1, minScores[0]),
                XSRMService.onCreatePractice20AugView(activity, parent, 1, 1, minScores[1]),
                XSRMService.onCreateChallengeView(activity, parent, 1, 1, minScores[2]),
                XSRMService.onCreateChallenge20AugView(activity, parent, 1, 1, minScores[3])};
        for (int i = 0; i < views.length; i++) {
            SoloPracticeScreen solo = shown(views[i], SoloPracticeScreen.class);
            assertTrue(solo.scoreViews.size() >= 6);
            assertEquals(11, solo.noteList.size());
            assertEquals(String.valueOf(minScores[i]), solo.highScoreView.getText().toString());
            assertEquals(solo.scoreViews.get(2).getWidth(), drawnStaves(solo, 2).right, 1);
        }
        // the challenge's ranking button asks the app for the ranking (action 2)
        reported.clear();
        ((SoloChallengePage) views[2]).rankingButton.performClick();
        assertEquals(2, reported.get(0));
    }

    /** The piece's chords (key indexes of both hands) and their beats: measures 1..4 and the end. */
    static final int[][] PIECE = {{39, 27}, {41}, {43}, {44}, {46, 22}, {46}, {48, 20}, {46}, {44, 22}, {43}, {39, 27}};
    static final int[] BEATS = {1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 8};

    /**
     * Writes chords (key indexes) of the given beats after leadMs of silence as name.wav (48 kHz,
     * piano-like tones) under the engine's folder, with its session file name.xml: with chunk times
     * the take is replayed at once, without them at the microphone's pace (wall-clock times).
     */
    static String record(String name, int[][] chords, int[] beats, int leadMs, int beatMs, boolean chunkTimes) throws IOException {
        int at = leadMs * 48, length = at + 48000;
        for (int b : beats) length += b * beatMs * 48;
        short[] pcm = new short[length];
        for (int c = 0; c < chords.length; c++) {
            int len = beats[c] * beatMs * 48;
            for (int key : chords[c]) {
                double f = 440.0 * Math.pow(2, (key - 48) / 12.0);
                for (int i = 0; i < len - 1200; i++) {
                    double t = i / 48000.0, v = 0;
                    for (int k = 1; k <= 6; k++) v += Math.sin(2 * Math.PI * f * k * t) / k;
                    pcm[at + i] += (short) (6000 * v * Math.exp(-2.5 * t) * Math.min(1.0, i / 96.0));
                }
            }
            at += len;
        }
        return record(name, pcm, chunkTimes);
    }

    static String record(String name, short[] pcm, boolean chunkTimes) throws IOException {
        File dir = new File(FileCleaner.getDirPath());
        dir.mkdirs();
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".wav"))) {
            WavHeader.write(out, bytes.length, bytes.length + 44, 48000, 1, 96000);
            out.write(bytes);
        }
        if (chunkTimes) {
            Files.copy(RecognitionTest.replaySession(name + ".wav", pcm.length / 48000 + 1), new File(dir, name + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.write(new File(dir, name + ".xml").toPath(), ("<xsrm_session wav=\"" + name + ".wav\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return name + ".xml";
    }

    /**
     * Presses start with the take loaded and runs the main looper until the take has been heard
     * (a solo run ends with the take, in real time); returns the result the screen reported, if any.
     */
    XSRMPracticeResult take(View start, String session) throws InterruptedException {
        reported.clear();
        assertTrue(XSRMService.loadFromFile(session));
        start.performClick();
        long end = System.currentTimeMillis() + 60_000;
        do {
            AppRun.pass(50);
            Thread.sleep(10);
            for (Object o : reported) if (o instanceof XSRMPracticeResult) return (XSRMPracticeResult) o;
        } while (XSRMService.isBusy() && System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void phraseTakeCompletesThePhrase() throws Exception {
        PhrasePracticeView phrase = shown(XSRMService.onCreatePhraseView(activity, parent, 1, 1, -1, 0), PhrasePracticeView.class);
        // phrase 1, measures 2..3: the first six chords of the piece; a wrong second note (42 for
        // 41) holds the phrase at its second group
        int[][] wrong = Arrays.copyOf(PIECE, 6);
        wrong[1] = new int[] {42};
        assertEquals(null, take(phrase.startButton, record("phrase-wrong", wrong, BEATS, 500, 500, true)));
        assertEquals(1, phrase.noteIndex);
        // played at 88 bpm into the microphone with the first G4 held on and a wrong A4 struck
        // where the second G4 belongs: the phrase waits at its 6th group
        ShadowAudioRecord.setSourceProvider(Performances.pianist(88, 0, new int[][] {{39, 1}, {41, 1}, {43, 1}, {44, 1}, {46, 4}},
                new int[][] {{27, 4}, {22, 4}}, new int[][] {{0, 6}, {48, 2}}));
        reported.clear();
        phrase.startButton.performClick();
        for (long end = System.currentTimeMillis() + 7500; System.currentTimeMillis() < end; Thread.sleep(10)) AppRun.pass(50);
        assertEquals(5, phrase.noteIndex);
        assertTrue(reported.stream().noneMatch(o -> o instanceof XSRMPracticeResult));

        XSRMPracticeResult result = take(phrase.startButton, record("phrase", Arrays.copyOf(PIECE, 6), BEATS, 500, 500, true));
        assertEquals(6, phrase.noteIndex);
        assertEquals(100, result.total_score, 0);

        // 下一句: phrase 2 (A4 G4 F4 E4 C4 over F2, G2, C3) played on a piano at 104 bpm into the
        // microphone, the left hand 130 ms behind, so a bass is heard a frame after its chord
        ShadowAudioRecord.setSourceProvider(Performances.pianist(104, 0, Arrays.copyOfRange(Performances.MELODY, 6, 11),
                new int[][] {{0, 0, 130}, {20, 2}, {22, 2}, {27, 4}}));
        reported.clear();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.xs_btnNextPhrase).performClick();
        AppRun.waitFor("the result of phrase 2", () -> !reported.isEmpty());
        assertEquals(5, phrase.noteIndex);
        assertTrue(((XSRMPracticeResult) reported.get(0)).all_finished);

        // phrase 2 replayed with the left hand 130, 115 and 100 ms late (Takes): G2, first found
        // in the third frame of F4's chord, still starts with it
        PhrasePracticeView late = shown(XSRMService.onCreatePhraseView(activity, parent, 1, 1, -1, 1), PhrasePracticeView.class);
        short[] pcm = Takes.hands(Takes.P2_RIGHT, Takes.P2_LEFT, Takes.P2_LATE, 88, 400, null, null, 1);
        assertEquals(100, take(late.startButton, record("phrase-late", pcm, true)).total_score, 0);
        // phrase 1 with the left hand 200 ms late: C3's onset, found a frame after C4's, still
        // starts with it
        PhrasePracticeView later = shown(XSRMService.onCreatePhraseView(activity, parent, 1, 1, -1, 0), PhrasePracticeView.class);
        pcm = Takes.hands(Takes.P1_RIGHT, Takes.P1_LEFT, new int[]{200, 200}, 88, 400, null, null, 1);
        assertEquals(100, take(later.startButton, record("phrase-later", pcm, true)).total_score, 0);
    }

    /**
     * The solo screen times the notes against the accompaniment's clock (92 bpm; its first beat
     * falls LEAD_MS into a take replayed in real time). A wrong note lowers the pitch accuracy below
     * the share of notes played, a skipped measure the continuity.
     */
    @Test
    public void soloTakeIsScored() throws Exception {
        SoloPracticeScreen solo = shown(XSRMService.onCreatePracticeView(activity, parent, 1, 1, 60), SoloPracticeScreen.class);
        XSRMPracticeResult right = take(solo.startButton, record("solo", PIECE, BEATS, LEAD_MS, 652, false));
        assertEquals(100, right.completeness);
        assertEquals(100, right.pitch_accuracy);
        assertEquals(100, right.continuity);
        assertEquals(String.valueOf((int) right.total_score), solo.highScoreView.getText().toString());

        int[][] flawed = PIECE.clone();
        flawed[1] = new int[] {42};
        flawed[5] = flawed[6] = flawed[7] = new int[0];
        XSRMPracticeResult wrong = take(solo.startButton, record("solo-flawed", flawed, BEATS, LEAD_MS, 652, false));
        assertTrue(wrong.pitch_accuracy < wrong.completeness);
        assertTrue(wrong.continuity < wrong.completeness);
        assertTrue(wrong.total_score < right.total_score);
        assertEquals(String.valueOf((int) right.total_score), solo.highScoreView.getText().toString());
    }

    static final int LEAD_MS = 1880;
}
