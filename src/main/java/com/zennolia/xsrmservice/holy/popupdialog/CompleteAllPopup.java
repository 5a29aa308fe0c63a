/*
 * Shows a completion message with a retry button and a next button whose label the caller
 * supplies. A click reports 0 for retry or 1 for next to the listener, then dismisses. The
 * background setters and hideAgain act on views found in the constructor, so they work any time
 * after construction.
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

/**
 * 整体完成
 */
public class CompleteAllPopup extends BasePopupWindow {
    TextView tipView,againView,toUpView;
    RelativeLayout rlCon;

    public void setAgainBackground(Drawable background){
        this.againView.setBackground(background);
    }

    public void setConBackground(Drawable background){
        this.rlCon.setBackground(background);
    }


    /**
     * GONE takes the retry button out of the layout, leaving only the next button.
     */
    public void hideAgain(){
        this.againView.setVisibility(View.GONE);
    }


    /**
     * 完成监听
     * */
    public interface CompleteAllListener{
        //0再来一遍，1下一环节
        void onResult(int result);
    }

    public CompleteAllPopup(Context context,String tipString,String nextString,final CompleteAllListener listener) {
        super(context);
        setContentView(onCreateContentView());
        final Activity activity=(Activity)context;

        this.tipView=findViewById(R.id.tip);
        this.againView=findViewById(R.id.again);
        this.toUpView=findViewById(R.id.to_up);
        this.rlCon=findViewById(R.id.rl_con);
        this.toUpView.setText(nextString);
        this.tipView.setText(tipString);

        this.againView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss in both click handlers.
                listener.onResult(0);
                dismiss();
            }
        });
        this.toUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(1);
                dismiss();
            }
        });

    }




    public View onCreateContentView() {
        return createPopupById(R.layout.complete_all_layout);
    }
}
