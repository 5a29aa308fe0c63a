/*
 * Handles the result of the complete-all popup for a NoteTeachingView. Action 0 replays the
 * current phrase and then posts two delayed steps on the view: the popup is dismissed after 100 ms
 * and play status 3 is set after 4000 ms. Any other action exits practice.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

import com.zennolia.xsrmservice.holy.popupdialog.CompleteAllPopup;

// Callback handling CompleteAllPopup results.
class CompleteAllHandler implements CompleteAllPopup.CompleteAllListener {

    final NoteTeachingView owner;

    CompleteAllHandler(NoteTeachingView noteTeachingView) {
        owner = noteTeachingView;
    }

    @Override
    public void onResult(int action) {
        if (action == 0) {
            // The counter restarts only once every item is done, so 5 of 5 goes back to 0 while 3
            // of 5 is kept.
            if (owner.completedCount >= owner.totalCount) {
                owner.completedCount = 0;
                owner.updateProgressText();
            }
            owner.selectPhrase(owner.phraseIndex);

            owner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    owner.onPopupDismiss((View) null);
                }
            }, 100L);

            owner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    owner.setPlayStatus(3);
                }
            }, 4000L);
        } else {
            owner.exitPractice();
        }
    }
}
