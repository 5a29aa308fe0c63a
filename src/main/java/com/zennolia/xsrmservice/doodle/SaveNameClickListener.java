/*
 * Confirms the save dialog's name: it reads and trims the typed name, rejects an empty one with a
 * hint, and otherwise looks for an existing PNG at the layout's path for that name. If one exists,
 * a query dialog offers abandon or overwrite through AbandonSaveListener and
 * OverwriteSaveListener; if not, the doodles are saved and the delegate is told straight away.
 */
package com.zennolia.xsrmservice.doodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSPracticeStatus;

import java.io.File;

class SaveNameClickListener implements View.OnClickListener {
    final DoodleNoteLayout layout;
    final EditText nameInput;
    final AlertDialog dialog;

    SaveNameClickListener(DoodleNoteLayout layout, EditText nameInput, AlertDialog dialog) {
        this.layout = layout;
        this.nameInput = nameInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String theName = nameInput.getText().toString();
        dialog.dismiss();

        DoodleNoteLayout noteLayout = this.layout;

        // Trimming makes a name of only spaces empty; e.g. "  note1 " becomes "note1", which is
        // used for both the path and the reported message.
        String fileName = theName.trim();//对字符串处理一下
        if (fileName.isEmpty()) {
            noteLayout.showHintDialog("无效名字", "未输入名字，请输入有效名字后再保存", 3);
        } else {
            // Only the PNG file is checked, so a name clashes when a picture of that name already
            // exists.
            String filePath = noteLayout.getFilePath(fileName, "png");

            File file = new File(filePath);
            if (file.exists()) {
                AbandonSaveListener abandonListener = new AbandonSaveListener(noteLayout);
                // Both listeners are created before the activity check, but they are attached only
                // when the query dialog is shown.
                OverwriteSaveListener overwriteListener = new OverwriteSaveListener(noteLayout, fileName);

                Activity parentRef = noteLayout.getParentRef();
                // With no activity attached nothing is shown and nothing is saved for this click.
                if (null != parentRef) {
                    // Kept in layout.dialog so the abandon and overwrite listeners can dismiss it
                    // and reset the field.
                    noteLayout.dialog = new AlertDialog.Builder(parentRef).create();
                    noteLayout.dialog.setCanceledOnTouchOutside(true);
                    noteLayout.dialog.show();
                    Window window = noteLayout.dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // Replaced after show(), since the AlertDialog sets up its own content when
                    // first shown.
                    window.setContentView(R.layout.xs_dialog_query);
                    TextView hintTextView = (TextView) window.findViewById(R.id.xs_tvMessage);
                    hintTextView.setText("同名笔记已存在， 是否覆盖该笔记？");
                    Button bt1 = (Button) window.findViewById(R.id.xs_btnLeft);
                    bt1.setText("放弃");
                    //左边按钮事件
                    bt1.setOnClickListener(abandonListener);
                    Button bt2 = (Button) window.findViewById(R.id.xs_btnRight);
                    bt2.setText("覆盖");
                    bt2.setOnClickListener(overwriteListener);
                }

            } else {
                // The layout keeps its strokes in its .dle; the picture is left to the delegate,
                // which gets the layout's default color and the trimmed name.
                noteLayout.saveDoodles();
                XSPracticeStatus xsPracticeStatus = new XSPracticeStatus();
                xsPracticeStatus.value = noteLayout.defaultColor;
                xsPracticeStatus.message = fileName;
                noteLayout.delegate.onPracticeStatus(xsPracticeStatus);
            }

        }
    }
}
