/*
 * Click handler shared by pen-width and color views. It checks which of the owner's lists holds
 * the clicked view and calls the matching select method; other views are ignored.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class KeyClickListener implements View.OnClickListener {
    KeyClickListener(ReviewScreen owner) {
        this.owner = owner;
    }
    final ReviewScreen owner;

    @Override
    public void onClick(View v) {
        if (owner.penWidthViews.contains(v)) {
            owner.selectPenWidth(v);
        } else if (owner.colorViews.contains(v)) {
            owner.selectColor(v);
        }
    }
}
