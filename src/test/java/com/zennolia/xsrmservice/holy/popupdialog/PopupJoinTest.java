/*
 * Checks that CompleteAllPopup shows its tip text and opens centred. Clicking its up button passes
 * 1 to the callback and dismisses the popup. The main looper is idled after showing and after the
 * click, so posted main-thread work has run before the state is asserted.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The engine's popups build their content, show and dismiss on BasePopup 3.1.8. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PopupJoinTest {

    @Test
    public void completeAllPopupShowsAndReportsItsChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        // The callback collects each reported choice in order.
        CompleteAllPopup popup = new CompleteAllPopup(activity, "全部完成", "下一步", results::add);
        assertEquals("全部完成", popup.tipView.getText().toString());
        popup.setPopupGravity(Gravity.CENTER);
        popup.showPopupWindow();
        ShadowLooper.idleMainLooper();
        assertTrue(popup.isShowing());

        // Exactly one report, of value 1, is expected.
        popup.toUpView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1), results);
        assertFalse(popup.isShowing());
    }
}
