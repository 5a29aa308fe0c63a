/*
 * Click handler that moves the toolbar's minPenIndex up by one and applies it through
 * setSmallDoodleWidth, but only while it is below maxPenIndex.
 */
package com.zennolia.xsrmservice.doodle;

import android.view.View;

class IncreaseWidthClickListener implements View.OnClickListener {
   final DoodleNoteLayout toolbar;

   IncreaseWidthClickListener(DoodleNoteLayout toolbar) {
      this.toolbar = toolbar;
   }

   @Override
   public void onClick(View arg0) {
      if (toolbar.maxPenIndex > toolbar.minPenIndex) {
         toolbar.setSmallDoodleWidth(++toolbar.minPenIndex);
      }
   }
}
