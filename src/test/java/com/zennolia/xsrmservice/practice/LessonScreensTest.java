package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import com.sysavan.biggerteaching.AppRun;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.chart.BoundingBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * E4 and E5: the phrase and solo screens of the engine's facade, opened in an activity as the app
 * opens its engine screen, on the lesson set of the stand-in server (book 1, piece 1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class LessonScreensTest {
    Activity activity;
    RelativeLayout parent;
    final List<Object> reported = new ArrayList<>();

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

    /** The screen a factory made, once it has laid out, fetched the lesson and built its score. */
    <T extends BaseLessonScreen> T shown(XSRMPracticeViewInterface view, Class<T> type) {
        final T screen = type.cast(view);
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
}
