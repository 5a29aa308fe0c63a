package com.zennolia.xsrmservice.chart;

import java.util.Comparator;

class ZOrderComparator implements Comparator
{
	// Orders by scale, then by rank.
	@Override
	public int compare(Object obj1, Object obj2)
	{
		ScaledNode e1 = (ScaledNode)obj1;
		ScaledNode e2 = (ScaledNode)obj2;
		int diff;
		
		if (e1.scale == e2.scale)
		{
			diff = e1.rank - e2.rank;
		}
		else
		{
			// The smaller scale orders first: 1.0 vs 1.5 gives -1.
			// Any difference in scale decides the order.
			diff = (e1.scale < e2.scale) ? -1 : 1;
		}
		
		return(diff);
	}

	ZOrderComparator(SceneRenderer owner)
	{
	}
}
