/*
 * Click handler that clears the review screen's doodles, refreshes its buttons, then dismisses its
 * query dialog, in that order.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener {
    DismissClickListener2(ReviewScreen owner) {
        this.owner = owner;
    }

    final ReviewScreen owner;

    @Override
    public void onClick(View v) {
        owner.scoreView2.doodleLayout.clearDoodle();
        owner.refreshButtons();
        owner.queryDialog.dismiss();
    }
}
