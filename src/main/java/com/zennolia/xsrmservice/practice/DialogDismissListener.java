/*
 * Closes the AlertDialog given at construction when the view is clicked; the ReviewScreen argument
 * is not kept.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {
    DialogDismissListener(ReviewScreen view, AlertDialog arg2) {
        dialog = arg2;
    }

    final AlertDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
