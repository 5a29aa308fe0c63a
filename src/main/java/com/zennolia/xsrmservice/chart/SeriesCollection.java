/*
 * Keeps ElementCache entries in a SparseArray keyed by int id and creates them on demand, seeding
 * each new entry's scale from index. markHits records, for each cache with nonzero density, each
 * of its series into the objects map of every ChartBuilder in that cache whose bounds overlap the
 * series' bounds. getSpacing reads the spacing between the first two numbered entries.
 */
package com.zennolia.xsrmservice.chart;

import android.util.SparseArray;

public class SeriesCollection
{
    public int index;
    public SparseArray<ElementCache> series;

    /**
     * Overlap is strict on all four sides, so boxes that only touch are not recorded; entries are
     * keyed by series id, so a repeat overwrites.
     */
    public void markHits()
    {
        int seriesCount = this.series.size(); for (int i = 0; i < seriesCount; i++)
    {
        ElementCache elementCache = (ElementCache)this.series.valueAt(i);
        if (elementCache.density != 0)
        {
            int elementCount = elementCache.elements.size(); for (int j = 0; j < elementCount; j++)
        {
            ChartSeries chartSeries = (ChartSeries)elementCache.elements.valueAt(j);
            int rangeCount = elementCache.layers.size(); for (int k = 0; k < rangeCount; k++)
        {
            ChartBuilder chartBuilder = (ChartBuilder)elementCache.layers.valueAt(k);
            boolean intersects = (chartSeries.bounds.left < chartBuilder.bounds.right) && (chartSeries.bounds.right > chartBuilder.bounds.left) && (chartSeries.bounds.top < chartBuilder.bounds.bottom) && (chartSeries.bounds.bottom > chartBuilder.bounds.top);
            if (intersects)
            {
                chartBuilder.objects.put(chartSeries.id, chartSeries);
            }
        }
        }
        }
    }
    }

    public double getSpacing()
    {
        double spacing = 700.0D;

        int count = this.series.size();
        // Key 0 is left out of the count; with fewer than two other entries the default 700 is
        // returned, otherwise entries 1 and 2 are expected to exist.
        if (this.series.indexOfKey(0) >= 0) count--;
        if (count > 1)
        {
            ElementCache seriesA = (ElementCache)this.series.get(1);
            ElementCache seriesB = (ElementCache)this.series.get(2);
            spacing = seriesB.getLength(0) - seriesA.getLength(0);
        }
        return spacing;
    }

    public SeriesCollection()
    {
        this.index = 0;
        this.series = new SparseArray();
    }

    /**
     * A new entry takes the current index as its scale; changing index later leaves existing
     * entries untouched.
     */
    public ElementCache getOrCreateSeries(int id) {
        ElementCache series = (ElementCache)this.series.get(id, null);
        if (series == null)
        {
            series = new ElementCache(id);
            series.scale = this.index;
            this.series.put(id, series);
        }
        return series;
    }
}
