/*
 * A layout group that sorts added nodes by type. The first type 11 becomes head, types 9, 22, 26
 * and 53 become leaf nodes, type 12 goes into nodes, and other types are dropped. updateBounds
 * moves stray nodes to overflow, grows the bounds, links type 26 leaves and the head to their
 * targets, and translates the other leaves and the overflow from the bounds. recalc adds the
 * head's drawn area.
 */
package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.List;

public class SplitLayout extends LayoutGroup
{
	public List<ChartSeries> overflow;
	public List<ChartSeries> leafNodes;
	public ChartSeries head = null;

	@Override
	public void addNode(ChartSeries node)
	{
		switch (node.typeId)
		{
			case 11:
				// Later type 11 nodes are ignored once a head is set.
				if (head == null)
				{
					head = node;
				}
				return;
			case 9:
			case 22:
			case 26:
			case 53:
				leafNodes.add(node);
				return;
			case 12:
				nodes.add(node);
				return;
		}
	}

	@Override
	public boolean isGroup()
	{
		return true;
	}

	public SplitLayout(int t)
	{
		super(t);
		overflow = new ArrayList<ChartSeries>();
		leafNodes = new ArrayList<ChartSeries>();
	}

	@Override
	public void updateBounds()
	{
		int nodeCount = nodes.size();
		if (nodeCount == 0) { return; }
		
		// A single node is never split off.
		if (nodeCount != 1)
		{
			if (head != null)
			{
				// Keep only the nodes on the head's side; the rest go to overflow.
				double divider = head.bounds.centerX();
				List<ChartSeries> newGraceNotes = new ArrayList<ChartSeries>();
				// With flag 1 the nodes left of the head's centre are kept; otherwise those right
				// of it are kept. A node exactly at the divider goes to overflow.
				if (head.hasFlag(1))
				{
					for (int n = 0; n < nodeCount; n++)
					{
						ChartSeries e = nodes.get(n);
						if (e.bounds.centerX() < divider)
						{
							newGraceNotes.add(e);
						}
						else
						{
							overflow.add(e);
						}
						
					}
				}
				else
				{
					for (int n = 0; n < nodeCount; n++)
					{
						ChartSeries e = nodes.get(n);
						if (e.bounds.centerX() > divider)
						{
							newGraceNotes.add(e);
						}
						else
						{
							overflow.add(e);
						}
						
					}
				}
				
				// nodes is replaced only when something was moved out and something remains.
				if (newGraceNotes.isEmpty())
				{
					overflow.clear();
				}
				else if (overflow.size() > 0)
				{
					nodes = newGraceNotes;
				}
				
			}
			else
			{
				// Group the nodes lying near the first node's x position.
				List<ChartSeries> leftOverk = new ArrayList<ChartSeries>();
				List<ChartSeries> leftNy = new ArrayList<ChartSeries>();
				
				double lastx = -1;
				double leftStart = -1;
				
				for (int n = 0; n < nodeCount; n++)
				{
					ChartSeries e = nodes.get(n);
					
					double x = e.bounds.centerX();
					
					if (lastx == -1)
					{
						leftOverk.add(e);
						lastx = x;
					}
					else
						if (Math.abs(x - lastx) < 10)
						{
							leftOverk.add(e);
						}
						else
						{
							if (leftStart == -1)
							{
								leftStart = x;
							}
							leftNy.add(e);
						}
				}
				if (leftOverk.size() > leftNy.size() && leftOverk.size() != nodes.size())
				{
					nodes = leftOverk;
					overflow = leftNy;
				}
				
			}
		}
		
		// Bounds are grown from the nodes that remain after the split, and then from the head.
		super.updateBounds();
		
		if (head != null)
		{
			bounds.includeBox(head.bounds);
		}

		nodeCount = leafNodes.size();
		for (int n = 0; n < nodeCount; n++)
		{
			ChartSeries e = leafNodes.get(n);
			
			// A type 26 leaf is linked to the head and merges its bounds, and it is skipped when
			// there is no head.
			if (e.typeId == 26)
			{
				if (head == null)
				{
					continue;
				}
				e.link = new Link(head.id);
				e.link.target = head;
				e.mergeBounds(head);
				
			}
			else
			{
				e.translate(bounds.left,  bounds.centerY());
			}
		}

		nodeCount = overflow.size();
		for (int n = 0; n < nodeCount; n++)
		{
			ChartSeries e = overflow.get(n);
			e.translate(bounds.left,  bounds.centerY());
		}
		
		if (head != null)
		{
			// The early return on an empty list guarantees a node here.
			ChartSeries firstInstance = nodes.get(0);

			head.link = new Link(firstInstance.id);
			head.link.target = firstInstance;
			head.mergeBounds(firstInstance);
			
		}
	}

	@Override
	public void recalc()
	{
		// The base recalc reads the first node, so at least one node must be present.
		super.recalc();
		
		if (head != null)
		{
			// The head is kept apart from the nodes, so add its drawn area here.
			dataBounds.includeBox(head.drawBounds);
		}
		
	}
}
