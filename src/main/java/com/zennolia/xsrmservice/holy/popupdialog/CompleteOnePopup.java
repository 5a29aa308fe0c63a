/*
 * Shows a completion message with retry and next buttons and a countdown that advances on its own.
 * A Timer ticks every second and posts each tick to the UI thread through the Activity; after five
 * ticks it dismisses and reports 1, as if next were pressed. Either button reports 0 or 1, stops
 * the timer and dismisses. onDismiss also stops the timer, and cancelAndSetToUp stops the
 * countdown early and gives the next button a fixed label.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 完成一遍弹窗
 */
public class CompleteOnePopup extends BasePopupWindow {
    TextView tipView,againView,toUpView;

    /**
     * 完成一遍监听
     * */
    public interface CompleteOneListener{
        //0再来一遍，1下一环节
        void onResult(int index);
    }

    /**
     * Seconds left, decremented on the UI thread once per tick. Starting at 5, the ticks at 1 to 4
     * s show 4, 3, 2 and 1, and the tick at 5 s reaches 0 and advances.
     */
    protected int countdown=5;
    /**
     * Null once cancelled. cancelTimer and cancelAndSetToUp both clear it, so a second cancel does
     * nothing.
     */
    protected Timer timer;


    public void cancelAndSetToUp(final String nextString){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        toUpView.setText(nextString);
    }

    public void setAgainText(final String str){
        this.againView.setText(str);
    }


    public CompleteOnePopup(Context context,String tipString,final CompleteOneListener listener) {
        super(context);
        setContentView(onCreateContentView());
        // The context must be an Activity: the cast fails otherwise, and the ticks need its
        // runOnUiThread.
        final Activity activity=(Activity)context;

        this.tipView=findViewById(R.id.tip);
        this.againView=findViewById(R.id.again);
        this.toUpView=findViewById(R.id.to_up);
        this.tipView.setText(tipString);

        this.againView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(0);
                cancelTimer(CompleteOnePopup.this);
                dismiss();
            }
        });

        this.toUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(1);
                cancelTimer(CompleteOnePopup.this);
                dismiss();
            }
        });

        timer=new Timer();
        // The first tick runs after 1000 ms and then one every 1000 ms, all on the Timer's own
        // thread, which is why each tick hops to the UI thread before touching views.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(activity!=null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pre-decrement: the tick that turns 1 into 0 ends the countdown
                            // instead of showing zero seconds.
                            if(--countdown==0){
                                cancelTimer(CompleteOnePopup.this);
                                // On this path dismiss comes before the callback, while the button
                                // paths call the listener first.
                                dismiss();
                                listener.onResult(1);
                            }else{
                                toUpView.setText("下一步("+countdown+"s)");
                            }
                        }
                    });
                }
            }
        },1000,1000);
    }

    /**
     * Cancels and clears the popup's timer. With the timer already null it does nothing.
     */
    static void cancelTimer(CompleteOnePopup completeOnePopup){
        if(completeOnePopup.timer!=null){
            completeOnePopup.timer.cancel();
            completeOnePopup.timer=null;
        }
    }


    /**
     * A popup closed by the back key stops its countdown too, so it advances nothing afterwards.
     */
    @Override
    public void onDismiss() {
        cancelTimer(this);
        super.onDismiss();
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.complete_one_layout);
    }
}
