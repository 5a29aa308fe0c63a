/*
 * Holds a closed outline of move, line and cubic commands in data coordinates and draws it as one
 * Android Path. Each added command widens matrix to cover its used points. transform, translateBy
 * and translate edit the stored points in place, while draw maps them through the given Matrix2
 * only for output. alignPoints moves interior points onto a clip x and rebuilds matrix from them.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

// Shape composed of line and Bezier segments
public class PathShape extends Part {    
    public List<PathCommand> commands = new ArrayList<>();

    /**
     * Reused Path object, reset at the start of every draw.
     */
    Path path = new Path();

    public PathShape() {
        order = 1;
    }

    /**
     * Copies each command of from, mapped through transform, into into; from is left unchanged.
     */
    public static void appendTransformed(PathShape into, PathShape from, Matrix2 transform) {
        int count = from.commands.size();
        for (int i = 0; i < count; i++) {
            PathCommand command = from.commands.get(i);
            into.addCommand(new PathCommand(command, transform));    
        }
    }

    public void addCommand(PathCommand command) {
        // A cubic adds all three of its points to the bounds; the other types add only the first.
        int pointCount = (command.type == 2) ? 3 : 1;       

        for (int i = 0; i < pointCount; i++) {
            Point2D point = command.points[i];                        
            matrix.includePoint(point.x, point.y);
        }

        commands.add(command);
    }

    public Point2D getControlPoint() {                                            
        if (commands.size() < 2) return null;
        // Third slot of the second command, which only a cubic fills from data; fewer than two
        // commands gives null.
        Point2D point = commands.get(1).points[2];
        return point;                                                    
    }
    
    public Point2D getStartPoint() {
        if (commands.size() == 0) return null;

        Point2D start = commands.get(0).points[0];
        return start;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix2 transform) {
        // Stored points stay in data space; each is mapped through transform and cast to float
        // only when it is added to the Path.
        path.reset();                                                                       
        int count = commands.size();

        for (int i = 0; i < count; i++) {
            PathCommand command = commands.get(i);

            switch (command.type) {                                   
                case 0: {
                    Point2D point = command.points[0];
                    float x = (float)transform.transformX(point.x, point.y);
                    float y = (float)transform.transformY(point.x, point.y);
                    path.moveTo(x, y);
                    break;                   
                }
                case 1: {
                    Point2D point = command.points[0];
                    float x = (float)transform.transformX(point.x, point.y);
                    float y = (float)transform.transformY(point.x, point.y);
                    path.lineTo(x, y);
                    break;                          
                }
                case 2: {
                    Point2D[] points = command.points;
                    float px1 = (float)transform.transformX(points[0].x, points[0].y);
                    float py1 = (float)transform.transformY(points[0].x, points[0].y);
                    float px2 = (float)transform.transformX(points[1].x, points[1].y);
                    float py2 = (float)transform.transformY(points[1].x, points[1].y);
                    float endX = (float)transform.transformX(points[2].x, points[2].y);
                    float endY = (float)transform.transformY(points[2].x, points[2].y);
                    path.cubicTo(px1, py1, px2, py2, endX, endY);
                    break;                          
                }                                                    
            }
        }
        // The path is always closed, so the last point joins the first.
        path.close();
        canvas.drawPath(path, paint);  
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        PathShape shape = (PathShape)super.clone();
        // The clone gets its own Path and command list, then receives a deep copy of every command
        // through addCommand.
        shape.path = new Path();
        shape.commands = new ArrayList<>();

        int count = commands.size();
        for (int i = 0; i < count; i++)
            shape.addCommand((PathCommand)commands.get(i).clone());

        return shape;
    }

    @Override
    public void transform(Matrix2 transform) {                                        // Transform data points
        matrix.transform(transform); 

        int count = commands.size();
        for (int i = 0; i < count; i++) {
            PathCommand command = commands.get(i);
            // All three slots are mapped, including ones the command type does not use.
            for (int j = 0; j < command.points.length; j++) {
                Point2D point = command.points[j];  
                double nx = transform.transformX(point.x, point.y);
                double ny = transform.transformY(point.x, point.y);
                point.x = nx;
                point.y = ny;                                 
            }                    
        }
    }

    @Override
    public void translateBy(double dx, double dy) {
        matrix.shift(dx, dy);

        int count = commands.size();
        for (int i = 0; i < count; i++) {
            PathCommand command = commands.get(i);                                                    
            for (int j = 0; j < command.points.length; j++) {
                // Points move by the negative of dx and dy.
                command.points[j].x -= dx;  
                command.points[j].y -= dy;                                
            }                    
        }
    }
    
    @Override
    public void translate(double delta) {
        int count = commands.size();
        for (int i = 0; i < count; i++) { 
            PathCommand command = commands.get(i);                                                                                          
            // Only x changes; a horizontal move leaves y untouched.
            for (int j = 0; j < command.points.length; j++)
                command.points[j].x += delta;
        }

        super.translate(delta);
    }
    
    public void alignPoints(double clip, double lowerX, double upperX) {
        matrix.reset();                                                     // Recomputed from the adjusted points

        // Collects the first point of each move and line command; cubic commands are left out of
        // both the slope and the rebuilt bounds.
        List<Point2D> points = new ArrayList<>();
        int count = commands.size();

        for (int i = 0; i < count; i++) {
            PathCommand command = commands.get(i);
            if (command.type == 2) continue;
            points.add(command.points[0]);
        }

        // Find the two smallest x positions
        double topX1 = -1;
        double topX2 = -1;

        count = points.size();
        for (int i = 0; i < count; i++) {
            double px = points.get(i).x;

            // Equal x values are skipped, so the two results are distinct. For x values 30, 10, 20
            // this gives topX1 10 and topX2 20.
            if (px != topX1 && px != topX2) {
                if (topX1 == -1) topX1 = px;
                else if (px < topX1) { topX2 = topX1; topX1 = px; }
                else if (topX2 == -1 || px < topX2) topX2 = px;
            }
        }

        // Using the smallest y at each of those positions, calculate slope
        double topY1 = -1;
        double topY2 = -1;

        for (int i = 0; i < count; i++) {
            Point2D point = points.get(i);                            
            double x = point.x;
            double y = point.y;

            if (x == topX1) {
                if (topY1 == -1 || y < topY1) topY1 = y;
            }
            else if (x == topX2 && (topY2 == -1 || y < topY2))
                topY2 = y;
        }
        // Example: lowest points (10, 20) and (30, 40) give slope (20 - 40) / (10 - 30) = 1.
        double slope = (topY1 - topY2) / (topX1 - topX2);               

        for (int i = 0; i < count; i++) {
            Point2D point = points.get(i);
            double x = point.x;
            double y = point.y;

            // Only points more than 1 unit inside both limits move. With lowerX 0, upperX 100 and
            // clip 15, the point (10, 20) becomes (15, 25); points at other x values keep their y.
            if (x - lowerX > 1 && upperX - x > 1) {  
                if (x == topX1) y += (clip - topX1) * slope;
                else if (x == topX2) y += (clip - topX2) * slope;
    
                x = clip;
                point.x = x;
                point.y = y;      
            }    

            // Every collected point, moved or not, is added to the bounds.
            matrix.includePoint(x, y);            
        } 
    }   
}
