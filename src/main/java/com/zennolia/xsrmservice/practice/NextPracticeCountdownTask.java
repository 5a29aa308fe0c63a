/*
 * Counts down the seconds before the next phrase, one tick each time the timer fires. Each tick is
 * posted to the activity's UI thread, since it changes the dialog and its button. At zero it stops
 * the countdown, closes the dialog and moves the practice view on to the next phrase.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import java.util.TimerTask;

class NextPracticeCountdownTask extends TimerTask
{
  final PhrasePracticeView practiceView;
  final AlertDialog dialog;
  final Button next;

  NextPracticeCountdownTask(PhrasePracticeView paramPhrasePracticeView, AlertDialog paramAlertDialog, Button paramButton)
  {
    this.practiceView = paramPhrasePracticeView;
    this.dialog = paramAlertDialog;
    this.next = paramButton;
  }

  @Override
  public void run()
  {
    Activity localActivity = this.practiceView.getParentRef();
    // When the activity reference is null the tick is dropped and nothing is decremented, so the
    // count does not move on that fire.
    if (localActivity != null)
      localActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // The decrement comes before the test: starting from 5, the first tick leaves 4 and the
          // button then reads the next-practice label with 4.
          PhrasePracticeView localPhrasePracticeView = NextPracticeCountdownTask.this.practiceView;
          // One tick per second; at zero the dialog closes and the next phrase starts
          if (--localPhrasePracticeView.countdownSeconds == 0)
          {
            // Cancelling first keeps later timer fires from decrementing past zero.
            PhrasePracticeView.cancelCountdown(localPhrasePracticeView);
            NextPracticeCountdownTask.this.dialog.dismiss();
            PhrasePracticeView.nextPhrase(NextPracticeCountdownTask.this.practiceView);
          }
          else
          {
            NextPracticeCountdownTask.this.next.setText("下一练习(" + NextPracticeCountdownTask.this.practiceView.countdownSeconds + ")");
          }
        }
      });
  }
}
