package com.zennolia.xsrmservice.practice;

import android.view.View;

class ActionClickListener implements View.OnClickListener
{
    final PracticeScreen owner;
    final String action;

    ActionClickListener(final PracticeScreen t, final String action) {
        this.owner = t;
        this.action = action;
    }

    @Override
    public void onClick(final View view) {
        // Hides the dialog first, then saves the doodle with the action string.
        this.owner.hideDialog();
        this.owner.saveDoodle(this.action);
    }
}
