/*
 * Holds a stroke list, a StrokeRenderer and a dirty flag that is volatile, so other threads see
 * its changes.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.List;

public class DrawState {
   public volatile boolean dirty = false;
   public List<DoodleStroke> strokes;
   public StrokeRenderer renderer;

   public DrawState() {
      this.strokes = new ArrayList<DoodleStroke>();
      this.renderer = new StrokeRenderer();
   }
}
