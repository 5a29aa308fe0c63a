/*
 * Handles a tap on a pen option of ScorePlayView3 by checking which list holds the tapped view:
 * penWidthViews selects a width, penColorViews selects a color, and any other view is ignored.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ListClickListener
  implements View.OnClickListener
{
  final ScorePlayView3 screen;

  ListClickListener(ScorePlayView3 paramPracticeScreen)
  {
    this.screen = paramPracticeScreen;
  }

  @Override
  public void onClick(View paramView)
  {
    // The width list is checked first, so a view that sits in both lists is handled only as a
    // width.
    if (this.screen.penWidthViews.contains(paramView))
      this.screen.selectPenWidth(paramView);
    else if (this.screen.penColorViews.contains(paramView))
      this.screen.selectPenColor(paramView);
  }
}
