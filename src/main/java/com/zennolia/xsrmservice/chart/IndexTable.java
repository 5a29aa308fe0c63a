/*
 * Holds a scale starting at 1, an int-to-count map and a list of integer keys, all empty at
 * construction.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class IndexTable
{
	public int scale;
	public SparseIntArray countByKey;
	public List<Integer> keys;
	
	public IndexTable()
	{
		super();
		scale = 1;
		countByKey = new SparseIntArray();
		keys = new ArrayList<Integer>();
	}

}
