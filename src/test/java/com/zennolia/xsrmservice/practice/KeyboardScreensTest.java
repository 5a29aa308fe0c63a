package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.Performances;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * E6-E12: the keyboard ("AI") screens of the engine's facade, opened by their factories in an
 * activity as the app opens an engine screen (App has created the engine and its licence check
 * refused), on the lesson set of the stand-in server (book 1, piece 1). A performance is a
 * recorded take replayed as the microphone's input (XSRMService.loadFromFile, what the screens'
 * test-case menu does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class KeyboardScreensTest {
    /** The microphone of the test machine: a silent room, read at the pace of 48 kHz mono. */
    static final ShadowAudioRecord.AudioRecordSource SILENCE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(Math.max(1, size / 48));
            } catch (InterruptedException e) {
                return 0;
            }
            Arrays.fill(data, offset, offset + size, (short) 0);
            return size;
        }
    };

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

    /** Plays a take (keys, beats) into the screen's current item; waits for the app's next result. */
    XSRMPracticeResult play(PracticeScreen2 screen, int[][] take) throws IOException {
        int before = results.size();
        screen.onTestCaseChosen(Performances.record("take", take, take.length + 3));
        waitFor("the result", () -> results.size() > before, 30000);
        pass(500);
        return results.get(results.size() - 1);
    }

    static List<XSPracticeTask> task(int hands, int plays, int passingScore) {
        XSPracticeTask task = new XSPracticeTask();
        task.task_id = 7;
        task.hand_mode = hands;
        task.total_count = plays;
        task.passingScore = passingScore;
        return new ArrayList<>(Arrays.asList(task));
    }

    @Test
    public void musicPerformFollowsThePieceAndReportsIt() throws IOException {
        List<Supplier<XSRMPracticeViewInterface>> factories = Arrays.asList(
                () -> XSRMService.createMusicPerformAIView(activity, parent, 1, 1, 80),
                () -> XSRMService.createTeachingMusicPerformAIView(activity, parent, 1, 1, 80));
        for (Supplier<XSRMPracticeViewInterface> factory : factories) {
            MusicPerformAIView screen = shown(factory.get(), MusicPerformAIView.class);
            assertTrue(prompted(screen, R.raw.three_5b));
            pass(4000);
            assertEquals(View.VISIBLE, screen.startButton.getVisibility());
            // the right hand, as the hand button chooses it
            screen.setHandMode2(1);
            results.clear();
            XSRMPracticeResult result = play(screen, Performances.MELODY);
            assertEquals(1, results.size());
            assertEquals(100, result.completeness);
            assertTrue(result.all_finished);
            assertEquals(1, result.book_id);
            // a one-hand performance is reported unscored; the popup says so with its prompt
            assertEquals(0, result.total_score, 0);
            assertTrue(prompted(screen, R.raw.three_complete));
            close(screen);
        }
    }

    @Test
    public void homeworkCountsAPlayOnlyAtItsPassingScore() throws IOException {
        HomeworkPracticeView screen = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 1, 60)),
                HomeworkPracticeView.class);
        assertTrue(prompted(screen, R.raw.homework_come_in));
        assertEquals(1, screen.records.size());
        XSPracticeTask task = screen.tasks.get(0);
        // Start selects the task's item: its hand
        screen.selectPhrase(0);
        assertEquals(1, screen.handMode);

        // a take that stops after four notes: reported for its task, below the passing score, not counted
        XSRMPracticeResult result = play(screen, Arrays.copyOf(Performances.MELODY, 4));
        assertEquals(1, results.size());
        assertEquals(7, result.taskId);
        assertTrue(result.total_score < 60);
        assertEquals(0, task.practiced_count);
        assertTrue(prompted(screen, R.raw.homework_invalid));

        // the whole piece: reported, passing, counted; the only task is done
        result = play(screen, Performances.MELODY);
        assertEquals(2, results.size());
        assertTrue("score " + result.total_score, result.total_score >= 60);
        assertEquals(1, task.practiced_count);
        assertTrue(task.isFinished());
        assertTrue(prompted(screen, R.raw.oen_task_complete_all));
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
    }

    @Test
    public void rangePracticeOpensTheRangeAndReportsThePlay() throws IOException {
        RangePracticeView screen = shown(XSRMService.createMusicPerformRangeView(activity, parent, 1, 1, 1), RangePracticeView.class);
        assertEquals(1, screen.handMode);
        assertTrue(prompted(screen, R.raw.three_5b));
        XSRMPracticeResult result = play(screen, Performances.MELODY);
        assertEquals(1, results.size());
        assertEquals(100, result.completeness);
    }

    @Test
    public void phrasePromoteShowsThePhrasesOfThePiece() {
        List<Supplier<XSRMPracticeViewInterface>> factories = Arrays.asList(
                () -> XSRMService.createPhrasePromoteAIView(activity, parent, 1, 1),
                () -> XSRMService.createTeachingPhrasePromoteAIView(activity, parent, 1, 1));
        for (Supplier<XSRMPracticeViewInterface> factory : factories) {
            PhrasePromoteAIPage screen = shown(factory.get(), PhrasePromoteAIPage.class);
            // json ph: measures 2..3 and 4..5, both hands
            assertEquals(2, screen.phrases.size());
            assertEquals(3, screen.phrases.get(0).startPos);
            assertTrue(prompted(screen, R.raw.three_5b));
            close(screen);
        }
    }

    @Test
    public void noteLearningScreensShowTheirItemsAndPrompt() {
        List<Supplier<XSRMPracticeViewInterface>> factories = Arrays.asList(
                () -> XSRMService.createNoteLearningRangeAIView(activity, parent, 1, 1),
                () -> XSRMService.createNoteLearningAIView(activity, parent, 1, 1));
        for (Supplier<XSRMPracticeViewInterface> factory : factories) {
            NoteLearningAiPractice screen = shown(factory.get(), NoteLearningAiPractice.class);
            assertTrue(screen.records.size() > 1);
            // the first item's name, then its hand
            assertTrue(prompted(screen, R.raw.one_10_1));
            assertTrue(prompted(screen, R.raw.one_11_2));
            close(screen);
        }
        NoteLearningPractice tasks = shown(XSRMService.createNoteLearningTaskAIView(activity, parent, 1, 1, task(1, 1, 60)),
                NoteLearningPractice.class);
        assertEquals(1, tasks.records.size());
        assertEquals(1, tasks.records.get(0).startPos);
    }

    @Test
    public void noteTeachingShowsThePieceAndPrompts() {
        NoteTeachingView screen = shown(XSRMService.createNoteTeachingView(activity, parent, 1, 1), NoteTeachingView.class);
        assertEquals(1, screen.records.size());
        assertTrue(prompted(screen, R.raw.one_12_1));
    }

    @Test
    public void scoreViewerShowsThePieceWithItsReportMarks() {
        ScoreViewerPractice plain = shown(XSRMService.createScoreViewer(activity, parent, 1, 1), ScoreViewerPractice.class);
        assertEquals(View.VISIBLE, plain.boardLayout.getVisibility());
        assertTrue(plain.scoreView.systemViews.size() > 0);
        assertTrue(plain.notes.size() > 0);

        RM wrong = new RM();
        wrong.t = 5;
        wrong.b1 = 2;
        ScoreViewerPractice marked = shown(XSRMService.createScoreViewer(activity, parent, 1, 1, new ArrayList<>(Arrays.asList(wrong))),
                ScoreViewerPractice.class);
        assertEquals(1, marked.primaryMarks.size());
        assertEquals(2, marked.primaryMarks.get(0).getBeat());
    }

    /** The resource a view's icon (an ImageView's image, else its background) was made from. */
    static int drawn(View view) {
        android.graphics.drawable.Drawable d = view instanceof android.widget.ImageView
                ? ((android.widget.ImageView) view).getDrawable() : view.getBackground();
        return shadowOf(d).getCreatedFromResId();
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
        close(phrase);
        // the teacher's performance screen: back, range and listen buttons
        MusicPerformAIView perform = shown(XSRMService.createTeachingMusicPerformAIView(activity, parent, 1, 1, 80),
                MusicPerformAIView.class);
        assertEquals(R.mipmap.lx_icon_back_teacher, drawn(perform.backButton));
        assertEquals(R.mipmap.sdk_icon_fd_teacher, drawn(perform.selectIcon));
        assertEquals(R.mipmap.sdk_icon_ksst_teacher, drawn(perform.soloIcon));
        close(perform);
        // the note teaching screen's hand button
        NoteTeachingView teaching = shown(XSRMService.createNoteTeachingView(activity, parent, 1, 1), NoteTeachingView.class);
        assertEquals(R.mipmap.lx_icon_ss_teacher, drawn(teaching.arrowIcon));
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
        close(task);
        // homework: a tap on the score does not seek
        HomeworkPracticeView homework = shown(XSRMService.createMusicPerformTaskView(activity, parent, 1, 1, task(1, 1, 60)),
                HomeworkPracticeView.class);
        assertFalse(homework.shouldSeek(0.5));
    }
}
