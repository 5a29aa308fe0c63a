/*
 * Click listener that dismisses the AlertDialog it was built with, whichever view was clicked.
 */
package com.zennolia.xsrmservice.doodle;

import android.app.AlertDialog;
import android.view.View;

class CloseDialogListener implements View.OnClickListener {
    final AlertDialog dialog;

    CloseDialogListener(DoodleNoteLayout layout, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
                /*关闭窗口*/
        dialog.dismiss();
    }
}
