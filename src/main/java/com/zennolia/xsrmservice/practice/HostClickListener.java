/*
 * Click handler that forwards every click to its KeyboardScreen's performHostAction.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class HostClickListener implements View.OnClickListener {
    final KeyboardScreen host;

    HostClickListener(KeyboardScreen view) {
        this.host = view;
    }

    @Override
    public void onClick(View view) {
        this.host.performHostAction();
    }
}
