/*
 * Closes the dialog and clears the review screen's loadButtons when the button is clicked, but
 * only once the screen reports its sound as loaded; before that, a click does nothing and the
 * dialog stays open.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class ClearButtonsClickListener implements View.OnClickListener
{
    final ReviewScreen screen;
    final AlertDialog dialog;

    ClearButtonsClickListener(ReviewScreen reviewscreen, AlertDialog alertdialog)
    {
        screen = reviewscreen;
        dialog = alertdialog;
    }

    @Override
    public void onClick(View view)
    {
        if (!screen.soundLoaded) {
            return;
        }
        screen.loadButtons.clear();
        dialog.dismiss();
    }
}
