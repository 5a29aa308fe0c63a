package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

///** 资源下载失败dialog */
public class ResourcesDownloadFailedPopup extends BasePopupWindow {

    int state;
    TextView titleView;
    TextView sureView;
    RelativeLayout dialogBackground;


    public ResourcesDownloadFailedPopup(Context context) {
        super(context);
        this.state = state;
        titleView = b(R.id.title);
        sureView = b(R.id.sure);
        dialogBackground = b(R.id.dialog_bg);
    }


    @Override
    public View g() {
        return a(R.layout.resource_file_download_failed_layout);
    }



    /**
     * No click handling is set here. Callers use these getters to set text, background and the
     * sure action.
     */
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
