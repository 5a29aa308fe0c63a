/*
 * Ends a repeated tempo change when the finger lifts or the gesture is cancelled, by clearing the
 * longPressing flag that LongClickListener sets.
 */
package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

class TouchListener
  implements View.OnTouchListener
{
  final PracticePage page;

  TouchListener(PracticePage paramPracticePage)
  {
    this.page = paramPracticePage;
  }

  @Override
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    if (!this.page.isTempoAllowed())
      return false;
    // Releasing the button stops the repeated tempo change
    if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
      this.page.longPressing = false;
    // It always returns false, so the button's click and long-click listeners still receive the
    // event.
    return false;
  }
}
