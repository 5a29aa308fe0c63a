/*
 * Tests the doodle board that the engine's factory builds, inside a test activity. Strokes are fed
 * to its drawing layout as touch gestures, and its tool buttons are clicked while the stroke count
 * of page 0 is checked. The save path fills in the name dialog and reads the last status the
 * delegate received. It also reads the stroke file written under the app's files directory.
 * Opening a second board then shows that the file loads back.
 */
package com.zennolia.xsrmservice.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.json.DoodleData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** E15: the doodle board XSRMService.createDoodleView builds, tried directly in an Activity. */
@RunWith(RobolectricTestRunner.class)
public class DoodleBoardTest {
    /**
     * Every status the board reports is appended in arrival order, so the last element is the one
     * from the latest action.
     */
    private final List<XSPracticeStatus> statuses = new ArrayList<>();
    /**
     * Results are ignored and every action request is answered false.
     */
    private final XSRMPracticeResultDelegate host = new XSRMPracticeResultDelegate() {
        @Override public void onPracticeResult(XSRMPracticeResult result) {}
        @Override public void onPracticeStatus(XSPracticeStatus status) { statuses.add(status); }
        @Override public boolean onPracticeAction(int actionFlag) { return false; }
    };

    /**
     * Each call builds a new activity and board, but all boards in a test share one files
     * directory, so a later call sees what an earlier board saved.
     */
    private DoodleNoteLayout open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DoodleNoteLayout board = (DoodleNoteLayout) XSRMService.createDoodleView(activity, null, host);
        activity.setContentView(board);
        return board;
    }

    /**
     * One stroke is a down, a move to the midpoint and an up, 10 ms apart, all with one down time.
     * For example, (100,100) to (300,200) passes through (200,150), so it has three touch points.
     */
    private static void draw(DoodleLayout layout, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void strokesDrawnByTouchAreKeptAndUndoRedoAndClearWork() {
        DoodleNoteLayout board = open();
        draw(board.doodleLayout, 100, 100, 300, 200);
        draw(board.doodleLayout, 100, 300, 300, 400);
        assertEquals(2, board.doodleLayout.getStrokesOf(0).size());

        // Undo takes the stroke count from 2 to 1, redo brings it back to 2, and clear empties the
        // page.
        board.cancelToolLayout.performClick();
        assertEquals(1, board.doodleLayout.getStrokesOf(0).size());
        board.recoverToolLayout.performClick();
        assertEquals(2, board.doodleLayout.getStrokesOf(0).size());
        board.clearToolLayout.performClick();
        assertEquals(0, board.doodleLayout.getStrokesOf(0).size());
    }

    @Test
    public void aSaveWritesTheDleAndAsksForTheScreenshotAndTheNoteLoadsBack() throws Exception {
        DoodleNoteLayout board = open();
        draw(board.doodleLayout, 100, 100, 300, 200);

        board.saveToolLayout.performClick();
        // The latest dialog is the name prompt opened by the save click; the name is typed with
        // spaces around it.
        Window dialog = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow();
        ((EditText) dialog.findViewById(R.id.etDoodleName)).setText(" lesson1 ");
        dialog.findViewById(R.id.xs_btnRight).performClick();

        // The save reports status 0xFFFF with the name trimmed to "lesson1".
        XSPracticeStatus status = statuses.get(statuses.size() - 1);
        assertEquals(0xFFFF, status.value);
        assertEquals("lesson1", status.message);
        File dle = new File(board.getContext().getFilesDir(), "cache/cache.dle");
        // The saved file holds one stroke whose point list has more than one point, from the
        // three-point gesture drawn above.
        DoodleData saved = new Gson().fromJson(new String(Files.readAllBytes(dle.toPath()), "UTF-8"), DoodleData.class);
        assertEquals(1, saved.da.size());
        assertTrue(saved.da.get(0).pl.size() > 1);

        // A fresh board opened afterwards reads the same file and starts with the saved stroke.
        assertEquals(1, open().doodleLayout.getStrokesOf(0).size());
    }

    /** A stroke file cut short opens an empty board (it threw, and so on every later open). */
    @Test
    public void aStrokeFileCutShortOpensAnEmptyBoard() throws Exception {
        File dle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/cache.dle");
        // The cache directory may not exist yet in a fresh test, so it is created before the
        // cut-off JSON is written.
        dle.getParentFile().mkdirs();
        Files.write(dle.toPath(), "{\"da\":[{\"t\":260,".getBytes("UTF-8"));
        assertEquals(0, open().doodleLayout.getStrokesOf(0).size());
    }
}
