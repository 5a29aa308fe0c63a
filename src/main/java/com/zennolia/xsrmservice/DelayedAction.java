package com.zennolia.xsrmservice;

/** Runnable that hands an index to the player's callback. */
class DelayedAction implements Runnable {
    final BackgroundMusicPlayer owner;  final int index;
    DelayedAction(BackgroundMusicPlayer e, int idx) { this.owner = e; this.index = idx; }
    /**
     * The index is fixed at construction.
     */
    @Override
    public void run() { BackgroundMusicPlayer.runCountInThread(owner, index); }
}
