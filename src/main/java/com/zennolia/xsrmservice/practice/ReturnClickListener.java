/*
 * Click handler that forwards every click to its KeyboardScreen's returnToHost.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ReturnClickListener implements View.OnClickListener {
    final KeyboardScreen host;

    ReturnClickListener(KeyboardScreen view) {
        this.host = view;
    }

    @Override
    public void onClick(View view) {
        this.host.returnToHost();
    }
}
