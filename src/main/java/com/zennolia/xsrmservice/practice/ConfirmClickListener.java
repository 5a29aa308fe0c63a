/*
 * Click handler for a dialog's confirm button that stops the owner's countdown, closes the dialog
 * and restarts practice on the owning PhrasePracticeView.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    private final PhrasePracticeView owner;
    private final AlertDialog dialog;

    ConfirmClickListener(PhrasePracticeView owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A static helper that takes the owner explicitly; it runs before the dialog is dismissed
        // and before the restart.
        PhrasePracticeView.cancelCountdown(owner);
        dialog.dismiss();
        owner.restartPractice(false);
    }
}
