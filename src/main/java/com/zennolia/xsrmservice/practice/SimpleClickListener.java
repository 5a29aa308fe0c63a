/*
 * Click handler that opens the hand mode popup on the KeyboardScreen it was built with.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class SimpleClickListener implements View.OnClickListener {
    private final KeyboardScreen owner;

    SimpleClickListener(KeyboardScreen owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        this.owner.showHandModePopup();
    }
}
