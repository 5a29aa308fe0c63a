package com.zennolia.xsrmservice.practice;

import android.view.View;

class SecondaryButtonClickListener implements View.OnClickListener {
    final ScorePracticeView practiceView;

    SecondaryButtonClickListener(ScorePracticeView view) {
        practiceView = view;
    }

    /**
     * Updates the status view using the listen icon.
     */
    @Override
    public void onClick(View v) {
        practiceView.updateStatusView(practiceView.listenIcon);
    }
}
