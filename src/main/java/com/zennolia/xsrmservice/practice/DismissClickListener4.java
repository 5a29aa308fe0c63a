/*
 * Click handler that closes the AlertDialog it was built with and does nothing else.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class DismissClickListener4 implements View.OnClickListener {
    private final AlertDialog dialog;

    DismissClickListener4(ScorePlayView3 page, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
