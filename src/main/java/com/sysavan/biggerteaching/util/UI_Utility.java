package com.sysavan.biggerteaching.util;

import android.app.Activity;
import android.view.WindowManager;

public class UI_Utility {

    /**
     * Lays the activity's window over the whole screen; with showStatusBar the status bar stays.
     * Call it before the content view is set.
     */
    public static void setFullScreen(Activity activity, boolean showStatusBar) {
        if (showStatusBar) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
