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
			// The scale difference is multiplied by 10000 and truncated: 1.5 vs 1.0 gives 5000.
			// Differences under 0.0001 compare as equal.
			diff = (int)((e1.scale - e2.scale) * 10000.0);
		}
		
		return(diff);
	}

	ZOrderComparator(SceneRenderer owner)
	{
	}
}
