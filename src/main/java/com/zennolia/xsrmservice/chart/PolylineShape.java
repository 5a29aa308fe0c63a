/*
 * Open chain of points drawn as separate line segments between neighbours, with matrix grown by
 * each added point. transform, translateBy and translate change the stored points in place, while
 * draw maps them through the given Matrix2 only for output.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

// Shape composed of a sequence of lines
public class PolylineShape extends Part {    
    public List<Point2D> points = new ArrayList<>();

    public PolylineShape() {
        order = 2;
    }

    @Override
    public void translateBy(double dx, double dy) {
        matrix.shift(dx, dy);

        int count = points.size();
        for (int i = 0; i < count; i++) {
            Point2D point = points.get(i);
            // Points move by the negative of dx and dy, as in PathShape.translateBy.
            point.x -= dx;
            point.y -= dy;
        }
    }

    @Override
    public void transform(Matrix2 transform) {                                        // Transform data points
        matrix.transform(transform); 

        int count = points.size();
        for (int i = 0; i < count; i++) {
            Point2D point = points.get(i);
            double nx = transform.transformX(point.x, point.y);
            double ny = transform.transformY(point.x, point.y);
            point.x = nx;
            point.y = ny;                                 
        }
    }

    @Override
    public void translate(double delta) {
        int count = points.size();
        // Only x shifts here; the base translate then runs.
        for (int i = 0; i < count; i++)
            points.get(i).x += delta;

        super.translate(delta);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 transform) {
        // With fewer than two points, last is 0 or -1 and nothing is drawn. Unlike PathShape, the
        // chain is not closed.
        int last = points.size() - 1;

        for (int i = 0; i < last; i++) {
            Point2D from = points.get(i);
            Point2D to = points.get(i + 1);
            canvas.drawLine((float)transform.transformX(from.x, from.y), (float)transform.transformY(from.x, from.y),
                    (float)transform.transformX(to.x, to.y), (float)transform.transformY(to.x, to.y), paint);
        }
    }

    public void addPoint(Point2D point) {
        matrix.includePoint(point.x, point.y);
        points.add(point);
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        PolylineShape curve = (PolylineShape)super.clone();
        // A new list is filled through addPoint with cloned points, so the copy shares no Point2D
        // with this shape.
        curve.points = new ArrayList<>();

        int count = points.size();
        for (int i = 0; i < count; i++) {
            Point2D from = points.get(i);                        
            curve.addPoint((Point2D)from.clone());
        }

        return curve;
    }
}
