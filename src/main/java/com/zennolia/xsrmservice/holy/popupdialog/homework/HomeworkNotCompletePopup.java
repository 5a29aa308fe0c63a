/*
 * Shows a tip and a confirm button whose label counts the seconds left. A java.util.Timer ticks on
 * its own thread and posts each decrement to the host Activity's UI thread, so countdown and the
 * button label are only changed there. Both the click handler and the last tick cancel the timer
 * and null the shared timer field before calling dismiss().
 */
package com.zennolia.xsrmservice.holy.popupdialog.homework;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tip popup whose confirm button counts down from 5 and calls dismiss() by itself when the count reaches
 * zero.
 */
public class HomeworkNotCompletePopup extends BasePopupWindow {
    protected int countdown = 5;
    protected Timer timer;
    TextView contentText,sureButton;

    public HomeworkNotCompletePopup(final Context context, String contentTip) {
        super(context);
        setContentView(g());
        // The cast needs an Activity; any other Context type makes the constructor throw
        // ClassCastException.
        final Activity host = (Activity)context;
        contentText = findViewById(R.id.con);
        sureButton = findViewById(R.id.sure);
        contentText.setText(contentTip);
        sureButton.setText("确认("+countdown+"s)");
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled before dismiss() so no further tick can run after the popup's
                // dismiss() call.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                dismiss();
            }
        });
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    public void run() {
                        // With countdown at 5, the label shows 4, 3, 2 and 1 on the first four
                        // ticks. The fifth tick, about five seconds after construction, dismisses
                        // the popup instead.
                        countdown --;
                        if(countdown==0){
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            dismiss();
                        }else{
                            sureButton.setText("确认("+countdown+"s)");
                        }
                    }
                });
            }
        };
        // The first tick comes after 1000 ms, then one every 1000 ms.
        timer.schedule(task, 1000, 1000);
    }

    public View g() {
        return createPopupById(R.layout.tip_dialog_popup);
    }
}
