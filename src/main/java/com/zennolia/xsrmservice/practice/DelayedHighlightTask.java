/*
 * TimerTask that showCurrentNote schedules 3 seconds after highlighting a group. On the timer
 * thread it passes the owner and that group to a UiHighlightRunnable on the activity's UI thread,
 * or does nothing once the activity is gone.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.route.LinkState;

import java.util.TimerTask;

class DelayedHighlightTask extends TimerTask {
    final PhrasePracticeView owner;
    final LinkState target;

    DelayedHighlightTask(PhrasePracticeView view, LinkState note) {
        owner = view;
        target = note;
    }

    @Override
    public void run() {
        Activity activity = owner.getParentRef();
        if (activity != null) {
            activity.runOnUiThread(new UiHighlightRunnable(this));
        }
    }
}
