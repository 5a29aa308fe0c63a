package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

class PracticeTouchListener implements View.OnTouchListener
{
    final PracticePage page;

    PracticeTouchListener(PracticePage that)
    {
        page = that;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        // While tempo is locked, the press is left alone and longPressing is not cleared here.
        if (!page.isTempoAllowed())
            return false;
        // ACTION_UP or ACTION_CANCEL ends a repeat started by the long-click. Returning false
        // keeps click handling intact.
        if (motionevent.getAction() == MotionEvent.ACTION_UP || motionevent.getAction() == MotionEvent.ACTION_CANCEL)
        {
            page.longPressing = false;
        }
        return false;
    }
}
