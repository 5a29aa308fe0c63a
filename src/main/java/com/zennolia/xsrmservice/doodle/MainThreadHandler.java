/*
 * Posts runnables onto the main thread through a Handler bound to the main Looper, shared as one
 * lazily built instance.
 */
package com.zennolia.xsrmservice.doodle;

import android.os.Handler;
import android.os.Looper;

class MainThreadHandler implements MainThreadPoster {

    private Handler handler;

    private MainThreadHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    /**
     * The instance is built when this holder class is first loaded, and class initialization runs
     * once.
     */
    static final class InstanceHolder {
        static final MainThreadPoster INSTANCE = new MainThreadHandler();
    }
}
