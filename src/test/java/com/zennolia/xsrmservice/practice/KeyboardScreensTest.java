package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.AudioRecorderThread;
import com.zennolia.xsrmservice.Performances;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.chart.BoundingBox;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.route.BeatEvent;
import com.zennolia.xsrmservice.route.LinearMap;
import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * E6-E12: the keyboard ("AI") screens of the engine's facade, opened by their factories in an
 * activity as the app opens an engine screen (App has created the engine and its licence check
 * refused), on the lesson set of the stand-in server (book 1, piece 1). 开始弹奏 is tapped and a
 * teacher plays into the microphone at real pace (Performances.teacher and pianist: the lesson at
 * 96 to 120 bpm).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN, shadows = ScorePlayFactoriesTest.Speaker.class)
public class KeyboardScreensTest {
    /** The microphone of the test machine: a silent room, read at the pace of 48 kHz mono. */
    static final ShadowAudioRecord.AudioRecordSource SILENCE = new StepMicrophone();

    Activity activity;
    RelativeLayout parent;
    boolean drawing;
    final List<XSRMPracticeResult> results = new ArrayList<>();

    final XSRMPracticeResultDelegate delegate = new XSRMPracticeResultDelegate() {
        public void onPracticeResult(XSRMPracticeResult result) {
            results.add(result);
        }

        public void onPracticeStatus(XSPracticeStatus status) {
        }

        public boolean onPracticeAction(int action) {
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
        ShadowAudioRecord.setSource(SILENCE);
        assertFalse(XSRMService.isValidated());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        AppRun.pass(1);
    }

    @After
    public void closeHost() {
        XSRMService.stopRecognize(true);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Lets the app's time pass; while a screen is loading the window draws a frame too (the score
     * board finishes its layout on its first draws). Only then: the test canvas keeps what is drawn.
     */
    void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View root = activity.getWindow().getDecorView();
        if (drawing && root.getWidth() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets millis of the app's time pass, at least as much real time too (the engine's threads run meanwhile). */
    void pass(long millis) {
        for (long t = 0; t < millis; t += 20) {
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen a factory made, once it has laid out, fetched the lesson and built its score. */
    <T extends KeyboardScreen> T shown(XSRMPracticeViewInterface view, Class<T> type) {
        assertNotNull(view);
        final T screen = type.cast(view);
        screen.setResultDelegate(delegate);
        drawing = true;
        waitFor("the score of " + type.getSimpleName(),
                () -> screen instanceof HomeworkPracticeView ? ((HomeworkPracticeView) screen).hasTasks : screen.dataLoaded, 20000);
        drawing = false;
        pass(1000);
        return screen;
    }

    /** The app closes an engine screen: its activity destroys it and drops its view. */
    void close(KeyboardScreen screen) {
        screen.onDestroy();
        parent.removeView(screen);
        AppRun.pass(1);
    }

    static boolean prompted(KeyboardScreen screen, int raw) {
        if (shadowOf(screen.soundPool).wasResourcePlayed(raw)) return true;
        StringBuilder played = new StringBuilder();
        for (java.lang.reflect.Field f : R.raw.class.getFields()) {
            try {
                if (shadowOf(screen.soundPool).wasResourcePlayed(f.getInt(null))) played.append(f.getName()).append(' ');
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        System.out.println("played by " + screen.getClass().getSimpleName() + ": " + played);
        return false;
    }

    static List<XSPracticeTask> task(int hands, int plays, int passingScore) {
        XSPracticeTask task = new XSPracticeTask();
        task.task_id = 7;
        task.hand_mode = hands;
        task.total_count = plays;
        task.passingScore = passingScore;
        return new ArrayList<>(Arrays.asList(task));
    }

    /** The teacher plays into the microphone from the start of the screen's next listening. */
    static void teacherPlays(int[][]... hands) {
        ShadowAudioRecord.setSourceProvider(Performances.teacher(hands));
    }

    /** The same in a piano-like timbre at bpm, each onset up to 25 ms off its beat (Performances.pianist). */
    static void pianistPlays(int bpm, int[][]... hands) {
        ShadowAudioRecord.setSourceProvider(Performances.pianist(bpm, 25, hands));
    }

    /** The marks of a result (its rm) of one type, by beat. */
    static List<Integer> marks(XSRMPracticeResult result, XSServiceEnums.ReportMarkType type) {
        List<Integer> beats = new ArrayList<>();
        for (RM mark : result.rm) if (mark.t == type.ordinal()) beats.add(mark.b1);
        return beats;
    }

    /** Waits for the app's next result; the screen shows its popups meanwhile. */
    XSRMPracticeResult nextResult(int before) {
        waitFor("the result", () -> results.size() > before, 60000);
        pass(500);
        return results.get(results.size() - 1);
    }

    /**
     * 试听: the piece plays at the screen's tempo (not the piece's) with the cursor on the note
     * sounding, nothing listens; a second tap (停止) stops it.
     */
    void listenTo(KeyboardScreen screen) {
        waitFor("the sounds", () -> screen.dataReady, 20000);
        View listen = (View) screen.soloIcon.getParent();
        listen.performClick();
        assertEquals("停止", screen.soloLabel.getText().toString());
        pass(3000);
        assertTrue(XSRMService.isReplaying());
        assertFalse(XSRMService.isListening());
        // the music's time at the piece's tempo falls in the range of the note the cursor is on
        double at = XSRMService.getReplayPosition() * screen.tempoBpm / screen.piece.tempo;
        LinearMap cursor = screen.scoreView.noteRanges.get(screen.scoreView.currentRangeIndex);
        assertTrue("the cursor at " + cursor.startPos + " s of the score, the music at " + at,
                cursor.startPos - 0.15 < at && at < cursor.endPos + 0.15);
        listen.performClick();
        pass(200);
        assertFalse(XSRMService.isReplaying());
        assertEquals("试听", screen.soloLabel.getText().toString());
    }

    /** Blocks of samples one after the other. */
    static short[] flat(List<short[]> blocks) {
        synchronized (blocks) {
            short[] all = new short[blocks.stream().mapToInt(block -> block.length).sum()];
            int at = 0;
            for (short[] block : blocks) {
                System.arraycopy(block, 0, all, at, block.length);
                at += block.length;
            }
            return all;
        }
    }

    @Test
    public void musicPerformFollowsATeacherToTheEndAndGradesThePass() {
        // both hands, clean, on a piano at 100 bpm (quarters of 3.5 frames of 8192 samples): the pass
        // ends by itself once its last note rang out, and is scored in full; the loading progress
        // reports on, as E1 and E2 leave them (the next screen's sound, decoded in full, is kept)
        XSRMService.setLoopMode(true, 100);
        MusicPerformAIView screen = shown(XSRMService.createMusicPerformAIView(activity, parent, 1, 1, 80), MusicPerformAIView.class);
        assertTrue(prompted(screen, R.raw.three_5b));
        listenTo(screen);
        pass(1000);
        pianistPlays(100, Performances.MELODY, Performances.BASS);
        screen.startButton.performClick();
        assertTrue(XSRMService.isListening());
        XSRMPracticeResult result = nextResult(0);
        assertTrue(result.all_finished);
        assertEquals(100, result.completeness);
        assertEquals(1, result.book_id);
        assertEquals(100, result.total_score, 0);
        assertEquals("开始弹奏", screen.startButton.getText().toString());
        // a later pass scored below 55 earns no star
        XSRMPracticeResult low = new XSRMPracticeResult();
        low.total_score = 50;
        screen.scheduleResult(low, 0);
        pass(500);
        assertNotEquals(R.mipmap.sdk_pc_san, drawn(((View) AppRun.viewShowing("最佳成绩100分").getParent()).findViewById(R.id.img_top)));
        close(screen);

        // the right hand with a wrong note and a skipped measure, stopped by hand: reported with its marks
        screen = shown(XSRMService.createTeachingMusicPerformAIView(activity, parent, 1, 1, 80), MusicPerformAIView.class);
        listenTo(screen);
        pass(1000);
        screen.arrowIcon.performClick();
        screen.handModePopup.findViewById(R.id.rl_ys).performClick();
        teacherPlays(Performances.FLAWED);
        long start = System.currentTimeMillis();
        screen.startButton.performClick();
        // the take (8 s) heard, its last note rung out: the pass has not reached measure 4, it waits
        waitFor("the take heard", () -> XSRMService.getDuration() > start + 10000, 60000);
        assertEquals(1, results.size());
        screen.startButton.performClick();
        result = nextResult(1);
        // the pass of the right hand
        assertEquals(1, result.hand_mode);
        assertEquals(Arrays.asList(1), marks(result, XSServiceEnums.ReportMarkType.ERROR_INPUT));
        assertEquals(Arrays.asList(6, 7, 8, 9), marks(result, XSServiceEnums.ReportMarkType.MISSING_BEAT));
        assertTrue(result.pitch_accuracy < 100);
        assertTrue(result.continuity < result.completeness);
        assertFalse(XSRMService.isListening());
        // its report keeps the back button, which leaves it: the report's buttons go, the tool buttons come back
        AppRun.tap("查看报告");
        assertTrue(screen.replayButton.isShown() && screen.backButton.isShown());
        // 回放 writes the take as it was kept, 48 kHz mono, to its end (the player drops its last two blocks)
        ScorePlayFactoriesTest.Speaker.played.clear();
        screen.replayButton.performClick();
        waitFor("the replay's end", () -> !XSRMService.isReplaying(), 20000);
        assertEquals(48000, ScorePlayFactoriesTest.Speaker.rate);
        assertEquals(1, ScorePlayFactoriesTest.Speaker.channels);
        List<short[]> kept = new ArrayList<>();
        for (com.zennolia.xsrmservice.route.Sample2 block : screen.playbackBuffer.noteResults) kept.add(block.samples);
        short[] take = flat(kept), written = flat(ScorePlayFactoriesTest.Speaker.played);
        assertArrayEquals(Arrays.copyOf(take, take.length - 2 * 4096), Arrays.copyOf(written, take.length - 2 * 4096));
        screen.backButton.performClick();
        assertFalse(screen.replayButton.isShown() || screen.menuButton.isShown());
        assertTrue(screen.arrowIcon.isShown() && screen.startButton.isShown());
        // closed after its report (which loaded the take to replay), the next screen's sound loads and 试听 plays
        pass(3000);
        close(screen);
        listenTo(shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 1, 60)), HomeworkPracticeView.class));
    }

    @Test
    public void homeworkCountsATeachersPlayForItsTask() {
        // two tasks of one play of the right hand, 7 and 8
        List<XSPracticeTask> tasks = task(1, 1, 60);
        tasks.addAll(task(1, 1, 60));
        tasks.get(1).task_id = 8;
        HomeworkPracticeView screen = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, tasks),
                HomeworkPracticeView.class);
        assertTrue(prompted(screen, R.raw.homework_come_in));
        XSPracticeTask task = screen.tasks.get(0);
        pass(1000);
        listenTo(screen);
        // the task is the right hand: the teacher plays it
        teacherPlays(Performances.MELODY);
        screen.startButton.performClick();
        XSRMPracticeResult result = nextResult(0);
        // the result of task 7, though the screen has moved on to task 8
        assertEquals(7, result.taskId);
        assertTrue("score " + result.total_score, result.total_score >= 60);
        assertEquals(1, task.practiced_count);
        assertTrue(task.isFinished());
        assertTrue(prompted(screen, R.raw.oen_task_complete_all));
        // the popup's left button opens the report (0); 确认 goes on to task 8, whose plays the label counts
        AppRun.viewShowing("查看报告");
        AppRun.tap("确认");
        assertEquals("作业遍数 0/1", screen.progressLabel.getText().toString());
    }

