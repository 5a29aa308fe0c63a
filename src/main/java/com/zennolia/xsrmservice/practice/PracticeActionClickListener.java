/*
 * Click handler that only dismisses the owner practice view's message dialog.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class PracticeActionClickListener implements View.OnClickListener {
	PracticeActionClickListener(PracticeView owner) {
		this.owner = owner;
	}
	final PracticeView owner;

	@Override
	public void onClick(View v) {
		owner.dismissMessageDialog();
	}
}
