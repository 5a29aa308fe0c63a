/*
 * Confirm handler for the save dialog that passes the typed name to ScorePlayView3.saveNoteNamed
 * for its screen.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class SaveConfirmListener implements View.OnClickListener
{
    final ScorePlayView3 screen;
    final EditText editText;
    final AlertDialog dialog;

    SaveConfirmListener(ScorePlayView3 that, EditText edittext, AlertDialog alertdialog)
    {
        screen = that;
        editText = edittext;
        dialog = alertdialog;
    }

    @Override
    public void onClick(View view)
    {
        // The text is read before dismissing, and whatever was typed is passed unchanged,
        // including an empty string.
        String input = editText.getText().toString();
        dialog.dismiss();
        ScorePlayView3.saveNoteNamed(screen, input);
    }
}
