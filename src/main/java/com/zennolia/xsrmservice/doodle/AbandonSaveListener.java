/*
 * Handles the "abandon" button of the overwrite prompt: it dismisses and clears the layout's
 * current dialog, then shows a hint that saving was abandoned and nothing is written.
 */
package com.zennolia.xsrmservice.doodle;

import android.view.View;

class AbandonSaveListener implements View.OnClickListener {
    final DoodleNoteLayout layout;

    @Override
    public void onClick(View v) {
            /* 关闭当前的窗口*/
        DoodleNoteLayout doodleNoteLayout = this.layout;
        if (null != doodleNoteLayout.dialog) {
            doodleNoteLayout.dialog.dismiss();
            // Cleared so later code that checks layout.dialog for null does not act on a dismissed
            // window.
            doodleNoteLayout.dialog = null;
        }

        layout.showHintDialog("放弃保存", "保存已放弃，可使用其他名字来保存当前笔记", 2);
    }

    AbandonSaveListener(DoodleNoteLayout layout) {
        this.layout = layout;
    }
}
