/*
 * Draws a series whose first layer is clipped by a fixed ClipRegion and whose other layers use the
 * series style, each through drawAnimated. A dirty host falls back to the base draw.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Bracket extends ChartSeries { 
    public Bracket(int type) {
        super(type, 43);                   
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 transform, SumCursor host, RenderLayers scene) {
        drawBounds.reset();
        tempBounds.reset();
        
        this.transform = null;                                          

        if (host.dirty) {
            super.draw(canvas, paint, transform, host, scene);            
        }
        else {                                  
            int count = layers.size();

            // Requires at least one layer; an empty layers list throws here.
            Stroke stroke = layers.get(0);
            stroke.drawAnimated(canvas, paint, this, new ClipRegion(true, true, true, false), transform, host);

            for (int i = 1; i < count; i++) {
                stroke = layers.get(i);
                stroke.drawAnimated(canvas, paint, this, style, transform, host);
            }
        }
    }
}
