/*
 * When the popup is dismissed, removes the entries for the plus and subtract buttons from the
 * screen's viewStateMap, so no state stays stored for either button.
 */
package com.zennolia.xsrmservice.practice;

import android.widget.ImageView;

import razerdp.basepopup.BasePopupWindow;

class PopupDismissListener extends BasePopupWindow.OnDismissListener
{
  final PracticeView screen;

  PopupDismissListener(PracticeView paramTempoPracticeScreen)
  {
    this.screen = paramTempoPracticeScreen;
  }

  @Override
  public void onDismiss()
  {
    PracticeView localPage1 = this.screen;
    ImageView localImageView1 = localPage1.plusButton;
    localPage1.viewStateMap.remove(localImageView1);
    PracticeView localPage2 = this.screen;
    ImageView localImageView2 = localPage2.subtractButton;
    localPage2.viewStateMap.remove(localImageView2);
  }
}
