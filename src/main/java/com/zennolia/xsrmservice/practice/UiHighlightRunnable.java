/*
 * Runs on the UI thread once a DelayedHighlightTask fires. It calls updateActiveIndices on the
 * owner for the task's target group, then cancels the owner's highlightTimer and sets it to null,
 * so onSession and showCurrentNote find no pending timer.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.route.LinkState;

import java.util.Timer;

class UiHighlightRunnable implements Runnable {
    final DelayedHighlightTask task;

    UiHighlightRunnable(DelayedHighlightTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DelayedHighlightTask highlightTask = task;
        PhrasePracticeView owner = highlightTask.owner;
        LinkState target = highlightTask.target;
        int initialState = PhrasePracticeView.INITIAL_STATE;
        owner.updateActiveIndices(target);
        Timer timer = owner.highlightTimer;
        if (timer != null) {
            timer.cancel();
            owner.highlightTimer = null;
        }
    }
}
