/*
 * Click handler on the DoodleToolbar: a view in penViews goes to selectPen, otherwise one in
 * colorViews goes to selectColor, and any other view is ignored.
 */
package com.zennolia.xsrmservice.doodle;

import android.view.View;

class ToolClickListener implements View.OnClickListener {
   final DoodleToolbar owner;

   ToolClickListener(DoodleToolbar toolbar) {
      owner = toolbar;
   }

   @Override
   public void onClick(View view) {
      if (owner.penViews.contains(view)) {
         owner.selectPen(view);
      }
      else if (owner.colorViews.contains(view)) {
         owner.selectColor(view);
      }
   }
}
