/*
 * Loading popup that only inflates its layout when constructed.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.view.View;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

/**
 * 加载条
 */
public class LoadingPopup extends BasePopupWindow {

    public View onCreateContentView() {
        return createPopupById(R.layout.loading_popup);
    }

    /**
     * Protected, so only subclasses or classes in this package can create one.
     */
    protected LoadingPopup() {
        super((android.content.Context) null,0,0);
        setContentView(onCreateContentView());
    }
}
