/*
 * A drawable piece that owns a bounding box in matrix; draw does nothing here, and clone copies
 * the box so a clone can be moved on its own.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Part implements Cloneable
{
	public BoundingBox matrix;
	public int order;

	public Part()
	{
		matrix= BoundingBox.empty();
	}

	/**
	 * Shifts only the left and right edges; top and bottom stay unchanged.
	 */
	public void translate(double xOffset)
	{
		BoundingBox box= this.matrix;
		box.left += xOffset;
		box.right += xOffset;
	}

	public void translateBy(double xOffset, double yOffset)
	{
		this.matrix.shift(xOffset, yOffset);
	}

	public void draw(Canvas canvas, Paint paint, Matrix2 matrix)
	{
	}

	public void transform(Matrix2 matrix)
	{
		this.matrix.transform(matrix);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		Part local= (Part)super.clone();
		local.matrix= (BoundingBox)matrix.clone();
		return local;
	}
}
