package com.sysavan.biggerteaching.doodle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity;
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton;
import com.sysavan.biggerteaching.ui.ser.ScreenRecorderService;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A15: from the start, the note button over a resource's screen opens the engine's doodle board; a
 * saved note's screenshot goes to ScreenRecorderService, which mirrors the screen into its reader
 * (on SDK 35, where a projection captures only with a callback registered).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class DoodleJobTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void aSavedNoteTakesAScreenshotThroughTheService() {
        AppRun.playMediaFromServer();
        View button = find(AppRun.openResource(10123).getWindow().getDecorView());
        // The down and up events share one down time and one point, 50 ms apart, so the button
        // gets a short tap at (10, 10) in its own coordinates with no movement.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        AppRun.waitFor("the doodle board", AppRun::opening);
        DoodleLayoutActivity doodle = (DoodleLayoutActivity) AppRun.follow();
        AppRun.tap(AppRun.viewById(com.zennolia.xsrmservice.R.id.ll_doodle_save_tool));
        // Saving opens a dialog. The latest one is taken to fill in the note's name, which comes
        // back later as the service's imageName extra.
        Window dialog = ShadowAlertDialog.getLatestDialog().getWindow();
        ((EditText) dialog.findViewById(com.zennolia.xsrmservice.R.id.etDoodleName)).setText("lesson1");
        dialog.findViewById(com.zennolia.xsrmservice.R.id.xs_btnRight).performClick();

        // Confirming the name starts an activity for result, and nothing answers it under
        // Robolectric, so the test sends the reply itself below.
        ShadowActivity.IntentForResult ask = shadowOf(doodle).getNextStartedActivityForResult();
        assertEquals(123, ask.requestCode);
        // The consent screen answers with the system's projection token; a bare binder stands for it.
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(doodle).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtras(token));
        // The granted answer must start the service at once, carrying the name and the result
        // code.
        Intent shot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecorderService.class.getName(), shot.getComponent().getClassName());
        assertEquals("lesson1", shot.getStringExtra("imageName"));
        assertEquals(Activity.RESULT_OK, shot.getIntExtra("code", 0));

        // Creating and starting the service by hand runs its capture. The test expects its display
        // to be the last one listed.
        Robolectric.buildService(ScreenRecorderService.class, shot).create().startCommand(0, 1);
        Display[] displays = ((DisplayManager) doodle.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        assertEquals("screen_shot", displays[displays.length - 1].getName());
    }

    /**
     * Depth-first, children in order, it returns the first CustomeMoveButton or null when the tree
     * has none. A null here makes the touch dispatch in the test throw.
     */
    private static View find(View view) {
        if (view instanceof CustomeMoveButton) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
