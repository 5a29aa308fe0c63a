package com.zennolia.xsrmservice;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

class ProcessingTask implements Runnable {
    final PracticeEngine2 owner;
    final boolean fast;
    final boolean strict;

    ProcessingTask(PracticeEngine2 engine, boolean fast, boolean strict) {
        this.owner = engine;
        this.fast = fast;
        this.strict = strict;
    }

    /**
     * Runs buildMeasureMap once per queued item until reportReady is set. Item contents are
     * ignored.
     */
    @Override
    public void run() {
        try {
            this.owner.messageQueue = new LinkedBlockingDeque<>();
            // reportReady is cleared by startSession before this thread starts: clearing it here
            // would undo an endWorker that came first, and its join would wait for ever.
            // The seed item makes the first poll trigger a build straight away.
            this.owner.messageQueue.add(new ArrayList<>());

            do {
                if (this.owner.reportReady) {
                    break;
                }

                // The 100 ms timeout ensures reportReady is rechecked while the queue is empty.
                Object batch = this.owner.messageQueue.poll(100L, TimeUnit.MILLISECONDS);

                while(batch != null && !this.owner.reportReady) {
                    this.owner.buildMeasureMap(this.fast, this.strict);

                    batch = this.owner.messageQueue.poll(100L, TimeUnit.MILLISECONDS);
                }
            } while(!this.owner.reportReady);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after an exception too, so the listener is always told that processing ended.
        this.owner.workerThread = null;
        PracticeListener listener = this.owner.listener;
        if (listener != null) {
            listener.onProcessingDone();
        }

    }
}
