package com.sysavan.biggerteaching.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.viewpager2.widget.ViewPager2;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.data.sdk.LessonPracticeInfo;
import com.sysavan.biggerteaching.data.sdk.XSServiceEnums;
import com.sysavan.biggerteaching.ui.ac.paly.ExaminationPaperActivity;
import com.sysavan.biggerteaching.ui.ac.paly.ToSdkActivity;
import com.sysavan.biggerteaching.ui.ac.paly.VisionHearingActivity;
import com.sysavan.biggerteaching.ui.fragment.examination.ExamSelectFragment;
import com.zennolia.xsrmservice.XSRMService;
import java.io.IOException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** A12 score play for teaching, A13 the quiz, A14 the listening exercise: from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class ResourceJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Before
    public void playFromTheServer() {
        AppRun.playMediaFromServer();
    }

    /**
     * A12: the score opens the engine's screen with the server's piece; the licence server refuses
     * the app, so the screen says the engine failed and builds no engine view.
     */
    @Test
    public void theScoreBehindTheLicence() {
        ToSdkActivity score = (ToSdkActivity) AppRun.openResource(10125);
        LessonPracticeInfo practice = score.getIntent().getExtras().getParcelable("practice_info");
        assertEquals("小星星", practice.title);
        assertEquals(1, practice.book_id);
        assertEquals(1, practice.piece_id);
        assertEquals(XSServiceEnums.PlayMode.SCORE_PLAY_FOR_TEACH, practice.play_mode);
        assertFalse(XSRMService.isValidated());
        assertEquals("SDK初始化失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) score.findViewById(R.id.rl_sdk)).getChildCount());
    }

    /**
     * A13: the server's three questions are the pages, from the first; a right answer marks its
     * letter and plays the right sound, a wrong one marks it and plays the error sound (the other
     * letters go back); the arrows move between the questions, whose sound and option pictures come
     * from the server.
     */
    @Test
    public void theQuiz() {
        ExaminationPaperActivity quiz = (ExaminationPaperActivity) AppRun.openResource(10126);
        AppRun.waitFor("the questions", () -> quiz.getFragments().size() == 3);
        ViewPager2 pages = quiz.findViewById(R.id.vp);
        AppRun.waitFor("the pages", () -> AppRun.shows("中央C在键盘的哪个位置？"));
        assertEquals(0, pages.getCurrentItem());
        assertTrue(AppRun.shows("中间"));
        AppRun.waitFor("the question's picture", () -> AppRun.served("/media/quiz/keyboard.png"));

        ExamSelectFragment first = (ExamSelectFragment) quiz.getFragments().get(0);
        Button a = first.getConbtns().get(0);
        Button b = first.getConbtns().get(1);
        ShadowSoundPool sounds = shadowOf(quiz.getSoundPool());
        AppRun.tap(b);
        assertTrue(sounds.wasResourcePlayed(R.raw.right));
        assertSame(mark(quiz, R.mipmap.icon_zuanze_right), b.getBackground().getConstantState());
        assertEquals(0, b.getCurrentTextColor());
        sounds.clearPlayed();
        AppRun.tap(a);
        assertTrue(sounds.wasResourcePlayed(R.raw.error));
        assertFalse(sounds.wasResourcePlayed(R.raw.right));
        assertSame(mark(quiz, R.mipmap.icon_zuanze_error), a.getBackground().getConstantState());
        assertSame(mark(quiz, R.mipmap.icon_zuanze_nor), b.getBackground().getConstantState());
        assertEquals(0xFF000000, b.getCurrentTextColor());

        AppRun.tap(quiz.findViewById(R.id.down));
        assertEquals(1, pages.getCurrentItem());
        AppRun.tap(quiz.getFragments().get(1).requireView().findViewById(R.id.palyAudio));
        AppRun.waitFor("the question's sound", () -> AppRun.lastPlayer().isPlaying());
        assertTrue(AppRun.served("/media/quiz/beats.wav"));
        AppRun.tap(quiz.findViewById(R.id.down));
        assertEquals(2, pages.getCurrentItem());
        AppRun.waitFor("the option pictures", () -> AppRun.served("/media/quiz/quarter.png")
                && AppRun.served("/media/quiz/half.png"));
    }

    /** A14: the listening page comes from the server with its picture; play swaps to the playing sign and plays its sound, a tap there pauses it. */
    @Test
    public void theListeningExercise() {
        VisionHearingActivity listening = (VisionHearingActivity) AppRun.openResource(10127);
        AppRun.waitFor("the page", () -> AppRun.shows("听一听，这是哪个音？"));
        AppRun.waitFor("the picture", () -> AppRun.served("/media/listen/keys.png"));
        View page = listening.getFragments().get(0).requireView();
        View play = page.findViewById(R.id.palyAudio);
        View playing = page.findViewById(R.id.platAudioGif);
        AppRun.tap(play);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, playing.getVisibility());
        MediaPlayer sound = AppRun.lastPlayer();
        AppRun.waitFor("the sound", sound::isPlaying);
        assertTrue(AppRun.served("/media/listen/c4.wav"));
        AppRun.tap(playing);
        assertFalse(sound.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    /** A13: where the server has no questions, the quiz's loading popup closes (it stayed up for good). */
    @Test
    public void aQuizWithoutQuestionsClosesItsLoadingPopup() {
        withoutPapers("answers", () -> {
            ExaminationPaperActivity quiz = (ExaminationPaperActivity) AppRun.openResource(10126);
            AppRun.waitFor("the quiz's popup to close", () -> !quiz.getExPoup().isShowing());
        });
    }

    /** A14: the same for the listening exercise. */
    @Test
    public void aListeningExerciseWithoutQuestionsClosesItsLoadingPopup() {
        withoutPapers("resources", () -> {
            VisionHearingActivity listening = (VisionHearingActivity) AppRun.openResource(10127);
            AppRun.waitFor("the listening popup to close", () -> !listening.getExPoup().isShowing());
        });
    }

    /** Runs [screen] while the server holds no papers of [kind]. */
    private static void withoutPapers(String kind, Runnable screen) {
        JsonObject data = AppRun.server().api().data;
        JsonArray papers = data.getAsJsonArray(kind);
        data.add(kind, new JsonArray());
        try {
            screen.run();
        } finally {
            data.add(kind, papers);
        }
    }

    private static Drawable.ConstantState mark(Activity activity, int id) {
        return activity.getDrawable(id).getConstantState();
    }
}
