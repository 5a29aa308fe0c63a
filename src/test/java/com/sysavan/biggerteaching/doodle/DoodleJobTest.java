package com.sysavan.biggerteaching.doodle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity;
import com.sysavan.biggerteaching.ui.ser.ScreenRecorderService;
import com.zennolia.xsrmservice.XSPracticeStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A15, the app's side: the doodle board over the screen; a saved note asks for the screen and hands the shot to ScreenRecorderService. */
@RunWith(RobolectricTestRunner.class)
public class DoodleJobTest {

    @Test
    public void aSavedNoteTakesAScreenshotThroughTheService() {
        DoodleLayoutActivity doodle = Robolectric.buildActivity(DoodleLayoutActivity.class, new Intent()).setup().get();
        assertEquals(1, ((ViewGroup) doodle.findViewById(R.id.rl_doodle_layout_content)).getChildCount());

        XSPracticeStatus saved = new XSPracticeStatus();
        saved.value = 0xFFFF;
        saved.message = "lesson1";
        doodle.onPracticeStatus(saved);
        ShadowActivity.IntentForResult ask = shadowOf(doodle).getNextStartedActivityForResult();
        assertEquals(123, ask.requestCode);

        shadowOf(doodle).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        Intent shot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecorderService.class.getName(), shot.getComponent().getClassName());
        assertEquals("lesson1", shot.getStringExtra("imageName"));
        assertEquals(Activity.RESULT_OK, shot.getIntExtra("code", 0));
    }
}
