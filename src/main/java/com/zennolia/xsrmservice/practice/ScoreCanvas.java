/*
 * View that delegates its drawing to a SceneRenderer and draws nothing until one is set.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zennolia.xsrmservice.chart.SceneRenderer;

public class ScoreCanvas extends View {
    SceneRenderer renderer;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    Paint paint = new Paint(1);

    public ScoreCanvas(Context context) {
        super(context);
    }

    /**
     * Returns 0.0 without a renderer; otherwise it runs drawBackground with a null canvas and then
     * returns getSpan.
     */
    public double getDrawnWidth() {
        if (this.renderer == null) {
            return 0.0;
        }

        this.renderer.drawBackground(null, this.paint);
        return this.renderer.getSpan();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.renderer == null) {
            return;
        }

        this.renderer.drawBackground(canvas, this.paint);
    }

    public void setSvgScoreDrawer(SceneRenderer drawer) {
        this.renderer = drawer;
        // Each new renderer is reset to mode 0 and level 0 before being used.
        drawer.setMode(0);
        this.renderer.setLevel(0);
    }
}
