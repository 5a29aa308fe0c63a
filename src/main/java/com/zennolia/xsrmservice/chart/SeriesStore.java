/*
 * Keeps a flat list of builders and a sparse map of series collections. assignIndices walks the
 * collections in key order and numbers each builder in a row with nonzero density. It copies
 * bounds from the matching entry of linedUpMeasures, appends the builder to items and re-keys the
 * row by the new number. putRange then registers an element with a span of items, and reset clears
 * the list, the map and the flags.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SeriesStore
{
	public List<ChartBuilder> items; // flat index
	public SparseArray<SeriesCollection> bucketMap; // sparse index
	public boolean flags[];

	/**
	 * The range is inclusive, so start 2 and end 4 touch three items. Nothing happens when start
	 * or end is not below the item count. Each item stores the element under its id, so a repeated
	 * id replaces the earlier one.
	 */
	public void putRange(GroupElement e, int start, int end)
	{
		// Register the element with every item in the range.
		int count = items.size();
		if (count == 0) { return; }
		if ( !(start < count && end < count)) { return; }
		for (int n = start; n <= end; n++)
		{
			items.get(n).objects.put(e.id, e);
		}
	}

	/**
	 * The number runs across all collections, so linedUpMeasures needs an entry for every counted
	 * builder. items is appended to, not cleared, so a fresh numbering needs reset first. The
	 * total is returned.
	 */
	public int assignIndices(List<ChartBuilder> linedUpMeasures)
	{
		int checkpoint = 0;
		for (int n = 0, count = bucketMap.size(); n < count; n++)
		{
			SeriesCollection set = bucketMap.valueAt(n);
			List<ChartBuilder> items = this.items;
			for (int n2 = 0, lineCount = set.series.size(); n2 < lineCount; n2++)
			{
				ElementCache buckets2 = set.series.valueAt(n2);
				if (buckets2.density == 0) { continue; }

				int layersInRow = buckets2.layers.size();
				List<ChartBuilder> lineArrayList = new ArrayList<ChartBuilder>();

				ChartBuilder m;
				BoundingBox bb;
				for (int n3 = 0; n3 < layersInRow; n3++)
				{
					m = buckets2.layers.valueAt(n3);
					m.seriesCount = checkpoint;
					bb = linedUpMeasures.get(checkpoint).bounds;
					m.bounds.left = bb.left;
					m.bounds.top = bb.top;
					m.bounds.right = bb.right;
					m.bounds.bottom = bb.bottom;
					checkpoint++;
					lineArrayList.add(m);
					items.add(m);
				}
				// The row is cleared and refilled so that its builders become keyed by their new
				// numbers.
				buckets2.layers.clear();
				for (int n3 = 0; n3 < layersInRow; n3++)
				{
					m = lineArrayList.get(n3);
					buckets2.layers.put(m.seriesCount, m);
				}
			}
			
			set.markHits();
		}
		return checkpoint;
	}


	public SeriesStore()
	{
		super();
		bucketMap = new SparseArray<SeriesCollection>();
		items = new ArrayList<ChartBuilder>();
		flags = new boolean[4];
	}

	public void reset()
	{
		bucketMap.clear();
		items.clear();
		for (int n = 0; n < flags.length; n++)
		{
			flags[n] = false;
		}
	}

}
