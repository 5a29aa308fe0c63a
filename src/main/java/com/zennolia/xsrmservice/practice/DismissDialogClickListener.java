/*
 * Click handler that dismisses the particular AlertDialog passed in at construction, whichever
 * view the listener is attached to.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener
{
    final AlertDialog dismissDialog;

    DismissDialogClickListener(final ReviewScreen owner,final AlertDialog dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    @Override
    public void onClick(final View view) {
        this.dismissDialog.dismiss();
    }
}
