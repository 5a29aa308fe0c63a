/*
 * Shows an alert with a single confirm button. A tap reports action 1 to TipDialogListener and
 * then dismisses the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 *   提示 Popup Alert
 */
public class TipDialogPopup extends BasePopupWindow {


    TextView  sureView;





    /**
     * The listener is captured without a null check, so a null listener makes the confirm tap
     * throw before dismiss().
     */
    public TipDialogPopup(Context context, TipDialogListener listener) {
        super(context);
        setContentView(g());
        sureView = findViewById(R.id.sure);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirmed(1);
                dismiss();
            }
        });
    }


    /**
     * The only action code ever passed here is 1.
     */
    public static interface TipDialogListener{
       void onConfirmed(int action);
    }







    public View g() {
        return createPopupById(R.layout.tip_dialog_popup);
    }
}
