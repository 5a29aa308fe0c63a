package com.zennolia.xsrmservice.doodle;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Loads a saved note image as the layout background when one of the listed note buttons is
 * clicked.
 */
class OpenNoteListener implements View.OnClickListener {
    final AlertDialog dialog;
    final DoodleNoteLayout layout;

    OpenNoteListener(DoodleNoteLayout layout, AlertDialog dialog) {
        this.layout = layout;
        this.dialog = dialog;
    }

    /**
     * 读取本地的笔记
     */
    @Override
    public void onClick(View view) {
            /*打开保存的文件*/
        dialog.dismiss();

        // The clicked button is the key to its file path.
        String filePath = layout.fileByButton.get(view);//获取文件路径
        DoodleNoteLayout relativeLayout = this.layout;
        // createFromPath gives null for an unreadable file; the background is then kept and the
        // failure is shown, as OpenNoteClickListener does.
        Drawable draw = Drawable.createFromPath(filePath);
        if (draw == null) {
            layout.showHintDialog("打开失败", "无法正确打开讲解笔记", 3);
            return;
        }
        relativeLayout.setBackground(draw);

        layout.showHintDialog("打开成功", "讲解笔记已成功加载", 1);
    }
}
