/*
 * Dismisses its dialog and then reports action code 1 to the practice view's resultDelegate
 * through onPracticeAction, closing the dialog before the delegate reacts.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class PracticeActionClickListener2
  implements View.OnClickListener
{
  final PhrasePracticeView practiceView;
  final AlertDialog dialog;

  PracticeActionClickListener2(PhrasePracticeView paramPhrasePracticeView, AlertDialog paramAlertDialog)
  {
    this.practiceView = paramPhrasePracticeView;
    this.dialog = paramAlertDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
    this.practiceView.resultDelegate.onPracticeAction(1);
  }
}