    @Test
    public void homeworkStartsAtTheFirstUnfinishedTask() {
        // task 7 of the right hand already played; task 8 of both hands not yet
        List<XSPracticeTask> tasks = task(1, 1, 60);
        tasks.addAll(task(3, 2, 60));
        tasks.get(0).practiced_count = 1;
        tasks.get(1).task_id = 8;
        HomeworkPracticeView screen = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, tasks),
                HomeworkPracticeView.class);
        assertEquals(1, screen.currentIndex);
        assertEquals(3, screen.handMode);
        assertEquals("作业遍数 0/2", screen.progressLabel.getText().toString());
    }

    @Test
    public void homeworkReportsAPassStoppedPartWay() {
        HomeworkPracticeView screen = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 2, 60)),
                HomeworkPracticeView.class);
        teacherPlays(Arrays.copyOfRange(Performances.MELODY, 0, 4));
        screen.startButton.performClick();
        waitFor("the listening", XSRMService::isListening, 20000);
        pass(6000);
        // 结束弹奏
        screen.startButton.performClick();
        XSRMPracticeResult result = nextResult(0);
        assertEquals(7, result.taskId);
        assertFalse(XSRMService.isListening());
        assertEquals("开始弹奏", screen.startButton.getText().toString());
    }

    @Test
    public void homeworkRuleIsTheTasksPassingScore() {
        HomeworkPracticeView screen = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 2, 75)),
                HomeworkPracticeView.class);
        XSPracticeTask task = screen.tasks.get(0);
        XSRMPracticeResult graded = new XSRMPracticeResult();
        graded.total_score = 74.9;
        screen.handleResult(graded);
        assertEquals(0, task.practiced_count);
        graded.total_score = 75;
        screen.handleResult(graded);
        assertEquals(1, task.practiced_count);
        assertEquals(1, graded.practiced_count);
        assertFalse(task.isFinished());
        // 继续练习 starts the next play; the label still counts the one played
        AppRun.tap("继续练习");
        assertEquals("作业遍数 1/2", screen.progressLabel.getText().toString());
    }

    /** Taps a note of the score on its laid-out glyphs (the board maps a tap's x to the score by screenToScoreX). */
    void tapNote(KeyboardScreen screen, LinkState note) {
        ScoreView2 system = screen.scoreView.systemViews.get(note.startIndex);
        BoundingBox head = note.primary.detail.itemsByKey.values().iterator().next().series.get(0).primaryRule.owner.labelBounds;
        double zero = system.screenToScoreX(0);
        float x = (float) ((head.centerX() - zero) / (system.screenToScoreX(1) - zero));
        long now = SystemClock.uptimeMillis();
        system.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, system.getHeight() / 2f, 0));
        system.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, system.getHeight() / 2f, 0));
        pass(500);
    }

    /** The view under root whose text is text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rangePracticeTakesTheRangeOfTheTappedNotes() {
        RangePracticeView screen = shown(XSRMService.createMusicPerformRangeView(activity, parent, 1, 1, 1), RangePracticeView.class);
        assertEquals(1, screen.handMode);
        List<LinkState> right = new ArrayList<>();
        for (LinkState note : screen.notes) if (note.hasSide(1)) right.add(note);
        // the right hand's first note (C4), then its fourth (F4)
        tapNote(screen, right.get(0));
        tapNote(screen, right.get(3));
        PracticeScoreView board = screen.scoreView;
        assertTrue(board.hasEndMark());
        assertEquals(right.get(0).serial, screen.notes.get(board.getStartBeatIndex()).serial);
        assertEquals(right.get(3).serial, screen.notes.get(board.getEndBeatIndex()).serial);
        listenTo(screen);

        withText(screen.toolBarLayout, "确认范围").performClick();
        withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "确定").performClick();
        XSRMPracticeResult result = nextResult(0);
        assertTrue(result.has_selection);
        assertEquals(board.getStartBeatIndex(), result.start_index);
        assertEquals(board.getEndBeatIndex(), result.end_index);
        assertEquals(1, result.hand_mode);
    }

    @Test
    public void rangePracticeListensToAndGradesTheChosenRange() {
        RangePracticeView screen = shown(XSRMService.createMusicPerformRangeView(activity, parent, 1, 1, 1), RangePracticeView.class);
        List<LinkState> right = new ArrayList<>();
        for (LinkState note : screen.notes) if (note.hasSide(1)) right.add(note);
        // the right hand's D4 (note 1), then its A4 (note 6): beats 3..8
        tapNote(screen, right.get(1));
        tapNote(screen, right.get(6));
        PracticeScoreView board = screen.scoreView;
        assertEquals(3, board.getStartBeatIndex());
        assertEquals(8, board.getEndBeatIndex());
        // 试听 starts at D4 and stops after A4
        View listen = (View) screen.soloIcon.getParent();
        listen.performClick();
        double[] at = {XSRMService.getReplayPosition() * screen.tempoBpm / screen.piece.tempo, 0};
        waitFor("the end of the range", () -> {
            at[1] = Math.max(at[1], XSRMService.getReplayPosition() * screen.tempoBpm / screen.piece.tempo);
            return !XSRMService.isReplaying();
        }, 20000);
        assertTrue(at[0] > board.noteRanges.get(3).startPos - 0.25);
        assertTrue(at[1] > board.noteRanges.get(8).startPos && at[1] < board.noteRanges.get(8).endPos + 0.25);
        pass(500);
        // 开始弹奏: the range played into the microphone is graded as the range; the range stays
        for (int pass = 0; pass < 2; pass++) {
            teacherPlays(Arrays.copyOfRange(Performances.MELODY, 1, 7));
            screen.startButton.performClick();
            XSRMPracticeResult result = nextResult(pass);
            assertTrue(result.has_selection);
            assertEquals(3, result.start_index);
            assertEquals(8, result.end_index);
            // the screen's hand: the right hand's notes are all that is asked
            assertEquals(1, result.hand_mode);
            assertEquals(3, screen.rangeMode);
        }
    }

    @Test
    public void phrasePromoteFollowsATeachersPhraseAndGradesIt() {
        List<Supplier<XSRMPracticeViewInterface>> factories = Arrays.asList(
                () -> XSRMService.createPhrasePromoteAIView(activity, parent, 1, 1),
                () -> XSRMService.createTeachingPhrasePromoteAIView(activity, parent, 1, 1));
        for (int phrase = 0; phrase < factories.size(); phrase++) {
            PhrasePromoteAIPage screen = shown(factories.get(phrase).get(), PhrasePromoteAIPage.class);
            // json ph: measure 2, then measures 3..4, both hands
            assertEquals(2, screen.phrases.size());
            assertTrue(prompted(screen, R.raw.three_5b));
            // chosen in the phrase list, each phrase on a piano: C4 D4 E4 F4 over C3 at 108 bpm, its
            // 4 notes; then G4 G4 A4 G4 F4 E4 over G2, F2 G2 at 96 bpm
            screen.selectPhrase(phrase, screen.phrases.get(phrase).label);
            int before = results.size();
            if (phrase == 0) pianistPlays(108, Arrays.copyOfRange(Performances.MELODY, 0, 4), Arrays.copyOfRange(Performances.BASS, 0, 1));
            else pianistPlays(96, Arrays.copyOfRange(Performances.MELODY, 4, 10), Arrays.copyOfRange(Performances.BASS, 1, 4));
            // a second tap during the count-in counts in again; the pass it starts listens
            screen.startButton.performClick();
            screen.startButton.performClick();
            XSRMPracticeResult result = nextResult(before);
            assertEquals(phrase, result.phrase_index);
            assertEquals(100, result.completeness);
            assertEquals(100, result.continuity);
            assertTrue(result.total_score > 0);
            assertFalse(XSRMService.isListening());
            pass(3000);
            assertEquals(View.VISIBLE, screen.bottomBar.getVisibility());
            // closed during the count-in: it ends quietly, nothing listens
            screen.startButton.performClick();
            close(screen);
            AppRun.pass(3000);
            assertFalse(XSRMService.isListening());
        }
    }

    @Test
    public void phrasePromoteGradesATestCaseAgainstItsPhrase() throws IOException {
        PhrasePromoteAIPage screen = shown(XSRMService.createPhrasePromoteAIView(activity, parent, 1, 1), PhrasePromoteAIPage.class);
        screen.selectPhrase(1, screen.phrases.get(1).label);
        // a take of the second phrase's right hand, chosen in the test-case menu
        screen.onTestCaseChosen(Performances.record("phrase", Arrays.copyOfRange(Performances.MELODY, 4, 10), 8));
        XSRMPracticeResult result = nextResult(0);
        // graded against the phrase (not an ungraded pass): its left-hand notes are missing
        assertEquals(1, result.phrase_index);
        assertTrue(result.completeness > 0);
        assertTrue(result.total_score < 100);
        assertFalse(marks(result, XSServiceEnums.ReportMarkType.MISSING_BEAT).isEmpty());
    }

    /**
     * The teacher plays hands on a piano at 96 bpm at the start of the screen's item; the item
     * moves on to each of its first notes in turn.
     */
    void playNoteByNote(PracticeScreen3 screen, int notes, int[][]... hands) {
        pianistPlays(96, hands);
        screen.startButton.performClick();
        waitFor("the listening", XSRMService::isListening, 20000);
        for (int note = 1; note <= notes; note++) {
            final int next = note;
            waitFor("note " + note, () -> screen.noteIndex >= next, 20000);
        }
    }

    @Test
    public void noteLearningMovesNoteByNoteWithATeacher() {
        // the task first: a closed phrase screen's next-phrase countdown still moves it on, and
        // restarts the listening, some seconds after its result
        List<Supplier<XSRMPracticeViewInterface>> factories = Arrays.asList(
                () -> XSRMService.createNoteLearningTaskAIView(activity, parent, 1, 1, task(1, 1, 60)),
                () -> XSRMService.createNoteLearningAIView(activity, parent, 1, 1),
                () -> XSRMService.createNoteLearningRangeAIView(activity, parent, 1, 1));
        for (Supplier<XSRMPracticeViewInterface> factory : factories) {
            NoteLearningAiPractice screen = shown(factory.get(), NoteLearningAiPractice.class);
            // the first item: the right hand of the first phrase (C4 D4 E4 F4), or of the task
            assertEquals(1, screen.records.get(0).startPos);
            // the phrase items are named to the teacher (the task's are not)
            assertEquals(!(screen instanceof NoteLearningPractice), prompted(screen, R.raw.one_10_1));
            int before = results.size();
            int last = screen.records.get(0).entries.size() - 1;
            if (last > 5) {
                // the task's whole right hand, struck step by step, its first G4 held on
                strikeEachStep(screen, 4);
            } else {
                playNoteByNote(screen, last, Performances.MELODY);
            }
            // its last note played, the item is done
            XSRMPracticeResult result = nextResult(before);
            assertEquals(100, result.total_score, 0);
            if (!(screen instanceof NoteLearningPractice)) {
                // the phrase's popup, closed by the back key, moves nothing on
                String done = screen.phraseTitle + "已完成";
                waitFor("the phrase's popup", () -> AppRun.shows(done), 10000);
                closePopup(AppRun.viewShowing(done), true);
                pass(6000);
                assertFalse(XSRMService.isListening());
                assertEquals(0, screen.startIndex);
            }
            if (screen instanceof NoteLearningPractice) {
                // the task's: its hand and the play just counted, as the screen shows (1/1)
                assertEquals(1, result.hand_mode);
                assertEquals(1, result.practiced_count);
                assertEquals(1, result.total_count);
            }
            close(screen);
        }
    }

    /**
     * A microphone, read at the pace of 48 kHz mono: silent until a take is given (next); each
     * take starts at the next read, the one before stops there (a teacher playing step by step).
     */
    static final class StepMicrophone implements ShadowAudioRecord.AudioRecordSource {
        volatile short[] next;
        short[] take = new short[0];
        int at;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(Math.max(1, size / 48));
            } catch (InterruptedException e) {
                return 0;
            }
            if (next != null) {
                take = next;
                next = null;
                at = 0;
            }
            for (int i = 0; i < size; i++, at++) data[offset + i] = at < take.length ? take[at] : 0;
            return size;
        }
    }

    /**
     * A phone's microphone (40 ms reads): the teacher strikes each step's keys on a piano the
     * moment the screen asks for them, those of the step held for six beats at 120 bpm. Each
     * step is taken at its strike, E4 too, struck softly as the louder step before stops; the
     * held keys move one step, struck again the next.
     */
    void strikeEachStep(PracticeScreen3 screen, int held) {
        int reads = AudioRecorderThread.minBufferSize;
        AudioRecorderThread.minBufferSize = 3840;
        StepMicrophone microphone = new StepMicrophone();
        ShadowAudioRecord.setSource(microphone);
        try {
            screen.startButton.performClick();
            waitFor("the listening", XSRMService::isListening, 20000);
            int before = results.size(), steps = screen.beats.size();
            for (int step = 0; step < steps && results.size() == before; step++) {
                LinkState group = screen.beats.get(step);
                List<Integer> keys = new ArrayList<>();
                if ((screen.handMode & 1) != 0 && group.hasSide(1)) keys.addAll(group.primary.ids);
                if ((screen.handMode & 2) != 0 && group.hasSide(2)) keys.addAll(group.secondary.ids);
                keys.sort(Collections.reverseOrder());
                double[][] notes = new double[keys.size()][];
                for (int i = 0; i < keys.size(); i++) notes[i] = new double[]{0.05, step == held ? 3.0 : 1.1, keys.get(i), keys.get(0) == 43 ? 0.4 : 0.8};
                microphone.next = Takes.piano(notes, step == held ? 3.45 : 1.45, 10, step == held ? 0.0002 : 0, step == held ? 904 : keys.get(0));
                final int next = step + 1;
                if (step == held) {
                    pass(3500);
                    assertEquals(next, screen.noteIndex);
                }
                waitFor("step " + next + " at its strike", () -> screen.noteIndex >= next || results.size() > before, 10000);
            }
        } finally {
            AudioRecorderThread.minBufferSize = reads;
        }
    }

    @Test
    public void noteTeachingMovesNoteByNoteWithATeacher() {
        NoteTeachingView screen = shown(XSRMService.createNoteTeachingView(activity, parent, 1, 1), NoteTeachingView.class);
        // the whole piece, both hands
        assertEquals(1, screen.records.size());
        assertEquals(3, screen.records.get(0).startPos);
        assertTrue(prompted(screen, R.raw.one_12_1));
        int before = results.size();
        // E4 struck softly after D4 and after F4+G2; G4+G2 held
        strikeEachStep(screen, 4);
        // its last chord played, the piece is done
        assertEquals(100, nextResult(before).total_score, 0);
    }

    @Test
    public void scoreViewerShowsTheMarksOfATeachersPass() {
        ScoreViewerPractice plain = shown(XSRMService.createScoreViewer(activity, parent, 1, 1), ScoreViewerPractice.class);
        assertEquals(View.VISIBLE, plain.boardLayout.getVisibility());
        assertTrue(plain.scoreView.systemViews.size() > 0);
        assertTrue(plain.notes.size() > 0);
        close(plain);

        // both hands on a piano at 120 bpm, E4 played as Eb4 and measure 4 left out by both, the
        // last chord heard as C3 C4 G4 C5 (G4, a note of measure 4, sounded with it as a piano's C3
        // sounds it in its third partial), stopped by hand: the wrong note and the measure's notes
        // are marked at their steps, the last chord at its own
        MusicPerformAIView perform = shown(XSRMService.createMusicPerformAIView(activity, parent, 1, 1, 80), MusicPerformAIView.class);
        pass(4000);
        ShadowAudioRecord.setSourceProvider(Performances.pianist(120, 0,
                new int[][]{{39, 1}, {41, 1}, {42, 1}, {44, 1}, {46, 2}, {46, 2}, {39, 4}}, new int[][]{{27, 4}, {22, 4}, {27, 4}},
                new int[][]{{0, 8}, {46, 4}}));
        long start = System.currentTimeMillis();
        perform.startButton.performClick();
        waitFor("the take heard", () -> XSRMService.getDuration() > start + 8000, 60000);
        perform.startButton.performClick();
        XSRMPracticeResult result = nextResult(0);
        List<Integer> wrong = marks(result, XSServiceEnums.ReportMarkType.ERROR_INPUT);
        assertEquals(Arrays.asList(2), wrong);
        assertEquals(Arrays.asList(6, 7, 8, 9), marks(result, XSServiceEnums.ReportMarkType.MISSING_BEAT));
        assertTrue(result.all_finished);
        wrong.addAll(marks(result, XSServiceEnums.ReportMarkType.MISSING_BEAT));
        close(perform);

        ScoreViewerPractice marked = shown(XSRMService.createScoreViewer(activity, parent, 1, 1, result.rm), ScoreViewerPractice.class);
        List<Integer> shown = new ArrayList<>();
        for (BeatEvent mark : marked.primaryMarks) shown.add(mark.getBeat());
        java.util.Collections.sort(wrong);
        java.util.Collections.sort(shown);
        assertEquals(wrong, shown);
        // each at its note's time in the pass (ms from the start of listening), in the order of the score
        List<BeatEvent> byBeat = new ArrayList<>(marked.primaryMarks);
        byBeat.sort(java.util.Comparator.comparingInt(BeatEvent::getBeat));
        int at = 1;
        for (BeatEvent mark : byBeat) {
            assertTrue("a mark at " + mark.position + " ms", mark.position >= at && mark.position <= result.end_time - result.start_time);
            at = mark.position;
        }
    }

    /** The resource a view's icon (an ImageView's image, else its background) was made from. */
    static int drawn(View view) {
        android.graphics.drawable.Drawable d = view instanceof android.widget.ImageView
                ? ((android.widget.ImageView) view).getDrawable() : view.getBackground();
        return shadowOf(d).getCreatedFromResId();
    }

    /** The buttons and labels shown under view, the board and the keyboard left out. */
    static void controls(View view, KeyboardScreen screen, View keys, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || view == screen.scoreLayout || view == keys) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) controls(((ViewGroup) view).getChildAt(i), screen, keys, found);
        } else if (view instanceof ImageView && !(view instanceof com.zennolia.xsrmservice.view.RoundCornerImageView)
                || view instanceof TextView && ((TextView) view).length() > 0) {
            found.add(view);
        }
    }

    static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * A screen after loading: the loading text is gone; each button and label, and the score, lies
     * in the window with a size, over none of the others, and above the keyboard.
     */
    static void assertLaidOut(KeyboardScreen screen) {
        assertFalse(screen.downloadLayout.isShown());
        View keys = screen.keyboardLayout != null ? screen.keyboardLayout.findViewById(R.id.h_keyboard) : ((PracticeView) screen).scoreView;
        List<View> shown = new ArrayList<>();
        controls(screen.container, screen, keys, shown);
        shown.add(screen.scoreView.pageContainer);
        Rect window = new Rect(0, 0, screen.getRootView().getWidth(), screen.getRootView().getHeight());
        for (int i = 0; i < shown.size(); i++) {
            Rect at = bounds(shown.get(i));
            String what = shown.get(i) + (shown.get(i) instanceof TextView ? " " + ((TextView) shown.get(i)).getText() : "") + " at " + at;
            assertTrue(what, !at.isEmpty() && window.contains(at) && at.bottom <= bounds(keys).top);
            for (int j = i + 1; j < shown.size(); j++) assertFalse(what + " / " + bounds(shown.get(j)), Rect.intersects(at, bounds(shown.get(j))));
        }
    }

    @Test
    public void teacherScreensShowTheirSkinsAndScreensTheirSwitches() {
        // the teacher's phrase screen: its back, help and start buttons and its phrase title
        PhrasePromoteAIPage phrase = shown(XSRMService.createTeachingPhrasePromoteAIView(activity, parent, 1, 1),
                PhrasePromoteAIPage.class);
        assertEquals(R.mipmap.lx_icon_back_teacher, drawn(phrase.backButton));
        assertEquals(R.mipmap.sdk_icon_bz_teacher, drawn(phrase.helpIcon));
        assertEquals(R.drawable.teacher_select_btntop_start_bg, drawn(phrase.startButton));
        assertEquals(R.drawable.xs_teacher_change_phrase_bg, drawn(phrase.phraseLabel));
        assertEquals(R.mipmap.lx_icon_down_teacher, drawn(phrase.phraseArrowIcon));
        // the second phrase's label on one line over its first note (the note as the board draws it;
        // the label is placed from its row's edge, the system's side margin before the system)
        LinkState second = ((PhraseRangeView) phrase.scoreView).phraseRanges.get(1).items.get(0);
        BoundingBox drawn = new BoundingBox();
        drawn.reset();
        second.applyTo(drawn, false);
        TextView label = (TextView) withText(phrase.scoreView.pageContainer, "第二乐句");
        int noteX = bounds(phrase.scoreView.systemViews.get(second.startIndex)).left + (int) drawn.left;
        assertTrue(bounds(label) + " for a note at " + noteX, label.getLineCount() == 1
                && bounds(label).left <= noteX && bounds(label).left >= noteX - ScoreView2.defaultWidth - 1);
        assertLaidOut(phrase);
        close(phrase);
        // the teacher's performance screen: back, range and listen buttons
        MusicPerformAIView perform = shown(XSRMService.createTeachingMusicPerformAIView(activity, parent, 1, 1, 80),
                MusicPerformAIView.class);
        assertEquals(R.mipmap.lx_icon_back_teacher, drawn(perform.backButton));
        assertEquals(R.mipmap.sdk_icon_fd_teacher, drawn(perform.selectIcon));
        assertEquals(R.mipmap.sdk_icon_ksst_teacher, drawn(perform.soloIcon));
        assertLaidOut(perform);
        close(perform);
        // the note teaching screen's hand button
        NoteTeachingView teaching = shown(XSRMService.createNoteTeachingView(activity, parent, 1, 1), NoteTeachingView.class);
        assertEquals(R.mipmap.lx_icon_ss_teacher, drawn(teaching.arrowIcon));
        assertLaidOut(teaching);
        close(teaching);

        // the range screen's bar has its back button and none of the tool buttons
        RangePracticeView range = shown(XSRMService.createMusicPerformRangeView(activity, parent, 1, 1, 1), RangePracticeView.class);
        assertNotNull(range.backButton);
        assertEquals(null, range.toolBarLayout.findViewById(R.id.again));
        assertEquals(null, range.helpIcon);
        close(range);
        // the note learning task: no help button, no skip button over the keyboard
        NoteLearningPractice task = shown(XSRMService.createNoteLearningTaskAIView(activity, parent, 1, 1, task(1, 1, 60)),
                NoteLearningPractice.class);
        assertEquals(null, task.helpIcon);
        assertEquals(null, task.container.findViewById(R.id.txt_jump_over_node));
        // its box names the task, its count has one name
        assertEquals("当前作业: 右手1遍", task.phraseLabel.getText().toString());
        assertEquals("作业遍数  0/1", task.progressLabel.getText().toString());
        assertLaidOut(task);
        close(task);
        // the note learning range screen, by phrase and with its own start for a chosen range
        NoteLearningRangeAIView free = shown(XSRMService.createNoteLearningRangeAIView(activity, parent, 1, 1),
                NoteLearningRangeAIView.class);
        assertLaidOut(free);
        free.freeSegmentText.performClick();
        pass(500);
        assertLaidOut(free);
        close(free);
        // homework: a tap on the score does not seek
        HomeworkPracticeView homework = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 1, 60)),
                HomeworkPracticeView.class);
        assertFalse(homework.shouldSeek(0.5));
        assertEquals("当前作业: 右手1遍", homework.phraseLabel.getText().toString());
        assertLaidOut(homework);
    }

    /** A back press on the popup showing view, or a tap outside it (on its window, at its top left). */
    static void closePopup(View popup, boolean back) {
        View window = popup.getRootView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            if (back) window.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
            else window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
    }

    /**
     * E7 (both factories), E8, E9: the tempo box in the bar shows the screen's tempo and opens the
     * tempo popup. While 试听 plays, + gives the hint; with nothing playing + and − step the tempo,
     * a long press of + runs it up to the maximum. A back press and a tap outside close the popup;
     * 试听 then takes the tempo shown and plays at it.
     */
    @Test
    public void performScreensTakeTheTempoOfTheirTempoBox() {
        List<Supplier<XSRMPracticeViewInterface>> factories = Arrays.asList(
                () -> XSRMService.createMusicPerformAIView(activity, parent, 1, 1, 80),
                () -> XSRMService.createTeachingMusicPerformAIView(activity, parent, 1, 1, 80),
                () -> XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 1, 60)),
                () -> XSRMService.createMusicPerformRangeView(activity, parent, 1, 1, 1));
        for (Supplier<XSRMPracticeViewInterface> factory : factories) {
            MusicPerformAIView screen = shown(factory.get(), MusicPerformAIView.class);
            int tempo = screen.tempoBpm;
            assertEquals(String.valueOf(tempo), screen.tempoValueText.getText().toString());
            waitFor("the sound", () -> screen.dataReady, 20000);
            if (screen instanceof RangePracticeView) {
                // its range first: the right hand's first to last note
                List<LinkState> right = new ArrayList<>();
                for (LinkState note : screen.notes) if (note.hasSide(1)) right.add(note);
                tapNote(screen, right.get(0));
                tapNote(screen, right.get(right.size() - 1));
            }
            View listen = (View) screen.soloIcon.getParent();
            listen.performClick();
            pass(1000);
            screen.contentLayout.performClick();
            screen.plusButton.performClick();
            assertEquals("停止播放后才能改变速度", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            listen.performClick();
            pass(200);
            screen.plusButton.performClick();
            assertEquals(tempo + 1, screen.tempoBpm);
            screen.plusButton.performLongClick();
            pass(4000);
            screen.plusButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            pass(200);
            screen.subtractButton.performClick();
            assertEquals(screen.maxTempo - 1, screen.tempoBpm);
            assertEquals(String.valueOf(screen.tempoBpm), screen.tempoText.getText().toString());
            closePopup(screen.tempoPopup2.getContentView(), true);
            pass(500);
            assertFalse(screen.tempoPopup2.isShowing());
            screen.contentLayout.performClick();
            pass(500);
            screen.subtractButton.performClick();
            closePopup(screen.tempoPopup2.getContentView(), false);
            pass(500);
            assertFalse(screen.tempoPopup2.isShowing());
            assertEquals(String.valueOf(screen.maxTempo - 2), screen.tempoValueText.getText().toString());
            listenTo(screen);
            assertEquals(screen.maxTempo - 2, screen.detectionConfig.minLevel, 0);
            close(screen);
        }
    }
}
