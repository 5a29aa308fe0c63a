/*
 * Click handler that moves the toolbar's minPenIndex down by one and applies it through
 * setSmallDoodleWidth, but only while it is still above defaultPenIndex.
 */
package com.zennolia.xsrmservice.doodle;

import android.view.View;

class DecreaseWidthClickListener implements View.OnClickListener {
   final DoodleNoteLayout toolbar;

   DecreaseWidthClickListener(DoodleNoteLayout toolbar) {
      this.toolbar = toolbar;
   }

   @Override
   public void onClick(View arg0) {
      if (toolbar.defaultPenIndex < toolbar.minPenIndex) {
         toolbar.setSmallDoodleWidth(--toolbar.minPenIndex);
      }
   }
}
