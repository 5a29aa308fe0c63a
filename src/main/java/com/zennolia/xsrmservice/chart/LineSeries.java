/*
 * Draws a type 17 series as copies of the first template path in ScoreStats.bars, scaled to 70%
 * and placed in the lower half of the area that RenderLayers.fillBounds supplies. In render mode
 * 3, draw builds the strokes once through buildSeries. That method either hands the gap between
 * two type 6 neighbours to buildSeriesRange, or places one shape, adds extra copies when scale is
 * above 1 and horizontal lines when scale is at most 0.5. Copy offsets are cached in RenderLayers
 * under sortKey and rank plus multiples of 480, so later builds reuse them. Other render modes use
 * ScaledNode.draw.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class LineSeries extends ScaledNode
{
	
	/**
	 * The line lies below series.area at y = bottom + (num + 1) * lineHeight: bottom 100,
	 * lineHeight 5, num 2 gives y 115. series.area must already hold the placed shape's box.
	 */
	protected void addSegment(LineSeries series, int num, double lineHeight, Stroke parent)
	{
		double y = series.area.bottom + lineHeight + (num * lineHeight);
		double x1 = series.area.left;
		double x2 = series.area.right;
		// Horizontal line across the area
		PolylineShape line = new PolylineShape();
		Point2D p = new Point2D();
		p.x = x1;
		p.y = y;
		line.matrix.includePoint(x1, y);
		line.points.add(p);
		p = new Point2D();
		p.x = x2;
		p.y = y;
		line.matrix.includePoint(x2, y);
		line.points.add(p);
		parent.bounds.includeBox(line.matrix);
		parent.children.add(line);
	}
	
	protected boolean buildSeries(RenderLayers layers)
	{
		int rank = this.rank;
		
		if (scale > 1.0)
		{
			ChartSeries m0 = null;
			ChartSeries m1 = null;
			
			String key = sortKey + "|" + depth / 4;
			NodeSearcher index = layers.indexByKey.get(key);
			if (index != null)
			{
				double x = bounds.left;
				
				// Preceding node on the same rank among the items.
				ChartSeries p1 = index.findPrevious(x, rank, index.items);
				
				// Preceding node on the same rank among the pending nodes.
				ChartSeries p2 = index.findPrevious(x, rank, index.pending);
				
				// p1 alone, or p2 alone, is used as is. When both exist, the one reaching further
				// right wins, and a tie goes to p1. When neither exists, the finished list is
				// searched with rank -1.
				if (p1 != null && p2 == null)
				{
					m0 = p1;
				}
				else
					if (p1 == null && p2 != null)
					{
						m0 = p2;
					}
					else
						if (p1 != null && p2 != null)
						{
							m0 = (p1.bounds.right >= p2.bounds.right) ? p1 : p2;
						}
						else
							if (p1 == null && p2 == null)
							{
								m0 = index.findPrevious(x, -1, index.finished);
							}
			}
			
			// When m0 is found and both neighbours are type 6, the gap between them is handed
			// to buildSeriesRange.
			m1 = layers.findNode(this, rank);

			// Only when both neighbours are type 6 does the range layout replace everything below.
			if (m0 != null && m1 != null && m0.typeId == 6 && m1.typeId == 6)
			{
				buildSeriesRange(layers, m0.bounds.right, m1.bounds.left);
				return true;
			}
		}

		// A fresh reset box lets the first includeBox set every edge.
		bounds = new BoundingBox();
		bounds.reset();

		List<PathHolder> virtuals = ScoreStats.bars;

		PathHolder template = virtuals.get(0);
		BoundingBox area = new BoundingBox();
		area.reset();
		layers.fillBounds(sortKey, depth, area);

		// build stroke
		this.children = new ArrayList<Stroke>();

		// With no layers, children stays an empty list, so draw does not call the build again.
		if (this.layers.size() == 0)
		{
			return true;
		}
		
		Stroke baseStroke = this.layers.get(0);

		Stroke tailSegment = new Stroke();
		tailSegment.copyFrom(baseStroke);

		PathShape c = new PathShape();
		Matrix2 orig = new Matrix2(origin);
		// spacing is a quarter of the area's lower half, and the shape sits in the middle of that
		// half: top 0 and bottom 40 give centerY 20, spacing 5 and translateY 30.
		double spacing = (area.bottom - area.centerY()) / 4.0;

		orig.translateY = (area.bottom + area.centerY()) / 2.0 -  0;

		orig.scaleX *= 0.7;
		orig.scaleY *= 0.7;

		PathShape.appendTransformed(c, template.path, orig);

		// Sets the field, not the local area. addSegment reads this field, so the line segments
		// below are positioned from the placed shape.
		this.area = new BoundingBox(c.matrix);
		transform2 = new Matrix2(orig);

		// Caches this shape's x offset under its own rank.
		layers.putCachedValue(sortKey, this.rank, orig.translateX);

		tailSegment.showBounds = true;
		tailSegment.bounds.includeBox(c.matrix);
		tailSegment.children.add(c);
		bounds.includeBox(tailSegment.bounds);
		
		children.add(tailSegment);

		if (scale <= 0.5)
		{
			BoundingBox innerBounds = new BoundingBox();
			innerBounds.reset();
			layers.fillBounds(sortKey, depth, innerBounds);
			
			// The marker's first layer supplies the line stroke, drawn at double width.
			ChartSeries marker = layers.findMarker(sortKey, depth);
			spacing = (innerBounds.bottom - innerBounds.centerY()) / 4.0;
			Stroke tremTail = new Stroke();
			tremTail.copyFrom(marker.layers.get(0));
			tremTail.strokeWidth *= 2.0;
			
			addSegment(this, 0, spacing, tremTail);
			
			// One more line for each halving of the scale below 0.5.
			int segCount = (int)(Math.log10((int)(0.5 / scale)) / 0.3010299956639812);
			for (int n = 1; n < segCount + 1; n++)
			{
				addSegment(this, n, spacing, tremTail);
			}
			bounds.includeBox(tremTail.bounds);
			children.add(tremTail);
		}
		
		if (scale > 1.0)
		{
			// Scale 3 gives 2 copies. distance splits the gap from this shape's right edge to the
			// next same-rank node's left edge into count + 1 parts: a gap of 90 with 2 copies
			// gives 30.
			int targetInstanceCount = (int)(scale - 1.0);
			ChartSeries finalInstance = layers.findNode(this, rank);
			if (targetInstanceCount > 0 && finalInstance != null)
			{
				Stroke clone = new Stroke();
				clone.copyFrom(tailSegment);
				double xx = finalInstance.bounds.left;
				double distance = (xx - (this.area.right)) / (targetInstanceCount + 1);
				
				for (int i = 0; i < targetInstanceCount; i++)
				{
					c = new PathShape();
					Matrix2 m = new Matrix2(orig);

					// Reuse the offset cached for this rank, or compute and cache it.
					double xNew = layers.getCachedValue(sortKey, this.rank + ((i + 1) * 480));
					// -1 marks an offset that is not yet cached. The key for copy i is rank + (i +
					// 1) * 480, so each copy has its own cache slot.
					if (xNew == -1)
					{
						// The assignment both moves the copy and yields the value that is cached.
						double offsetNew = (m.translateX += (i + 1) * distance + 1.5 * spacing);
						layers.putCachedValue(sortKey, this.rank + ((i + 1) * 480), offsetNew);
					}
					else
					{
						m.translateX = xNew;
					}
					PathShape.appendTransformed(c, template.path, m);
					clone.bounds.includeBox(c.matrix);
					clone.children.add(c);
				}
				children.add(clone);
			}
		}
		
		return true;
	}
	
	/**
	 * Places (int) scale shapes in all: one in tailSegment and the rest in a second stroke. They
	 * start at the primary node on this rank if there is one, and otherwise are spread between x0
	 * and x1.
	 */
	protected boolean buildSeriesRange(RenderLayers layers, double x0, double x1)
	{
		bounds = new BoundingBox();
		bounds.reset();
		
		List<PathHolder> virtuals = ScoreStats.bars;
		
		PathHolder template = virtuals.get(0);
		BoundingBox area = new BoundingBox();
		area.reset();
		layers.fillBounds(sortKey, depth, area);
		
		// build stroke
		this.children = new ArrayList<Stroke>();
		
		if (this.layers.size() == 0)
		{
			return true;
		}
		
		Stroke baseStroke = this.layers.get(0);
		
		Stroke tailSegment = new Stroke();
		tailSegment.copyFrom(baseStroke);
		
		PathShape c;
		Matrix2 orig = new Matrix2(origin);
		
		double spacing = (area.bottom - area.centerY()) / 4.0;
		int targetInstanceCount = (int)scale;
		
		int rank = this.rank;
		DataSeries target = null;
		// The scan stops at the first rank above this one, so it relies on primaryNodes being
		// ordered by ascending rank.
		for (int n = 0; n < layers.primaryNodes.size(); n++)
		{
			DataSeries series = (DataSeries)layers.primaryNodes.get(n);
			if (series.rank == rank)
			{
				target = series;
				break;
			}
			if (series.rank > rank)
			{
				break;
			}
		}
		
		Stroke clone;
		if (target == null)
		{
			// No primary node on this rank: spread the shapes between x0 and x1.
			double offset = x0;
			// With x0 100, x1 200, three shapes and spacing 5, distance is 25 and epsilon 10. The
			// first shape goes to 115, and the copies go to 140 and 165.
			double epsilon = spacing * 2;
			double distance = (x1 - offset) / (targetInstanceCount + 1);
		
			c = new PathShape();
			
			Matrix2 m = new Matrix2(orig);
			
			m.translateX = offset + distance - epsilon;
			
			m.translateY = (area.bottom + area.centerY()) / 2.0 -  0;
			
			m.scaleX *= 0.7;
			m.scaleY *= 0.7;
			PathShape.appendTransformed(c, template.path, m);
			tailSegment.bounds.includeBox(c.matrix);
			tailSegment.children.add(c);
			this.area = new BoundingBox(c.matrix);
			transform2 = new Matrix2(m);
			
			bounds.includeBox(tailSegment.bounds);
			tailSegment.showBounds = true;
			children.add(tailSegment);
			
			// The copies take their style from baseStroke, not from tailSegment.
			clone = new Stroke();
			clone.copyFrom(baseStroke);
			
			for (int i = 1; i < targetInstanceCount; i++)
			{
				c = new PathShape();
				m = new Matrix2(orig);

				// Reuse the offset cached for this rank, or compute and cache it.
				double xNew = layers.getCachedValue(sortKey, this.rank + ((i) * 480));
				if (xNew == -1)
				{
					double offsetNew = (m.translateX = offset + ((i + 1) * distance) - epsilon);
					layers.putCachedValue(sortKey, this.rank + ((i) * 480), offsetNew);
				}
				else
				{
					m.translateX = xNew;
				}
				m.translateY = (area.bottom + area.centerY()) / 2.0 -  0;
				m.scaleX *= 0.7;
				m.scaleY *= 0.7;
				PathShape.appendTransformed(c, template.path, m);
				clone.bounds.includeBox(c.matrix);
				clone.children.add(c);
			}
		}
		else
		{
			// A primary node on this rank: start at its left edge.
			c = new PathShape();
			Matrix2 m = new Matrix2(orig);
			
			m.translateX = target.bounds.left;
			
			m.translateY = (area.bottom + area.centerY()) / 2.0 -  0;
			
			m.scaleX *= 0.7;
			m.scaleY *= 0.7;
			PathShape.appendTransformed(c, template.path, m);
			tailSegment.bounds.includeBox(c.matrix);
			tailSegment.children.add(c);
			this.area = new BoundingBox(c.matrix);
			transform2 = new Matrix2(m);
			
			bounds.includeBox(tailSegment.bounds);
			tailSegment.showBounds = true;
			children.add(tailSegment);
			
			double offset = target.bounds.right;
			// The gap from the target's right edge to x1 is split into count parts, and each copy
			// is placed 2 * spacing left of its split point.
			double distance = (x1 - offset) / targetInstanceCount;
			
			clone = new Stroke();
			clone.copyFrom(baseStroke);
			for (int i = 1; i < targetInstanceCount; i++)
			{
				c = new PathShape();
				m = new Matrix2(orig);

				// Reuse the offset cached for this rank, or compute and cache it.
				double xNew = layers.getCachedValue(sortKey, this.rank + ((i) * 480));
				if (xNew == -1)
				{
					double offsetNew = (m.translateX = offset + i * distance - spacing * 2);
					layers.putCachedValue(sortKey, this.rank + ((i) * 480), offsetNew);
				}
				else
				{
					m.translateX = xNew;
				}
				m.translateY = (area.bottom + area.centerY()) / 2.0 -  0;
				m.scaleX *= 0.7;
				m.scaleY *= 0.7;
				PathShape.appendTransformed(c, template.path, m);
				clone.bounds.includeBox(c.matrix);
				clone.children.add(c);
			}
			
		}
		// The copy stroke is added even when scale is below 2 and it holds no shapes.
		bounds.includeBox(clone.bounds);
		children.add(clone);
		
		return true;
	}

	public LineSeries(int li)
	{
		super(li, 17);
	}

	@Override
	public void draw(Canvas c, Paint p, Matrix2 parent, SumCursor scorePanel, RenderLayers nodes)
	{

		// Each draw clears the drawn bounds and transform before rendering, and the strokes are
		// built only while children is null.
		if (RenderConfig.renderMode == 3)
		{
			drawBounds.reset();
			tempBounds.reset();
			transform = null;

			boolean created = true;
			
			if (children == null)
			{
				created = buildSeries(nodes);

				
			}
			
			if (children != null)
			{
				int segCount = children.size();
				for (int n = 0; n < segCount; n++)
				{
					Stroke s = children.get(n);
					s.drawAnimated(c, p, this, style, parent, scorePanel);
				}
			}

			// A failed build clears children so that the next draw tries again.
			if (!created)
			{
				children = null;
			}
		}
		else
		{
			super.draw(c, p, parent, scorePanel, nodes);
		}
	}

	/**
	 * Visibility at a rank is decided only by resolveFlag.
	 */
	@Override
	public boolean isVisibleAt(int targetOrder)
	{
		return(resolveFlag(targetOrder));
	}
}
