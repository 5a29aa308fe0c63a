/*
 * Dialog button handler that dismisses its dialog and then reports practice action code 1 to the
 * screen's resultDelegate.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class FinishNextActionListener implements View.OnClickListener
{
    final PhrasePracticeView screen;
    final AlertDialog dialog;

    FinishNextActionListener(PhrasePracticeView that, AlertDialog alertdialog)
    {
        screen = that;
        dialog = alertdialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
        // Runs only after the dialog is gone, so whatever the delegate does next no longer has the
        // dialog in front of it.
        screen.resultDelegate.onPracticeAction(1);
    }
}
