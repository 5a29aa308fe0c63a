/*
 * Shows a completion message with caller-supplied backgrounds and a single next button. The button
 * reports 1 to the listener and dismisses; there is no retry choice.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * free模式完成整条乐句
 */
public class FreeCompleteAllPopup extends BasePopupWindow {
    TextView tipView,toUpView;
    RelativeLayout rlCon;
    /**
     * 完成监听
     * */
    public interface FreeCompleteListener{
        //1下一环节
        void onResult(int index);
    }

    public FreeCompleteAllPopup(Context context, String tipString, Drawable conBack,Drawable nextBack, final FreeCompleteListener listener) {
        super(context);
        setContentView(onCreateContentView());

        this.toUpView=findViewById(R.id.to_up);
        this.tipView=findViewById(R.id.tip);
        this.rlCon=findViewById(R.id.rl_con);

        // Both backgrounds are applied once here, and nothing later changes them.
        this.rlCon.setBackground(conBack);
        this.toUpView.setBackground(nextBack);
        this.tipView.setText(tipString);

        this.toUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 matches the next-step code used by the listeners of the other completion
                // popups.
                listener.onResult(1);
                dismiss();
            }
        });
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.free_complete_one_layout);
    }
}
