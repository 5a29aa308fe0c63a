/*
 * Click handler that passes every click, with its view, to the keyboard screen's onForwardClick.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    ForwardClickListener(KeyboardScreen owner) {
        this.owner = owner;
    }

    final KeyboardScreen owner;

    @Override
    public void onClick(View v) {
        owner.onForwardClick(v);
    }
}
