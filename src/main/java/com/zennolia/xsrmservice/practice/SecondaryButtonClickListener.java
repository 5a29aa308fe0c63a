/*
 * On click, passes the listenIcon of the KeyboardScreen given at construction to that screen's
 * updateStatusView.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class SecondaryButtonClickListener implements View.OnClickListener {
    final KeyboardScreen practiceView;

    SecondaryButtonClickListener(KeyboardScreen view) {
        practiceView = view;
    }

    @Override
    public void onClick(View v) {
        practiceView.updateStatusView(practiceView.listenIcon);
    }
}
