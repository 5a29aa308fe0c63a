/*
 * Forwards each view click, with the clicked view, to the owning KeyboardScreen's handleClick,
 * which can then dispatch on that view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class DelegateClickListener implements View.OnClickListener
{
    final KeyboardScreen owner;

    DelegateClickListener(final KeyboardScreen owner) {
        this.owner  = owner;
    }

    @Override
    public void onClick(final View view) {
        this.owner.handleClick(view);
    }
}
