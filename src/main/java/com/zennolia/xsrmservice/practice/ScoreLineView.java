/*
 * A View that delegates all drawing to a SceneRenderer, pushing its construction-time level and
 * mode into each renderer it is given. When marked as the last view, it reports the renderer's
 * current type 1 or 2 to a Handler after every draw, as message 18 with the type in arg1.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.zennolia.xsrmservice.chart.SceneRenderer;

public class ScoreLineView extends View
{

    SceneRenderer renderer;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Handler handler = null;
    boolean lastView = false;
    int level = -1;
    int mode = -1;

    public ScoreLineView(Context context, int level, int mode)
    {
        super(context);
        this.level = level;
        this.mode = mode;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until setSvgScoreDrawer supplies a renderer.
        if(renderer == null)
            return;
        renderer.draw(canvas, paint);
        if(lastView)
        {
            int type = renderer.getCurrentType();
            // The handler is used without a null check, so setHandler must be called before
            // setLastView(true).
            if(type == 1 || type == 2){
                handler.sendMessage(handler.obtainMessage(18,type, 0));
            }
        }
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLastView(boolean lastView)
    {
        this.lastView = lastView;
    }

    public void setNoteInvisible(int index)
    {
        // Requires a renderer to have been set first.
        renderer.applyFilter(index);
    }

    public void setSvgScoreDrawer(SceneRenderer renderer)
    {
        this.renderer = renderer;
        // Mode and level are fixed at construction and reapplied to each renderer assigned here.
        this.renderer.setMode(mode);
        this.renderer.setLevel(level);
    }


}
