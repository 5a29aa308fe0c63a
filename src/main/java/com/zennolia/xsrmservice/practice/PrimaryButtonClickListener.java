/*
 * On click, starts the countdown of the KeyboardScreen given at construction, passing that
 * screen's startIcon.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class PrimaryButtonClickListener implements View.OnClickListener {
    final KeyboardScreen practiceView;

    PrimaryButtonClickListener(KeyboardScreen view) {
        practiceView = view;
    }

    @Override
    public void onClick(View v) {
        practiceView.startCountdown(practiceView.startIcon);
    }
}
