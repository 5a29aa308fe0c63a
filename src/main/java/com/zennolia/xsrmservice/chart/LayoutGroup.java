package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Base group accepts only type-17 nodes.
 */
public class LayoutGroup
{
	public List<ChartSeries> nodes;
	public ChartBuilder first;
	public ChartBuilder last;
	public double shift;
	public BoundingBox bounds;
	public BoundingBox dataBounds;
	public BoundingBox labelBounds;
	public Matrix2 clip = null;
	public boolean laidOut;
	public int type;
	public List<LayoutGroup> children;

	/**
	 * Moves horizontally only; shift accumulates the total offset.
	 */
	public void move(double x)
	{
		int nodeCount = nodes.size();
		for (int n = 0; n < nodeCount; n++)
		{
			ChartSeries e = nodes.get(n);
			e.shift(x);;
		}
		bounds.left += x;
		bounds.right += x;
		shift += x;
	}

	public LayoutGroup(int type)
	{
		super();
		this.type = type;
		nodes = new ArrayList<ChartSeries>();
		children = new ArrayList<LayoutGroup>();
		// Sentinel-empty boxes, so the first includeBox sets every edge.
		bounds = BoundingBox.empty();
		shift = 0;
		dataBounds = BoundingBox.empty();
		labelBounds = BoundingBox.empty();
		clip = null;
	}

	/**
	 * Extends the bounding box by the bounds of all nodes.
	 */
	public void updateBounds()
	{
		// Never resets bounds, so repeated calls only grow them.
		int nodeCount = nodes.size();
		for (int n = 0; n < nodeCount; n++)
		{
			ChartSeries e = nodes.get(n);
			bounds.includeBox(e.bounds);
		}
	}

	/**
	 * Adds node if applicable
	 * 
	 * @param e Graphical object to add.
	 */
	public void addNode(ChartSeries e)
	{
		switch (e.typeId)
		{
			case 17:
				nodes.add(e);
				break;
		}
	}

	/**
	 * Returns whether the first node is visible at the given rank,
	 * or false if there are no nodes.
	 */
	public boolean matches(int maxRank)
	{
		if (nodes.size() > 0)
		{
			ChartSeries e = nodes.get(0);
			return(e.isVisibleAt(maxRank));
		}
		else
		{
			return(false);
		}
	}

	public boolean isGroup()
	{
		return(false);
	}

	/**
	 * Retrieve first node in list or null if the list is empty.
	 */
	public ChartSeries firstNode()
	{
		ChartSeries e = null;
		if (nodes.size() > 0)
		{
			e = nodes.get(0);
		}
		return(e);
	}

	/**
	 * Needs at least one node: clip is taken from the first node's transform.
	 */
	public void recalc()
	{
		ChartSeries e;
		dataBounds.reset();
		labelBounds.reset();
		clip = null;
		for (int n = 0, nodeCount = nodes.size(); n < nodeCount; n++)
		{
			e = nodes.get(n);

			// Skip nodes whose draw bounds were never set
			if (e.drawBounds.isSet())
			{
				dataBounds.includeBox(e.drawBounds);
				labelBounds.includeBox(e.tempBounds);
			}
		}

		e = nodes.get(0);

		clip = e.transform;
	}
}
