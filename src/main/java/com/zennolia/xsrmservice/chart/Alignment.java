/*
 * Shifts a series' later layers horizontally so they sit a fixed on-screen distance to the right
 * of layer 0, then draws through the base series. draw does the spacing once per instance, after
 * the host is clean, and rebuilds bounds as the union of all layers. adjustOffset moves the whole
 * series left when its right extent passes host.left.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Alignment extends ChartSeries {  
    /**
     * Set after the first clean-host draw, even with fewer than two layers, so the spacing is
     * never applied twice.
     */
    private boolean adjusted = false;  

    public Alignment(int type) {
        super(type, 6);                   
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 transform, SumCursor host, RenderLayers scene) {
        if (!host.dirty && !adjusted) {
            int count = layers.size();

            if (count > 1) {
                bounds.reset();

                Stroke stroke = layers.get(0);                                         
                bounds.includeBox(stroke.bounds);                                      

                Stroke other = layers.get(1);
                double testDelta = other.bounds.centerX() - stroke.bounds.centerX();
                // Screen distance between the centers of layers 0 and 1.
                double phase = testDelta * transform.scaleX;                      
        
                double width = scale(stroke.strokeWidth);
                double extra = scale(other.strokeWidth);                
                // Example: centers 0 and 2 with scaleX 10 give phase 20, and scaled widths 4 and 6
                // give a threshold of 4.8 + 2 + 3 = 9.8, so delta is (9.8 - 20) / 10 = -1.02 data
                // units.
                double passThreshold = extra * 0.8 + width / 2 + extra / 2;
                double delta = (passThreshold - phase) / transform.scaleX;

                // Every later layer moves by the same delta, so the layers keep their placement
                // relative to each other.
                for (int i = 1; i < count; i++) {                        
                    stroke = layers.get(i);                                                   
                    stroke.translate(delta);
                    bounds.includeBox(stroke.bounds);
                }    
            }  
            
            adjusted = true;  
        }

        super.draw(canvas, paint, transform, host, scene);                   
    }

    @Override
    public void adjustOffset(Matrix2 transform, SumCursor host, RenderLayers scene) {
        // Right edge plus half the scaled width of layer 1, or of layer 0 when it is alone and has
        // several children. Any excess over host.left shifts the series left by that amount in
        // data units.
        double extent = drawBounds.right;
        Stroke stroke;
        double width;
        int count = layers.size();

        if (count > 1) {
            stroke = layers.get(1);
            width = scale(stroke.strokeWidth);
            extent += width / 2;
        }
        else if (count == 1) {
            stroke = layers.get(0);
            if (stroke.children.size() > 1) {
                width = scale(stroke.strokeWidth);
                extent += width / 2;
            }
        }

        if (extent > host.left)
            shift((host.left - extent) / transform.scaleX);
    }
}
