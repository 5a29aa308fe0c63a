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
	
	    // ACTION_UP or ACTION_CANCEL ends the repeat. It returns false so other handlers
	    // still receive the event.
	    if (motion.getAction() == MotionEvent.ACTION_UP || motion.getAction() == MotionEvent.ACTION_CANCEL) {
	        this.owner.longPressing = false;
	    }
	
	    return false;
	}
	}
