/*
 * Touch listener for the tempo practice screen that ends its long-press state when a touch lifts
 * or is cancelled, and does nothing while tempo changes are not allowed.
 */
package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

// clears the long press flag on touch up or cancel
class ScoreTouchListener implements View.OnTouchListener
{
	final TempoPracticeScreen owner;
	ScoreTouchListener(TempoPracticeScreen owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
    {
        if (!owner.isTempoAllowed()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            owner.longPressing = false;
        }
        // Returning false leaves the event unconsumed, so the view's click handling still runs.
        return false;
	}
}
