/*
 * Scrolls the screen's score horizontally to offsetScroll, truncated to whole pixels, with the
 * vertical position kept at 0.
 */
package com.zennolia.xsrmservice.practice;

class ScrollRunnable
  implements Runnable
{
  final SoloPracticeScreen practiceView;

  ScrollRunnable(SoloPracticeScreen paramScrollPracticeView)
  {
    this.practiceView = paramScrollPracticeView;
  }

  @Override
  public void run()
  {
    SoloPracticeScreen localView = this.practiceView;
    localView.scoreScroll.scrollTo((int)localView.offsetScroll, 0);
  }
}
