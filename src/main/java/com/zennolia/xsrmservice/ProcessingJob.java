/*
 * A Runnable that runs one buildBeatGrid pass on its engine with the captured arguments, then
 * clears workerThread and, if a listener is set, calls onProcessingDone.
 */
package com.zennolia.xsrmservice;

import java.util.List;

class ProcessingJob implements Runnable {
    final PracticeEngine2 owner;
    final boolean fast;
    final boolean strict;
    final DetectionConfig settings;
    final List listA;
    final List listB;

    ProcessingJob(PracticeEngine2 engine, boolean fast, boolean strict, DetectionConfig settings, List listA, List listB) {
        this.owner = engine;
        this.fast = fast;
        this.strict = strict;
        this.settings = settings;
        this.listA = listA;
        this.listB = listB;
    }

    @Override
    public void run() {
        this.owner.buildBeatGrid(this.fast, this.strict, this.settings, this.listA, this.listB);
        // Cleared before notifying, so the listener sees no worker recorded.
        this.owner.workerThread = null;
        PracticeListener listener = this.owner.listener;
        if (listener != null) {
            listener.onProcessingDone();
        }

    }
}
