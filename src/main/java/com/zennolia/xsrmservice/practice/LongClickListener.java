/*
 * Starts repeated tempo increases on a long press. It works with TouchListener through the page's
 * shared longPressing flag, which TouchListener clears when the finger lifts.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class LongClickListener
  implements View.OnLongClickListener
{
  final PracticePage page;

  LongClickListener(PracticePage paramPracticePage)
  {
    this.page = paramPracticePage;
  }

  @Override
  public boolean onLongClick(View paramView)
  {
    // Returning false when tempo changes are not allowed leaves the long press unconsumed.
    if (!this.page.isTempoAllowed())
      return false;
    // Start repeating the tempo increase while the button is held
    if (!this.page.longPressing)
    {
      // While the flag is still set, a further long press does not start a second repeat loop.
      this.page.longPressing = true;
      this.page.repeatIncreaseTempo();
    }
    return true;
  }
}
