/*
 * Counts down the next-phrase dialog on a java.util.Timer thread once per second. Each tick is
 * passed to the UI thread as a CountdownTick, because it touches a dialog and a button; while the
 * screen has no parent activity the tick is dropped.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final AlertDialog ad;
    final PracticeScreen3 server;
    final Button btnExit;

    CountdownTask(PracticeScreen3 server, AlertDialog ad, Button btnExit) {
        super();
        this.server = server;
        this.ad = ad;
        this.btnExit = btnExit;
    }

    @Override
    public void run() {
        Activity context = server.getParentRef();
        if (context == null) {
            return;
        }
        context.runOnUiThread(new CountdownTick(this));
    }
}
