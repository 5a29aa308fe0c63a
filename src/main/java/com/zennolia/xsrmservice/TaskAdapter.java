/*
 * A TrackSelector.Listener that only keeps a reference to its engine.
 */
package com.zennolia.xsrmservice;

class TaskAdapter implements TrackSelector.Listener {
    final PracticeEngine2 owner;

    TaskAdapter(PracticeEngine2 engine) {
        this.owner = engine;
    }
}
