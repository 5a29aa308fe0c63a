/*
 * Click handler bound to one phrase index: it plays the arrow icon animation, hides the phrase
 * popup, then selects the phrase at that index.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class KeyAnimationClickListener implements View.OnClickListener {
    final KeyboardScreen owner;
    final int index;
    KeyAnimationClickListener(KeyboardScreen owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        owner.phraseArrowIcon.startAnimation(owner.arrowAnimation);
        owner.phrasePopup.hide();
        owner.selectPhrase(index);
    }
}
