/*
 * Closes the light hint dialog of a PracticePanel when this timer task fires. The work is posted
 * to the Activity's UI thread because the dialog and the panel's state are handled there, not on
 * the timer thread.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import java.util.TimerTask;

class DelayedDismissTask extends TimerTask
{
  final PracticePanel panel;
  final Activity act;

  DelayedDismissTask(PracticePanel paramPracticePanel, Activity paramActivity)
  {
    this.panel = paramPracticePanel;
    this.act = paramActivity;
  }

  @Override
  public void run()
  {
    this.act.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        DelayedDismissTask.this.panel.lightHintDialog.dismiss();
        // The field is set to null before onHintClosed runs, so that callback already sees no hint
        // dialog on the panel.
        PracticePanel localPracticePanel = DelayedDismissTask.this.panel;
        localPracticePanel.lightHintDialog = null;
        localPracticePanel.onHintClosed();
      }
    });
  }
}
