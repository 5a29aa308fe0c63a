package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class OpenNoteClickListener implements View.OnClickListener {
    private final PracticeScreen owner;
    private final AlertDialog dialog;

    OpenNoteClickListener(PracticeScreen owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before loading, whatever the result.
        dialog.dismiss();
        // Each option view must be registered in noteNameByView. A missing entry passes null to
        // loadDoodles.
        String name = this.owner.noteNameByView.get(v);
        PracticeScreen owner1;
        String text1;
        String text2;
        int style;
        if (this.owner.scoreView2.loadDoodles(name)) {
            DoodleLayout layout = this.owner.scoreView2.doodleLayout;
            // 0 equals View.VISIBLE, so the mode is reset only while the doodle layer is showing.
            if (layout.getVisibility() == 0) {
                layout.setMode(0);
            }
            owner1 = this.owner;
            text1 = "打开成功";
            text2 = "讲解笔记已成功加载";
            // Style 1 is used for success and 3 for failure.
            style = 1;
        } else {
            owner1 = this.owner;
            text1 = "打开失败";
            text2 = "无法正确打开讲解笔记";
            style = 3;
        }

        owner1.showHintDialog(text1, text2, style);
    }
}
