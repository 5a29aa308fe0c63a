package com.zennolia.xsrmservice.holy.popupdialog.homework;

import android.view.View;

import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;

public class SelectHomeworkTaskPhrasePopup extends BasePopupWindow {
    /**
     * Protected, so only subclasses or this package can create it. It passes zeros for the size to
     * the super constructor.
     */
    protected SelectHomeworkTaskPhrasePopup(android.content.Context context) {
        super(context, 0, 0);
        setContentView(g());
    }

    public View g() {
        return createPopupById(R.layout.select_homework_task_popup);
    }
}
