/*
 * An axis-aligned rectangle whose top is its smallest y and bottom its largest, as includePoint
 * shows. It grows to cover points or other boxes, is moved by shift, and is mapped through a
 * Matrix2 by transform. reset and empty set inverted Integer limits so that the first include
 * replaces every edge, and isSet tells whether anything was included since.
 */
package com.zennolia.xsrmservice.chart;

import java.util.List;

public class BoundingBox implements Cloneable
{
  public double top = 0;
  public double right = 0;
  public double bottom = 0;
  public double left = 0;

	public double centerX()
	{
		return(left + right) / 2.0;
	}

	/**
	 * Each edge is checked on its own. On an empty() box the first point sets all four edges:
	 * including (3, 5) gives left = right = 3 and top = bottom = 5.
	 */
	public void includePoint(double x, double y)
	{
		if (x < left)
		{
			left = x;
		}
		if (y < top)
		{
			top = y;
		}
		if (x > right)
		{
			right = x;
		}
		if (y > bottom)
		{
			bottom = y;
		}
	}

	public void includeBox(BoundingBox b)
	{
		if (b.left < left)
		{
			left = b.left;
		}
		if (b.top < top)
		{
			top = b.top;
		}
		if (b.right > right)
		{
			right = b.right;
		}
		if (b.bottom > bottom)
		{
			bottom = b.bottom;
		}
	}

	/**
	 * Only the top-left and bottom-right corners go through m, and their images become the new
	 * edges directly without being re-sorted, so a matrix that flips an axis leaves left greater
	 * than right.
	 */
	public void transform(Matrix2 m)
	{
		double tLeft = m.transformX(left, top);
		double tTop = m.transformY(left, top);
		double tRight = m.transformX(right, bottom);
		double tBottom = m.transformY(right, bottom);
		left = tLeft;
		top = tTop;
		right = tRight;
		bottom = tBottom;
	}

	/**
	 * Copies s first, so s itself keeps its edges.
	 */
	public static BoundingBox transform(BoundingBox s, Matrix2 m)
	{
		BoundingBox d = new BoundingBox(s);
		d.transform(m);
		return(d);
	}

	public BoundingBox(double left, double top, double right, double bottom)
	{
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public BoundingBox()
	{
		super();
	}

	public BoundingBox(BoundingBox src)
	{
		super();
		left = src.left;
		top = src.top;
		right = src.right;
		bottom = src.bottom;
	}

	public double centerY()
	{
		return(top + bottom) / 2.0;
	}

	/**
	 * Subtracts the offsets, so shift(2, 0) moves a box with left 10 to left 8.
	 */
	public void shift(double x, double y)
	{
		left -= x;
		top -= y;
		right -= x;
		bottom -= y;
	}

	public double height()
	{
		return bottom - top;
		
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * The limits are inverted so any includePoint or includeBox replaces them; until then width
	 * and height are negative.
	 */
	public void reset()
	{
		left = top = Integer.MAX_VALUE;
		right = bottom = Integer.MIN_VALUE;
	}

	/**
	 * Only left is checked, so including another unset box keeps this one unset.
	 */
	public boolean isSet()
	{
		return(left != Integer.MAX_VALUE);
	}

	public double width()
	{
		return right - left;
	}

	public static BoundingBox empty()
	{
		return new BoundingBox(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * Widens db to cover the bounds of every series in the list; an empty list leaves db
	 * unchanged.
	 */
	public static void includeAll(List<ChartSeries> nodes, BoundingBox db)
	{
		int nodeCount = nodes.size();
		for (int n = 0; n < nodeCount; n++)
		{
			db.includeBox(nodes.get(n).bounds);
		}
	}
}
