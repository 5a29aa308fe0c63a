/*
 * Fits the book image, its two text views and a row of buttons into the container's height. It
 * does this only when the image's layout height is larger than the limit. Sizes are read at the
 * moment it runs, so it depends on the views having been laid out already.
 */
package com.zennolia.xsrmservice.practice;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ResizeRunnable
  implements Runnable
{
  final PracticeView2 practiceView;
  final ImageView book;
  final TextView tv;
  final TextView tvLabel;
  final Button[] btns;

  ResizeRunnable(PracticeView2 paramPracticeView2, ImageView paramImageView, TextView paramTextView1, TextView paramTextView2, Button[] paramArrayOfButton)
  {
    this.practiceView = paramPracticeView2;
    this.book = paramImageView;
    this.tv = paramTextView1;
    this.tvLabel = paramTextView2;
    this.btns = paramArrayOfButton;
  }

  @Override
  public void run()
  {
    ViewGroup.LayoutParams localLayoutParams1 = this.book.getLayoutParams();
    // The limit is the container height times 468.75/750, which is 0.625: a container of 800 px
    // gives 500.
    int i = (int)(this.practiceView.container.getHeight() * 468.75D / 750.0D);
    int k = localLayoutParams1.height;
    // Shrink the image, labels and buttons when the image is taller than the space allows
    if (k > i)
    {
      double d1 = k;
      // The ratio d2 brings the height down to exactly the limit: an image of 625 px against a
      // limit of 500 gives d2 = 0.8 and a new height of 500.
      double d2 = i / d1;
      localLayoutParams1.height = (int)(d1 * d2);
      this.book.setLayoutParams(localLayoutParams1);
      // Text sizes are given in pixels (unit 0) from fixed bases of 92.5 and 250 scaled by d2,
      // which gives 74 and 200 at d2 = 0.8.
      this.tv.setTextSize(0, (int)(0.37D * 250 * d2));
      this.tvLabel.setTextSize(0, (int)(250 * d2));
      // Buttons are scaled by 1.6 times d2, so 1.28 at d2 = 0.8. This factor applies to each
      // button's current text size, height, side margins and side padding, and the top and bottom
      // padding are set to 0.
      double d3 = d2 * 1.6D;
      for (int j = 0; j < this.btns.length; j++)
      {
        Button localButton = this.btns[j];
        localButton.setTextSize(0, (float)(localButton.getTextSize() * d3));
        LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)localButton.getLayoutParams();
        localLayoutParams.height = (int)(localButton.getHeight() * d3);
        localLayoutParams.leftMargin = (int)(localLayoutParams.leftMargin * d3);
        localLayoutParams.rightMargin = (int)(localLayoutParams.rightMargin * d3);
        localButton.setLayoutParams(localLayoutParams);
        localButton.setPadding((int)(localButton.getPaddingLeft() * d3), 0, (int)(localButton.getPaddingRight() * d3), 0);
      }
    }
  }
}
