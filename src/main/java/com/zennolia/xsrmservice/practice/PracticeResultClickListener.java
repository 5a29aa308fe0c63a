/*
 * Closes the PracticeView's message dialog, then posts a call to the view's result delegate with
 * action 3, which is skipped if no delegate is set.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;

class PracticeResultClickListener implements View.OnClickListener
{
    final PracticeView view;

    PracticeResultClickListener(final PracticeView owner) {
        this.view = owner;
    }

    @Override
    public void onClick(final View view) {
        this.view.dismissMessageDialog();
        // Posting runs the call after the current click handling, and the delegate is read when
        // the call runs, not at click time.
        this.view.post(new Runnable() {
            @Override
            public void run() {
                XSRMPracticeResultDelegate delegate = PracticeResultClickListener.this.view.resultDelegate;
                if (delegate != null) {
                    delegate.onPracticeAction(3);
                }
            }
        });
    }
}
