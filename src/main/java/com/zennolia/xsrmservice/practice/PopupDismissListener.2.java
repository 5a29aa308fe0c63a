package com.zennolia.xsrmservice.practice;

import android.widget.ImageView;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

class PopupDismissListener extends BasePopupWindow.e
{
    final PracticePage page;

    @Override
    public void onDismiss()
    {
        // On dismiss, both tempo buttons are dropped from viewStateMap, so their pressed and
        // normal images are no longer tracked.
        ImageView plusImage = page.plusButton;
        page.viewStateMap.remove(plusImage);
        ImageView minusImage = page.subtractButton;
        page.viewStateMap.remove(minusImage);
    }

    PopupDismissListener(PracticePage parent)
    {
        super();
        this.page = parent;
    }
}
