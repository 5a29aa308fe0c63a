/*
 * Rectangle in stroke coordinates: DoodleLayout offsets points by its left and top, and
 * StrokeRenderer tests stroke bounds against it. Width and height are not stored, only the right
 * and bottom edges.
 */
package com.zennolia.xsrmservice.doodle;

public class Viewport {
   public float left;
   public float bottom;
   public float right;
   public float top;

   public Viewport() {
      this.reset();
   }

   /**
    * Edges come from the origin plus size, e.g. (0.2, 0.1, 0.5, 0.5) gives right 0.7 and bottom
    * 0.6.
    */
   public Viewport(float left, float top, float percentWidth, float percentHeight) {
      this.left = left;
      this.top = top;
      this.right = this.left + percentWidth;
      this.bottom = this.top + percentHeight;
   }

   /**
    * Puts top and left at the largest value and bottom and right at the smallest, so the box is
    * empty and drawStrokes finds no overlap with it.
    */
   public void reset() {
      final float max = 2147483647.0F;
      final float min = -2147483648.0F;
      this.top = max;
      this.left = max;
      this.bottom = min;
      this.right = min;
   }

   /**
    * Keeps top fixed and moves only bottom; setWidth below does the same with left and right.
    */
   public void setHeight(float percentHeight) {
      this.bottom = this.top + percentHeight;
   }


   public void setWidth(float percentWidth) {
      this.right = this.left + percentWidth;
   }

}
