package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

class ScoreTouchListener2 implements View.OnTouchListener {
	
	final TempoPracticeScreen owner;
	
	ScoreTouchListener2(TempoPracticeScreen owner) {
	    this.owner = owner;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motion) {
	    if (!this.owner.isTempoAllowed()) return false;
	
	    // Action 1 is ACTION_UP, 3 is ACTION_CANCEL. It returns false so other handlers
	    // still receive the event.
	    if (motion.getAction() == 1 || motion.getAction() == 3) {
	        this.owner.longPressing = false;
	    }
	
	    return false;
	}
	}
