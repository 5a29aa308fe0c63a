/*
 * A chart builder type that adds nothing to its parent's construction.
 */
package com.zennolia.xsrmservice.chart;

public class RootCache extends ChartBuilder
{
	public RootCache(int pieceId)
	{
		super(pieceId);
	}
}
