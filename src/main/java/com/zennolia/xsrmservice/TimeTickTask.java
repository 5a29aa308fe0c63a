package com.zennolia.xsrmservice;

import android.os.Handler;

import java.util.TimerTask;

/** Timer task that posts the current time to the player's handler. */
class TimeTickTask extends TimerTask {
    final BackgroundMusicPlayer owner;
    TimeTickTask(BackgroundMusicPlayer e) { this.owner = e; }
    @Override
    public void run() {
        // Runs on the Timer thread. It posts wall-clock ms as code 11, and the handler delivers it
        // on its own thread.
        long now = System.currentTimeMillis();
        Handler handler = owner.handler;
        handler.sendMessage(handler.obtainMessage(11, new Long(now)));
    }
}
