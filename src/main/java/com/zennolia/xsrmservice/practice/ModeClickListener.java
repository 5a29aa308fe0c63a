/*
 * Click handler that calls setHandMode2 on its KeyboardScreen, passing that screen's own current
 * handMode value.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ModeClickListener implements View.OnClickListener {
    private final KeyboardScreen owner;

    ModeClickListener(KeyboardScreen owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        this.owner.setHandMode2(this.owner.handMode);
    }
}
