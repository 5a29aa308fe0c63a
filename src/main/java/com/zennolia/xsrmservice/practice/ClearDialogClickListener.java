/*
 * Click handler for a confirmation dialog: once the owner's sound has loaded, it empties the
 * owner's banzouButtons list and dismisses the dialog; before that, clicks do nothing.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class ClearDialogClickListener implements View.OnClickListener{
    ClearDialogClickListener(ScorePlayView3 owner, final AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }
    final ScorePlayView3 owner;
    final AlertDialog dialog;
    @Override
    public void onClick(View v) {
        if (!owner.soundLoaded) return;
        owner.banzouButtons.clear();
        dialog.dismiss();
    }
}
