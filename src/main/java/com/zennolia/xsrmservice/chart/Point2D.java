/*
 * Mutable x, y pair with a subtraction helper that returns a new point. Its shallow clone is a
 * full copy, since both fields are primitives.
 */
package com.zennolia.xsrmservice.chart;

public class Point2D implements Cloneable {                            
    public double x;
    public double y;

    public static Point2D subtract(Point2D left, Point2D right) {
        return new Point2D(left.x - right.x, left.y - right.y);
    }

    public Point2D() {
    
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public String toString() {
        // Returns Object's default identity text, not the coordinates.
        return super.toString();
    }    
}
