/*
 * Handles the "overwrite" button of the save prompt: it dismisses and clears the layout's dialog,
 * saves the doodles, then reports the layout's default color and the chosen name to the delegate.
 */
package com.zennolia.xsrmservice.doodle;

import android.view.View;

import com.zennolia.xsrmservice.XSPracticeStatus;

class OverwriteSaveListener implements View.OnClickListener {
    final DoodleNoteLayout layout;
    final String name;

    OverwriteSaveListener(DoodleNoteLayout layout, String name) {
        this.layout = layout;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        // 关闭对话框窗口
        DoodleNoteLayout doodleNoteLayout = this.layout;
        if (null != doodleNoteLayout.dialog) {
            doodleNoteLayout.dialog.dismiss();
            doodleNoteLayout.dialog = null;
        }

        //保存当前的笔迹
        layout.saveDoodles();
        // The status carries the name already trimmed by SaveNameClickListener, so the delegate
        // overwrites the existing note of that name.
        XSPracticeStatus xsPracticeStatus = new XSPracticeStatus();
        xsPracticeStatus.value = layout.defaultColor;
        xsPracticeStatus.message = name;
        layout.delegate.onPracticeStatus(xsPracticeStatus);
    }
}
