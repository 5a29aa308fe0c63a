/*
 * Handles the add and subtract callbacks of the tempo selector popup by spinning the page's
 * rotateIcon.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;

class PracticeTempoListener implements ChangeTempoSelectorPopup.TempoListener
{
    final PracticePage page;

    PracticeTempoListener(PracticePage obj)
    {
        page = obj;
    }

    @Override
    public boolean onAdd()
    {
        // Add only plays the forward animation; it does not call applyTempo.
        page.rotateIcon.startAnimation(page.rotateForward);
        return true;
    }

    @Override
    public boolean onSub()
    {
        page.rotateIcon.startAnimation(page.rotateBackward);
        // Subtract plays the backward animation and then calls applyTempo; both callbacks return
        // true.
        page.applyTempo();
        return true;
    }
}
