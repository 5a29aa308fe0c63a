// Stand-in for com.badoo.mobile:android-weak-handler (not served here); a Handler does the work.
package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

/** Posts runnables to the looper of the thread that made it (the main looper if that one has none). */
public class WeakHandler {
    private final Handler mHandler;

    public WeakHandler() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public final boolean post(Runnable runnable) {
        return mHandler.post(runnable);
    }
}
