/*
 * Shows an explanation layout whose close image dismisses the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * 说明弹窗
 */
public class NodeExplanationPopup extends BasePopupWindow {
    ImageView closeView;

    public NodeExplanationPopup(Context context) {
        super(context);
        setContentView(onCreateContentView());
        this.closeView=findViewById(R.id.close);

        // The close button is the only handler set here, and it reports nothing back to the
        // caller.
        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.node_explan_popup_layout);
    }
}
