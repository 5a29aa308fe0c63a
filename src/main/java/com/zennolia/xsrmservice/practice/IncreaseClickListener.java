/*
 * Forwards each click to the tempo screen's onIncreaseClick, always passing that screen's
 * plusButton rather than the clicked view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class IncreaseClickListener implements View.OnClickListener {
    final TempoPracticeScreen mUl;

    IncreaseClickListener(TempoPracticeScreen ul) {
        mUl = ul;
    }

    @Override
    public void onClick(View v) {
        mUl.onIncreaseClick(mUl.plusButton);
    }
}
