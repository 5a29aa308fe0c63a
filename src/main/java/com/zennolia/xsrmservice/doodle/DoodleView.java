/*
 * Draws a list of strokes for a viewport. DoodleLayout keeps two of these: one given the page's
 * saved strokes through setJCActionList, and one given the single stroke in progress through
 * setAction. As a CoordinateMapper it subtracts the viewport's left and top from stored points and
 * scales stored widths by pixelWidth; StrokeRenderer calls these back while drawing.
 */
package com.zennolia.xsrmservice.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View implements StrokeRenderer.CoordinateMapper {
    /**
     * The view's own list; setAction and setJCActionList replace its contents rather than append
     * to it.
     */
    List<DoodleStroke> strokes = new ArrayList<DoodleStroke>(); // 草图动作列表
    StrokeRenderer renderer;
    Viewport viewport;
    /**
     * Width in pixels used by scaleSize; strokes keep their width as a fraction of it.
     */
    int pixelWidth; // 当前View所属画布的宽度
    private WindowManager windowManager;
    private Matrix[] transformMatrices;

    public DoodleView(Context context, int width, int height) {
        super(context);
        renderer = new StrokeRenderer();
        setScreenSize(width, height);
        windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        transformMatrices =
                DoodleCallbacks.DisplayUtils.createViewRotationMatrices(windowManager);
    }


    private Matrix getTransformMatrix() {
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        return transformMatrices[rotation];
    }

    /**
     * 坐标映射，坐标转换
     * @param pointY
     * @return
     */
    @Override
    public float toLocalY(float pointY) {
        return pointY - viewport.top;
    }

    public void setScreenSize(int width, int height) {
        pixelWidth = width;
    }

    @Override
    public float toLocalX(float pointY) {
        return pointY - viewport.left;
    }

    @Override
    public float scaleSize(float width) {
        return width * pixelWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty list skips drawing; otherwise the viewport must be set, because toLocalX and
        // toLocalY read its fields.
        if (strokes.size() == 0) return;
        // 传入需要绘制的草图和可视区域来绘制View
        renderer.drawStrokes(this, canvas, strokes, this.viewport, null);
    }


    /**
     * Replaces the list with one snapshot of the builder; it is called on each move, so only the
     * latest state of the stroke is drawn.
     */
    public void setAction(DoodleStroke.StrokeBuilder action) {
        strokes.clear();
        DoodleStroke stroke = action.build();
        strokes.add(stroke);
    }

    /**
     * Wraps each page stroke in a new DoodleStroke inside this view's own list, so removing
     * strokes from the page list does not change what is drawn until the next call.
     */
    public void setJCActionList(List<DoodleStroke> doodleActions) {
        strokes.clear();
        for (int i = 0, n = doodleActions.size(); i < n; i++) {
            DoodleStroke action = doodleActions.get(i);
            DoodleStroke action2 = new DoodleStroke(action);
            strokes.add(action2);
        }
    }

    public void setViewport(final Viewport viewport) {
        this.viewport = viewport;
    }

}
