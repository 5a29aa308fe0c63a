/*
 * A 2D affine transform with identity defaults: x' = scaleX·x + skewX·y + translateX and y' =
 * skewY·x + scaleY·y + translateY.
 */
package com.zennolia.xsrmservice.chart;

public class Matrix2{
	public double scaleX= 1.0;
	public double skewY= 0.0;
	public double skewX= 0.0;
	public double scaleY= 1.0;
	public double translateX= 0.0;
	public double translateY= 0.0;

	public Matrix2(){
	}

	public Matrix2(Matrix2 source){
		scaleX= source.scaleX;
		skewY= source.skewY;
		skewX= source.skewX;
		scaleY= source.scaleY;
		translateX= source.translateX;
		translateY= source.translateY;
	}

	public double transformX(double x, double y){
		return scaleX * x + skewX * y + translateX;
	}

	public double transformY(double x, double y){
		return skewY * x + scaleY * y + translateY;
	}

	public Point2D transform(Point2D source){
		Point2D target= new Point2D();
		target.x= scaleX * source.x + skewX * source.y + translateX;
		target.y= skewY * source.x + scaleY * source.y + translateY;

		return target;
	}

	//只撤销缩放和平移，不处理斜切
	public Point2D inverseTransform(Point2D source){
		Point2D target= new Point2D();
		target.x= (source.x - translateX) / scaleX;
		target.y= (source.y - translateY) / scaleY;
		return target;
	}

	/**
	 * Overwrites the scale and skew entries with a pure rotation, discarding any earlier scale but
	 * keeping translation; angle π/2 gives scaleX 0, skewY 1, skewX -1 and sends (1, 0) to (0, 1).
	 */
	public void setRotation(double angle){
		scaleX= Math.cos(angle);
		skewY= Math.sin(angle);
		skewX= -skewY;
		scaleY= scaleX;
	}
}
