/*
 * Click listener that dismisses the AlertDialog handed to its constructor on every click.
 */
package com.zennolia.xsrmservice.doodle;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    final AlertDialog dialog;

    DismissDialogListener(DoodleNoteLayout layout, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
