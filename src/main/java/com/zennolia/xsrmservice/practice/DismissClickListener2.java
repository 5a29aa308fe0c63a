package com.zennolia.xsrmservice.practice;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener {
    DismissClickListener2(ScorePlayView2 owner) {
        this.owner = owner;
    }

    final ScorePlayView2 owner;

    @Override
    public void onClick(View v) {
        // The board is cleared before the buttons are refreshed and the dialog is closed.
        owner.scoreView.paintBoard.clear();
        owner.refreshButtons();
        owner.paintDialog.dismiss();
    }
}
