/*
 * Click handler that dismisses the AlertDialog passed at construction; the DoodleNoteLayout
 * argument is not kept.
 */
package com.zennolia.xsrmservice.doodle;

import android.app.AlertDialog;
import android.view.View;

class DialogDismissListener2 implements View.OnClickListener {
   final AlertDialog dialog;

   DialogDismissListener2(DoodleNoteLayout toolbar, AlertDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void onClick(View v) {
      dialog.dismiss();
   }
}
