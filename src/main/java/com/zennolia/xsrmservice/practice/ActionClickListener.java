/*
 * Click handler that first closes the owner's query dialog and then asks the owner to save the
 * doodle under the action string given at construction.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ActionClickListener implements View.OnClickListener
{
    final ScorePlayView3 owner;
    final String action;

    ActionClickListener(final ScorePlayView3 t, final String action) {
        this.owner = t;
        this.action = action;
    }

    @Override
    public void onClick(final View view) {
        this.owner.dismissQueryDialog();
        this.owner.saveDoodle(this.action);
    }
}
