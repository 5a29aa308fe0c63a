package com.zennolia.xsrmservice.holy.popupdialog.homework;

import android.view.View;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

public class SelectHomeworkTaskPhrasePopup extends BasePopupWindow {
    /**
     * Protected, so only subclasses or this package can create it. It passes null and zeros to the
     * super constructor.
     */
    protected SelectHomeworkTaskPhrasePopup() {
        super((android.content.Context) null, 0, 0);
        setContentView(g());
    }

    public View g() {
        return createPopupById(R.layout.select_homework_task_popup);
    }
}
