/*
 * Draws DoodleStroke data on a canvas: drawStrokes picks the strokes that overlap a viewport, and
 * drawStroke turns each one's stored points into a smoothed Path using the CoordinateMapper given
 * by the calling view. Points are mapped to view coordinates, chained with quadratic curves
 * through midpoints, and drawn as a path, or as a single dot when the stroke is too short to show
 * a line. Type 261 strokes use the eraser paint, others the pen paint.
 */
package com.zennolia.xsrmservice.doodle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.zennolia.xsrmservice.route.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class StrokeRenderer {

    /**
     * A null viewport draws every stroke; otherwise only strokes whose bounds overlap it, and each
     * stroke is drawn with a null matrix.
     */
    public void drawStrokes(CoordinateMapper mapper, final Canvas canvas, final List<DoodleStroke> strokes, final Viewport viewport, Matrix tran) {
        if (viewport == null) {
            for (int i = 0; i < strokes.size(); i++) {
                DoodleStroke stroke = strokes.get(i);
                drawStroke(mapper, canvas, stroke, null);
            }
        } else {
            for (int i = 0; i < strokes.size(); i++) {
                DoodleStroke stroke = strokes.get(i);
                Viewport bounds = stroke.bounds;
                // The inequalities are strict, so edges that only touch count as no overlap:
                // viewport right 1 and stroke left 1 skip the stroke.
                if (viewport.left < bounds.right && viewport.right > bounds.left && viewport.top < bounds.bottom && viewport.bottom > bounds.top) {
                    drawStroke(mapper, canvas, stroke, null);
                }
            }
        }
    }


    private void drawStroke(CoordinateMapper mapper, Canvas canvas, DoodleStroke data, Matrix tran) {
        Stroke stroke;
        stroke = new Stroke();
        int type = data.getType();
        stroke.eraser = type == 261; // 橡皮擦动作类型
        // The stored width is a fraction of the view width, turned into pixels by the mapper.
        float strokeWidth = mapper.scaleSize(data.getStrokeWidth());
        if (stroke.eraser) {
            stroke.eraserPaint.setColor(data.getPen());
            stroke.eraserPaint.setStrokeWidth(strokeWidth);
        } else {
            stroke.penPaint.setColor(data.getPen());
            stroke.penPaint.setStrokeWidth(strokeWidth);
        }

        List<List<Float>> points = data.getPoints();
        List<StrokePoint> strokePoints = new ArrayList<StrokePoint>();
        // Null points are treated as an empty stroke, which is then not drawn.
        int points_count = (points != null) ? points.size() : 0;
        if (points_count > 0) {
            for (int i = 0; i < points_count; i++) {
                List<Float> point = points.get(i);
                // Each point is a list of delta time, x and y; the delta is read, but StrokePoint
                // does not keep it.
                int deltaTime = point.get(0).intValue();
                float pointX = point.get(1).floatValue();
                float pointY = point.get(2).floatValue();
                pointX = mapper.toLocalX(pointX);
                pointY = mapper.toLocalY(pointY);
                // The start and end flags are combined, so a one-point stroke carries both.
                StrokePoint strokePoint = new StrokePoint(deltaTime, pointX, pointY, (i == 0 ? 1 : 0) | (i == points_count - 1 ? 2 : 0));

                strokePoints.add(strokePoint);
            }
        }

        stroke.points.addAll(strokePoints);

        final int len = stroke.points.size();
        // The first point starts the path; each later point becomes the control point of a curve
        // ending at the midpoint with the next point. Example: (0,0), (10,0), (20,10) gives
        // moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,15,5), so the path ends at the last midpoint.
        for (int i = 0; i < len; i++) {
            final StrokePoint point = stroke.points.get(i);
            if ((point.flags & 1) != 0) {
                stroke.path.moveTo(point.x, point.y);
                stroke.startX = point.x;
                stroke.startY = point.y;
            } else {
                final float midX = (stroke.lastX + point.x) / 2;
                final float midY = (stroke.lastY + point.y) / 2;
                stroke.path.quadTo(stroke.lastX, stroke.lastY, midX, midY);
            }
            stroke.lastX = point.x;
            stroke.lastY = point.y;
        }

        // Only a stroke whose last point has the end flag is drawn; points built above always set
        // it on the last point.
        if (len > 0) {
            final StrokePoint end = stroke.points.get(len - 1);
            final boolean isEndStroke = (end.flags & 2) != 0;
            if (isEndStroke) {
                // With fewer than 3 points and the end not moved from the start, as judged by
                // DoodleTouchHandler.isMoved, a dot is drawn instead of a path.
                final boolean dataEmpty = len < 3;
                final boolean effectlessStartXY = !DoodleTouchHandler.isMoved(end.x, end.y, stroke.startX, stroke.startY);
                final boolean effectlessLastXY = !DoodleTouchHandler.isMoved(end.x, end.y, stroke.lastX, stroke.lastY);
                final boolean noEffectivePoint = dataEmpty && effectlessStartXY && effectlessLastXY;
                if (noEffectivePoint) {
                    final float x = end.x;
                    final float y = end.y;
                    final Paint paint = stroke.eraser ? stroke.eraserPaint : stroke.penPaint;
                    // A dot with a negative coordinate is not drawn.
                    if (paint != null && x >= 0 && y >= 0) {
                        // save and restore keep the matrix from affecting later strokes on the
                        // same canvas.
                        if (tran != null) {
                            canvas.save();
                            canvas.setMatrix(tran);
                            canvas.drawPoint(x, y, paint);
                            canvas.restore();
                        } else {
                            canvas.drawPoint(x, y, paint);
                        }
                    }
                } else {
                    final Path path = stroke.path;
                    final Paint paint = stroke.eraser ? stroke.eraserPaint : stroke.penPaint;
                    if (path != null && paint != null) {
                        if (tran != null) {
                            canvas.save();
                            canvas.setMatrix(tran);
                            canvas.drawPath(path, paint);
                            canvas.restore();
                        } else {
                            canvas.drawPath(path, paint);
                        }
                    }
                }
                stroke.path.reset();
                stroke.lastX = stroke.startY = stroke.lastX = stroke.lastY = -1;
            }
        }
    }


    /**
     * Scratch state for drawing one stroke, made new on each drawStroke call: both paints, the
     * path and the running start and last coordinates.
     */
    private final static class Stroke { // 笔划

        private Paint penPaint = ViewUtils.createPaint(0); // 画笔
        private Paint eraserPaint = ViewUtils.createPaint(1); // 橡皮擦
        private boolean eraser; // 橡皮标识
        private Path path = new Path(); // 绘制路径
        private float startX; // 起点坐标
        private float startY;
        private float lastX; // 最后一个点的坐标
        private float lastY;
        private List<StrokePoint> points = new ArrayList<StrokePoint>(); // 笔划所包含的点
        @Override
        public String toString() {
            int count = 0;
            if (this.points != null) {
                count = this.points.size();
            }
            String s = super.toString();
            // Gives "Stroke", the hash part of the default string from "@", then "|" and the point
            // count.
            s = "Stroke" + s.substring(s.lastIndexOf("@")) + "|" + count;
            return s;
        }
    }


    /**
     * One mapped point; in flags, bit 1 marks the first point and bit 2 the last.
     */
    private final class StrokePoint { // 点的坐标
        float x; // 点的X轴坐标
        float y; // 点的Y轴坐标

        StrokePoint(int deltaTime, float pointX, float pointY, int flag) {
            x = pointX;
            y = pointY;
            flags = flag;
        }
        int flags; // 标识
    }

    /**
     * Implemented by the views: toLocalX and toLocalY map stored coordinates into the view, and
     * scaleSize turns a stored width fraction into pixels.
     */
    public interface CoordinateMapper {
        float toLocalX(float strokeWidth);

        float toLocalY(float strokeWidth);

        float scaleSize(float strokeWidth);
    }

}
