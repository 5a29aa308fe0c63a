/*
 * Cancel handler for the save dialog that only dismisses it; the screen passed to the constructor
 * is not kept.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class SaveCancelListener implements View.OnClickListener
{
    final AlertDialog dialog;

    SaveCancelListener(ScorePlayView3 that, AlertDialog alertdialog)
    {
        dialog = alertdialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
    }
}
