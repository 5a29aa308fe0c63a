/*
 * On a long press, starts repeated tempo increases if the screen allows tempo changes. The
 * longPressing flag keeps a second press from starting another repeat while one is active.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class TempoLongPressListener implements View.OnLongClickListener {
    final TempoPracticeScreen mUl;

    TempoLongPressListener(TempoPracticeScreen ul) {
        mUl = ul;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed when tempo changes are not allowed.
        if (!mUl.isTempoAllowed())
            return false;
        if (!mUl.longPressing) {
            mUl.longPressing = true;
            mUl.repeatIncreaseTempo();
        }
        return true;
    }

}
