/*
 * Forwards a tap to the page's tempo increase handler, always passing the page's plusButton
 * whichever view was tapped.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ViewClickListener
  implements View.OnClickListener
{
  final PracticePage page;

  ViewClickListener(PracticePage paramPracticePage)
  {
    this.page = paramPracticePage;
  }

  @Override
  public void onClick(View paramView)
  {
    PracticeView localPage = this.page;
    localPage.onIncreaseClick(localPage.plusButton);
  }
}
