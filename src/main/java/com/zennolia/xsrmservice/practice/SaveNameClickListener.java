/*
 * Reads the title typed in the dialog's EditText, dismisses the dialog, then passes the title to
 * ReviewScreen.saveWithName with the owning screen.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class SaveNameClickListener implements View.OnClickListener
{
    final ReviewScreen owner;
    final EditText edTitle;
    final AlertDialog paramsDialog;

    SaveNameClickListener(final ReviewScreen t, final EditText edTitle, final AlertDialog paramsDialog) {
        this.owner = t;
        this.edTitle = edTitle;
        this.paramsDialog = paramsDialog;
    }

    @Override
    public void onClick(final View view) {
        // The text is read before the dismiss and passed on as typed, an empty title included.
        String title = this.edTitle.getText().toString();
        this.paramsDialog.dismiss();
        ReviewScreen.saveWithName(this.owner, title);
    }
}
