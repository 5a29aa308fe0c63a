/*
 * One path step of move, line or cubic type with three point slots; it is built from a command
 * letter, copied through a Matrix2, or deep-cloned.
 */
package com.zennolia.xsrmservice.chart;

public class PathCommand implements Cloneable {              
    public int type;            // 0 = M (move to), 1 = L (line to), 2 = C (cubic Bezier)
    public Point2D[] points = new Point2D[3];  

    /**
     * A letter other than M, L or C leaves type at its default 0, so the command acts as a move.
     */
    public PathCommand(String command) {
        if (command.equals("M")) type = 0;
        else if (command.equals("L")) type = 1;
        else if (command.equals("C")) type = 2;

        for (int i = 0; i < points.length; i++)
            points[i] = new Point2D();
    }

    public PathCommand(PathCommand from, Matrix2 transform) {
        this.type = from.type;
        // Only the points the type uses are transformed; the remaining slots stay at zero.
        int count = (type == 2) ? 3 : 1;
    
        for (int i = 0; i < points.length; i++)
            points[i] = new Point2D();
    
        for (int i = 0; i < count; i++) {
            Point2D point = from.points[i];
            points[i].x = transform.transformX(point.x, point.y);
            points[i].y = transform.transformY(point.x, point.y);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        PathCommand command = (PathCommand)super.clone();
        // A fresh array of cloned points keeps the copy from sharing any Point2D with this
        // command.
        command.points = new Point2D[3];

        for (int i = 0; i < points.length; i++) {
            Point2D from = points[i];                        
            command.points[i] = (Point2D)from.clone();
        }

        return command;
    }  
}
