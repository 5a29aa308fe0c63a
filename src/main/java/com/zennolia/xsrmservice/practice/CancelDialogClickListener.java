/*
 * Dialog button handler that cancels whichever dialog delivered the click, which also runs that
 * dialog's cancel listener if one is set.
 */
package com.zennolia.xsrmservice.practice;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener
{
    CancelDialogClickListener(KeyboardScreen owner)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
