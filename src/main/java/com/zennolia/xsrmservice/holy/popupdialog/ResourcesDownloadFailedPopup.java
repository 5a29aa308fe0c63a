/*
 * Inflates the download-failure layout and keeps its title, confirm button and background views.
 * It sets no text and attaches no click handling itself. A caller uses the three getters to fill
 * in the title and give the confirm button an action.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

///** 资源下载失败dialog */
public class ResourcesDownloadFailedPopup extends BasePopupWindow {

    int state;
    TextView titleView;
    TextView sureView;
    RelativeLayout dialogBackground;


    public ResourcesDownloadFailedPopup(Context context) {
        super(context);
        setContentView(g());
        this.state = state;
        titleView = findViewById(R.id.title);
        sureView = findViewById(R.id.sure);
        dialogBackground = findViewById(R.id.dialog_bg);
    }


    /**
     * Called from the constructor and handed to setContentView. The findViewById calls after it
     * rely on that order.
     */
    public View g() {
        return createPopupById(R.layout.resource_file_download_failed_layout);
    }



    public RelativeLayout getDialogBackground() {
        return dialogBackground;
    }


    public TextView getSureView() {
        return sureView;
    }


    public TextView getTitleView() {
        return titleView;
    }
}
