/*
 * Click handler that dismisses the ReviewScreen's query dialog, keeping the screen it was built
 * with to reach that dialog.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final ReviewScreen screen;

    DismissClickListener(ReviewScreen outer) {
        this.screen = outer;
    }

    @Override
    public void onClick(View v) {
        this.screen.queryDialog.dismiss();
    }
}
