/*
 * Records a type and an index; node and owner stay null until assigned.
 */
package com.zennolia.xsrmservice.chart;

public class LayoutSlot
{
	public int index;
	public int type;
	public ChartSeries node;
	public LayoutGroup owner;

	public LayoutSlot(int type, int index)
	{
		super();
		this.index = index;
		this.type = type;
	}

}
