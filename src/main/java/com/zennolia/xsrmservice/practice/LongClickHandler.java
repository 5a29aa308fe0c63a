/*
 * Starts a repeated tempo decrease on a long press, but only when the screen allows tempo changes.
 * The longPressing flag keeps a further long press from starting a second repeat.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class LongClickHandler implements View.OnLongClickListener {

    final TempoPracticeScreen owner;

    LongClickHandler(TempoPracticeScreen practiceScene) {
        owner = practiceScene;
    }

    @Override
    public boolean onLongClick(View view) {
        if (!owner.isTempoAllowed()) {
            return false;
        }
        if (!owner.longPressing) {
            owner.longPressing = true;
            owner.repeatDecreaseTempo();
        }
        return true;
    }
}
