/*
 * Click handler that closes the review screen's query dialog and then saves the doodle under the
 * action string it was built with.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ActionClickListener2 implements View.OnClickListener {
    final ReviewScreen host;
    final String action;

    ActionClickListener2(ReviewScreen s, String action) {
        this.host = s;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        this.host.dismissQueryDialog();
        this.host.saveDoodle(this.action);
    }
}
