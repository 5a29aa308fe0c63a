package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.route.ViewUtils;

/**
 * Score playback panel. Its drawing handler is given to every score view it creates.
 */
public class ScorePlayView extends PracticePanel
{
  protected WeakCallbackHandler drawingHandler;

  public ScorePlayView(Activity paramActivity)
  {
    super(paramActivity);
    // Replaces the inherited list with json plus the abbreviated forms of mp3, svg and syn.
    this.supportedExtensions.clear();
    this.supportedExtensions.add("json");
    this.supportedExtensions.add(ViewUtils.abbreviateExtension("mp3"));
    this.supportedExtensions.add(ViewUtils.abbreviateExtension("svg"));
    this.supportedExtensions.add(ViewUtils.abbreviateExtension("syn"));
    this.drawingHandler = new WeakCallbackHandler(this);
  }

  @Override
  public void accept2(int paramInt)
  {
    // Only mode 2 does anything. It loads the lesson sound when the score view supports it and
    // reports the mode as unsupported otherwise.
    if (this.scoreView2.isModeSupported(paramInt))
    {
      if (paramInt == 2)
        loadLessonSound();
    }
    else if (paramInt == 2)
      onModeUnsupported();
  }

  @Override
  protected ScoreView createScoreView(Activity paramActivity, RelativeLayout paramRelativeLayout, int paramInt1, int paramInt2, int paramInt3)
  {
    // The static width is shared by all ScoreView2 users and is set before the view is built. A
    // layout width of 1080 gives 108.
    ScoreView2.defaultWidth = (int)(this.layoutMetrics.width / 10.0D);
    PracticeScoreView localPracticeScoreView = new PracticeScoreView(paramActivity, paramRelativeLayout, paramInt1, paramInt2, paramInt3);
    localPracticeScoreView.setDrawingHandler(this.drawingHandler);
    return localPracticeScoreView;
  }

  @Override
  protected void refreshHandMode()
  {
    updateControls();
    this.scoreView2.redraw();
  }
}
