/*
 * On a long click while tempo changes are allowed, starts the page's repeating tempo decrease, at
 * most once until longPressing is cleared.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class RepeatDecreaseLongClickListener implements View.OnLongClickListener
{
    final PracticePage page;

    RepeatDecreaseLongClickListener(PracticePage that)
    {
        page = that;
    }

    @Override
    public boolean onLongClick(View view)
    {
        if (!page.isTempoAllowed())
            return false;
        if (!page.longPressing)
        {
            page.longPressing = true;
            page.repeatDecreaseTempo();
        }
        // Returning true consumes the long click, so the view does not also report a plain click
        // for this press.
        return true;
    }
}
