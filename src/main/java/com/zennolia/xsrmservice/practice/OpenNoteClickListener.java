/*
 * On a click, dismisses the dialog, looks up the note file mapped to the clicked view and asks the
 * owner's scoreView2 to load it. It then reports success (hint type 1) or failure (hint type 3)
 * through the owner's own hint method.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

import com.zennolia.xsrmservice.doodle.DoodleLayout;

import java.util.Map;

/**
 * Opens the doodle notes behind the pressed select button of the load-notes dialog; serves both
 * teaching screens, each with its own name map and hint dialog.
 */
class OpenNoteClickListener implements View.OnClickListener {
    final PracticePanel mUl;
    final Map<View, String> names;
    final AlertDialog mDialog;

    OpenNoteClickListener(ReviewScreen ul, AlertDialog dialog) {
        this(ul, ul.viewNames, dialog);
    }

    OpenNoteClickListener(ScorePlayView3 owner, AlertDialog dialog) {
        this(owner, owner.noteNameByView, dialog);
    }

    /**
     * Both public constructors delegate here, each supplying its owner's own view-to-name map.
     */
    private OpenNoteClickListener(PracticePanel owner, Map<View, String> names, AlertDialog dialog) {
        mUl = owner;
        this.names = names;
        mDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        mDialog.dismiss();
        // A view that is not in the map yields null, which is passed on to loadDoodles.
        String noteFile = names.get(v);
        String msg;
        String title;
        int hintType;
        ScoreView ph = mUl.scoreView2;
        if (ph.loadDoodles(noteFile)) {
            msg = "讲解笔记已成功加载";
            title = "打开成功";
            hintType = 1;
            DoodleLayout layout = ph.doodleLayout;
            // After a successful load, a visible doodle layout jumps to its first page.
            if (layout.getVisibility() == View.VISIBLE)
                layout.selectPage(0);
        } else {
            msg = "无法正确打开讲解笔记";
            title = "打开失败";
            hintType = 3;
        }
        // Any owner that is not a ReviewScreen is a ScorePlayView3, the only other type the
        // constructors accept.
        if (mUl instanceof ReviewScreen) {
            ((ReviewScreen) mUl).showHint(title, msg, hintType);
        } else {
            ((ScorePlayView3) mUl).showHintDialog(title, msg, hintType);
        }
    }
}
