package com.zennolia.xsrmservice.practice;

import android.view.View;

// forwards clicks to the decrease handler of the screen
class ScoreClickListener implements View.OnClickListener
{
	final TempoPracticeScreen owner;
	ScoreClickListener(TempoPracticeScreen owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
    {
		// Any click on the score acts as a press of the subtract button, passing that button as
		// the source view.
		owner.onDecreaseClick(owner.subtractButton);
	}
}
