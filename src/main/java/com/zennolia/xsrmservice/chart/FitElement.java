/*
 * A series that, in render mode 3, fits one stroke to a matching primary node and caches it in
 * results for later frames; other modes fall back to the parent draw. fitSegment takes the first
 * node of the primary rule's owner. It then picks the last primary node with the same slot, rank
 * and 1024 flag and no nonzero axis duration. It builds bands for that node and, when the node is
 * flagged, adds a curve below them.
 */
package com.zennolia.xsrmservice.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class FitElement extends ChartSeries
{
	public List<Stroke> results;

	public FitElement(int id)
	{
		super(id, 26);
	}

	protected boolean fitSegment(RenderLayers members)
	{
		if(primaryRule == null || primaryRule.owner == null)
			return false;

		ChartSeries head= primaryRule.owner.firstNode();
		if(head == null)
			return false;

		// Depths are grouped in fours, so depths 8 through 11 all fall in slot 2.
		int slot= head.depth/4, rank= head.rank;
		boolean connected= head.hasFlag(1024), match;

		DataSeries node= null, next;
		int count= members.primaryNodes.size();

		//取同一位置、同一等级中最后一个匹配的节点
		for(int i= 0; i < count; i++)
		{
			next= (DataSeries)members.primaryNodes.get(i);
			// Scanning stops at the first node ranked above the head, so later nodes are never
			// examined.
			if(next.rank > rank)
				break;

			match= (next.hasFlag(1024) == connected && next.depth/4 == slot);
			if(match && ((next.axis == null || next.axis.duration == 0) && next.rank == rank))
				node= next;
		}

		if(node== null)
			return false;

		ArrayList<DataSeries> path= new ArrayList<DataSeries>();
		path.add(node);

		this.bounds= new BoundingBox();
		bounds.reset();
		results= new ArrayList<Stroke>();
		Stroke stroke= buildBands(path, members);
		node= path.get(0);
		if(node.hasFlag(1024))
		{
			BoundingBox padding= new BoundingBox();
			padding.reset();
			members.fillBounds(node.sortKey, node.depth, padding);
			// A quarter of the distance from the padding centre to its bottom; with top 0 and
			// bottom 40 that is (40 - 20)/4 = 5.
			double height= (padding.bottom - padding.centerY())/4;
			double baseline= RenderLayers.maxDepth(path), displaceY= stroke.bounds.bottom;//基线高度
			baseline= (baseline > displaceY) ? baseline : displaceY;
			Part arc= buildCurve(new Point2D(stroke.bounds.centerX(), baseline + height), new Point2D(stroke.bounds.right, baseline + height + height), false, node.origin);
			stroke.addChild(arc);
		}

		bounds.includeBox(stroke.bounds);
		results.add(stroke);

		return true;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Matrix2 matrix, SumCursor staffRow, RenderLayers members)
	{
		boolean complete;
		if(RenderConfig.renderMode == 3)
		{
			drawBounds.reset();
			tempBounds.reset();
			this.transform= null;
			complete= true;
			if(results== null)
				complete= fitSegment(members);

			if(results != null)
			{
				int count= results.size();
				for(int i= 0; i < count; i++)
				{
					Stroke stroke= results.get(i);
					stroke.drawAnimated(canvas, paint, this, style, matrix, staffRow);
				}
			}

			// Leaving results null makes the next draw try fitting again.
			if(!complete)
				this.results= null;
		}
		else
			super.draw(canvas, paint, matrix, staffRow, members);
	}
}
