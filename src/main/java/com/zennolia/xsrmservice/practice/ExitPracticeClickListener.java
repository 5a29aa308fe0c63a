/*
 * Click handler that deletes the owner's lesson files and exits practice. It then finishes the
 * activity only when the owner's finishOnExit is set and an activity was given.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.view.View;

class ExitPracticeClickListener implements View.OnClickListener {
	ExitPracticeClickListener(PracticeView owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	final PracticeView owner;
	final Activity activity;

	@Override
	public void onClick(View v) {
		owner.deleteLessonFiles(owner.lessonFileNames);
		owner.exitPractice();
		if (owner.finishOnExit && activity != null) {
			activity.finish();
		}
	}
}
