/*
 * Shows a completion message with one action button whose label comes from the caller. The button
 * reports to TwoCompleteListener and then dismisses the popup. Two setters let the caller replace
 * the backgrounds of the rl_con container and of the button after construction.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

public class TwoCompleteAllPopup extends BasePopupWindow {

    TextView tipView;

    TextView upView;

    RelativeLayout container;

    public static interface TwoCompleteListener{
        void onConfirmed(int action);
    }


    /**
     * context is cast to Activity, so any other kind of context throws ClassCastException. tip and
     * upTip are shown as given.
     */
    public TwoCompleteAllPopup(Context context, String tip, String upTip, TwoCompleteListener twoCompleteListener) {
        super(context);
        setContentView(g());
        Activity activity = (Activity) context;

        tipView = findViewById(R.id.tip );
        upView = findViewById(R.id.to_up);
        container = findViewById(R.id.rl_con);


        upView.setText(upTip);
        tipView.setText(tip);


        // Only the to_up button reports, always with action 1, and then dismiss() runs.
        upView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                twoCompleteListener.onConfirmed(1);

                dismiss();

            }
        });
    }

    public View g() {
        return createPopupById(R.layout.two_complete_all_layout);
    }



    /**
     * Changes only the container. The button's own background is set through setUpBackground.
     */
    public void setContainerBackground(Drawable drawable){
        container.setBackground(drawable);
    }


    public void setUpBackground(Drawable drawable){
        upView.setBackground(drawable);
    }


}
