/*
 * Closes the dialog when a volume key event arrives (24 is volume up, 25 is volume down).
 * Returning false leaves the key to its default handling.
 */
package com.zennolia.xsrmservice.practice;

import android.content.DialogInterface;
import android.view.KeyEvent;

class VolumeKeyListener
  implements DialogInterface.OnKeyListener
{
  VolumeKeyListener(ReviewScreen paramVolumeControlPage)
  {
  }

  @Override
  public boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
  {
    if ((paramInt == 25) || (paramInt == 24))
      paramDialogInterface.dismiss();
    return false;
  }
}
