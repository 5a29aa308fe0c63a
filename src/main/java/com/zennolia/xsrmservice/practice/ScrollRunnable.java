package com.zennolia.xsrmservice.practice;

class ScrollRunnable
  implements Runnable
{
  final ScrollPracticeView practiceView;

  ScrollRunnable(ScrollPracticeView paramScrollPracticeView)
  {
    this.practiceView = paramScrollPracticeView;
  }

  @Override
  public void run()
  {
    ScrollPracticeView localView = this.practiceView;
    // Resets the scroll to scrollOffset, truncated to an int, with y always 0.
    localView.scrollView.scrollTo((int)localView.scrollOffset, 0);
  }
}
