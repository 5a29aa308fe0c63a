package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class OpenNoteClickListener implements View.OnClickListener {
    final ReviewScreen mUl;
    final AlertDialog mDialog;

    OpenNoteClickListener(ReviewScreen ul, AlertDialog dialog) {
        mUl = ul;
        mDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        mDialog.dismiss();
        String noteFile = mUl.viewNames.get(v);
        String msg;
        String title;
        int hintType;
        PhraseHost ph = mUl.phraseHost;
        if (ph.loadDoodles(noteFile)) {
            msg = "讲解笔记已成功加载";
            title = "打开成功";
            hintType = 1;
            if (ph.doodleLayout.getVisibility() == View.VISIBLE)
                ph.doodleLayout.selectPage(0);
        } else {
            msg = "无法正确打开讲解笔记";
            title = "打开失败";
            hintType = 3;
        }
        mUl.showHint(title, msg, hintType);
    }
}
