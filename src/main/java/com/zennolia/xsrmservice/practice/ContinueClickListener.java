/*
 * Dismisses the dialog and then restarts the practice with restartPractice(false) when the button
 * is clicked, so the dialog is already closed while the practice view resets.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class ContinueClickListener
  implements View.OnClickListener
{
  final PhrasePracticeView practiceView;
  final AlertDialog dialog;

  ContinueClickListener(PhrasePracticeView paramPhrasePracticeView, AlertDialog paramAlertDialog)
  {
    this.practiceView = paramPhrasePracticeView;
    this.dialog = paramAlertDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
    this.practiceView.restartPractice(false);
  }
}
