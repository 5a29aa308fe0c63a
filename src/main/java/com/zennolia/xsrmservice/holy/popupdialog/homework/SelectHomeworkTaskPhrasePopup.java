package com.zennolia.xsrmservice.holy.popupdialog.homework;

import android.view.View;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class SelectHomeworkTaskPhrasePopup extends BasePopupWindow {
    /**
     * Protected, so only subclasses or this package can create it. It passes null and zeros to the
     * super constructor.
     */
    protected SelectHomeworkTaskPhrasePopup() {
        super((Object) null, 0, 0);
    }

    @Override
    public View g() {
        return a(R.layout.select_homework_task_popup);
    }
}
