/*
 * Click handler on the DoodleNoteLayout: a view in penViews is passed to selectPen, else one in
 * colorViews to selectColor; other views do nothing.
 */
package com.zennolia.xsrmservice.doodle;

import android.view.View;

class ToolbarClickListener implements View.OnClickListener {
   final DoodleNoteLayout toolbar;

   ToolbarClickListener(DoodleNoteLayout toolbar) {
      this.toolbar = toolbar;
   }

   @Override
   public void onClick(View view) {
      if (toolbar.penViews.contains(view)) {
         toolbar.selectPen(view);
      } else if (toolbar.colorViews.contains(view)) {
         toolbar.selectColor(view);
      }
   }
}
