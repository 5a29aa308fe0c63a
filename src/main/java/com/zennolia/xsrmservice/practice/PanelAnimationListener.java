/*
 * Rotates the screen's icon whenever the tempo popup steps the tempo: forward rotation on add,
 * backward on subtract. Both callbacks return true.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;

class PanelAnimationListener
  implements ChangeTempoSelectorPopup.TempoListener
{
  final TempoPracticeScreen screen;

  PanelAnimationListener(TempoPracticeScreen paramTempoPracticeScreen)
  {
    this.screen = paramTempoPracticeScreen;
  }

  @Override
  public boolean onAdd()
  {
    // The fields are read through the PracticeView type, which TempoPracticeScreen can be assigned
    // to.
    PracticeView localPage = this.screen;
    localPage.rotateIcon.startAnimation(localPage.rotateForward);
    return true;
  }

  @Override
  public boolean onSub()
  {
    PracticeView localPage = this.screen;
    localPage.rotateIcon.startAnimation(localPage.rotateBackward);
    return true;
  }
}
