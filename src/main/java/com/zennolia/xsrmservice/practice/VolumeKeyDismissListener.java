/*
 * Dismisses a dialog on KeyEvent codes 24 or 25 (volume up and down) and returns false, so the key
 * is not consumed.
 */
package com.zennolia.xsrmservice.practice;

import android.content.DialogInterface;
import android.view.KeyEvent;

class VolumeKeyDismissListener implements DialogInterface.OnKeyListener {
    VolumeKeyDismissListener(ScorePlayView3 outer) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == 25 || keyCode == 24) {
            dialog.dismiss();
        }

        return false;
    }
}
