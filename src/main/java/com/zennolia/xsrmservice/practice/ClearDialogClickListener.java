package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.util.List;

class ClearDialogClickListener implements View.OnClickListener{
    ClearDialogClickListener(ScorePlayView3 owner, final AlertDialog dialog) {
        this(owner, owner.banzouButtons, dialog);
    }
    // the accompaniment dialog of the other teaching screen closes the same way
    ClearDialogClickListener(ReviewScreen owner, final AlertDialog dialog) {
        this(owner, owner.loadButtons, dialog);
    }
    private ClearDialogClickListener(PracticePanel owner, List<Button> buttons, final AlertDialog dialog) {
        this.owner = owner;
        this.buttons = buttons;
        this.dialog = dialog;
    }
    final PracticePanel owner;
    final List<Button> buttons;
    final AlertDialog dialog;
    @Override
    public void onClick(View v) {
        // While an accompaniment is still downloading the click does nothing and the dialog stays
        // open.
        if (!owner.soundLoaded) return;
        buttons.clear();
        dialog.dismiss();
    }
}
