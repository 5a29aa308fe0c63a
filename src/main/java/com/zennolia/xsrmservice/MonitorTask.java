package com.zennolia.xsrmservice;

import java.util.TimerTask;

/** Timer task that runs the player's periodic callback. */
class MonitorTask extends TimerTask {
    final BackgroundMusicPlayer owner;
    MonitorTask(BackgroundMusicPlayer e) { this.owner = e; }
    /**
     * Runs on the Timer's own thread, not on a Looper thread.
     */
    @Override
    public void run() { BackgroundMusicPlayer.reportTime(owner); }
}
