/*
 * Start-over button handler that dismisses its dialog, sets the screen's startIndex to -1 and then
 * calls PhrasePracticeView.nextPhrase on it.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class StartOverListener implements View.OnClickListener
{
    final PhrasePracticeView screen;
    final AlertDialog dialog;

    StartOverListener(PhrasePracticeView that, AlertDialog alertdialog)
    {
        screen = that;
        dialog = alertdialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
        // The index must be reset before nextPhrase runs, because nextPhrase is called right after
        // and sees -1.
        screen.startIndex = -1;
        PhrasePracticeView.nextPhrase(screen);
    }
}
