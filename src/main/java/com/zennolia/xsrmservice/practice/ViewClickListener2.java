/*
 * Forwards a tap to the page's tempo decrease handler, always passing the page's subtractButton
 * whichever view was tapped.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ViewClickListener2
  implements View.OnClickListener
{
  final PracticePage page;

  ViewClickListener2(PracticePage paramPracticePage)
  {
    this.page = paramPracticePage;
  }

  @Override
  public void onClick(View paramView)
  {
    PracticeView localPage = this.page;
    localPage.onDecreaseClick(localPage.subtractButton);
  }
}
