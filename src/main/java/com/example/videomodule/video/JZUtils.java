/*
 * Static helpers for the player: finding the Activity behind a context, storing and reading a play
 * position per url in private SharedPreferences, and formatting milliseconds as clock text. Both
 * progress methods do nothing, or return 0, when Jzvd.SAVE_PROGRESS is false or the url is null.
 */
package com.example.videomodule.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Helpers of the player: the hosting activity, saved play positions and time labels.
 */
public class JZUtils {
    private static final String PROGRESS_PREFS = "JZVD_PROGRESS";

    public static Activity scanForActivity(Context context) {
        // Unwraps base contexts until one is an Activity. Returns null once the chain reaches a
        // context that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void saveProgress(Context context, Object url, long progress) {
        if (!Jzvd.SAVE_PROGRESS || url == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
        // The key is built from the url's string form, so each url keeps one position. apply
        // writes it asynchronously.
        sp.edit().putLong("progress:" + url, progress).apply();
    }

    public static long getSavedProgress(Context context, Object url) {
        if (!Jzvd.SAVE_PROGRESS || url == null) {
            return 0;
        }
        SharedPreferences sp = context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
        // Gives 0 when nothing was stored for this url.
        return sp.getLong("progress:" + url, 0);
    }

    /**
     * 65000 ms gives "01:05"; an hour or more gives "1:01:05".
     */
    public static String stringForTime(long timeMs) {
        // Zero, negative values and a day or longer all give 00:00. For example, 90000000 ms (25
        // hours) prints 00:00, not 25:00:00.
        if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
            return "00:00";
        }
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
