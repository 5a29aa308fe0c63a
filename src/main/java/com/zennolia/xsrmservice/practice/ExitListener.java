package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class ExitListener implements android.view.View.OnClickListener
{
    final PhrasePracticeView screen;
    final AlertDialog dialog;

    ExitListener(PhrasePracticeView that, AlertDialog alertdialog)
    {
        screen = that;
        dialog = alertdialog;
    }

    @Override
    public void onClick(View view)
    {
        // The dialog is dismissed before the practice screen exits.
        dialog.dismiss();
        screen.exitPractice();
    }
}
