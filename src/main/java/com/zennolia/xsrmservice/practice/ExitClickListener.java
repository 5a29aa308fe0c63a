/*
 * Dismisses its dialog and then leaves the practice through exitPractice, so the dialog is closed
 * before the practice view starts tearing down.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class ExitClickListener
  implements View.OnClickListener
{
  final PhrasePracticeView practiceView;
  final AlertDialog dialog;

  ExitClickListener(PhrasePracticeView paramPhrasePracticeView, AlertDialog paramAlertDialog)
  {
    this.practiceView = paramPhrasePracticeView;
    this.dialog = paramAlertDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
    this.practiceView.exitPractice();
  }
}
