/*
 * Pairs an index with a target series that isVisibleAt defers to.
 */
package com.zennolia.xsrmservice.chart;

public class Link
{
    public int     index;
    public ChartSeries target;

    public Link(int index)
    {
        this.index = index;
    }
}
