package com.zennolia.xsrmservice.practice;

import android.view.View;

class PrimaryButtonClickListener implements View.OnClickListener {
    final ScorePracticeView practiceView;

    PrimaryButtonClickListener(ScorePracticeView view) {
        practiceView = view;
    }

    /**
     * Starts the practice countdown from the start icon.
     */
    @Override
    public void onClick(View v) {
        practiceView.startCountdown(practiceView.startIcon);
    }
}
