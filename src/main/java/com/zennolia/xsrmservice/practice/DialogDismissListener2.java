/*
 * Click handler for a dialog button: it stops the owner's countdown, closes the dialog and then
 * advances the owner to its next phrase, in that order.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;

class DialogDismissListener2 implements View.OnClickListener {
	final PhrasePracticeView owner;
	final AlertDialog dialog;

	DialogDismissListener2(PhrasePracticeView owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		PhrasePracticeView.cancelCountdown(this.owner);
		this.dialog.dismiss();
		PhrasePracticeView.nextPhrase(this.owner);
	}
}
