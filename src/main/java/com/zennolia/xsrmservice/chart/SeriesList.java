/*
 * Holds an ordered list of series without repeats and applies group bookkeeping across it.
 * setGroupFlag marks type-12 series with bit 8 and a group number; setPrimaryByGroup and
 * setSecondaryByGroup then set bits 4096 and 8192 on those in the chosen group, and resetFlags
 * clears all three bits and the group. The union methods merge bounds or drawBounds of series
 * without bit 2, the translated ones, into a box the caller supplies.
 */
package com.zennolia.xsrmservice.chart;

import java.util.ArrayList;
import java.util.List;

public class SeriesList
{
    public List<ChartSeries> series = new ArrayList();

    /**
     * Applies to every series, not just type 12.
     */
    public void resetFlags()
    {
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);
        series.setFlag(false, 8);
        series.setFlag(false, 4096);
        series.setFlag(false, 8192);
        series.order = 0;
    }
    }

    public void unionDrawBounds(BoundingBox drawBounds)
    {
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);
        if (!series.hasFlag(2))
        {
            drawBounds.includeBox(series.drawBounds);
        }
    }
    }

    /**
     * Returns true whenever any type-12 series exists, even if none is in the group; series
     * lacking bit 8 are left unchanged.
     */
    public boolean setPrimaryByGroup(int group, boolean state)
    {
        boolean foundAny = false;
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);
        if (series.typeId == 12)
        {
            if ((series.hasFlag(8)) && (series.order == group))
            {
                series.setFlag(state, 4096);
            }
            foundAny = true;
        }
    }

        return foundAny;
    }

    public void unionBounds(BoundingBox bounds)
    {
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);
        if (!series.hasFlag(2))
        {
            bounds.includeBox(series.bounds);
        }
    }
    }

    /**
     * Group number is written even when state is false, and clearing bit 8 also clears both group
     * marks.
     */
    public boolean setGroupFlag(boolean state, int group)
    {
        boolean foundAny = false;
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);

        if (series.typeId == 12)
        {
            series.order = group;
            series.setFlag(state, 8);
            if (!state)
            {
                series.setFlag(false, 4096);
                series.setFlag(false, 8192);
            }
            foundAny = true;
        }
    }

        return foundAny;
    }

    public boolean setSecondaryByGroup(int group, boolean state)
    {
        boolean foundAny = false;
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);
        if (series.typeId == 12)
        {
            if ((series.hasFlag(8)) && (series.order == group))
            {
                series.setFlag(state, 8192);
            }
            foundAny = true;
        }
    }

        return foundAny;
    }

    /**
     * A child takes its parent's order as it stands at that moment and is then marked with bit 8,
     * so later calls skip it; returns true if any series changed.
     */
    public boolean syncParents()
    {
        boolean updated = false;
        int count = this.series.size(); for (int i = 0; i < count; i++)
    {
        ChartSeries series = (ChartSeries)this.series.get(i);
        if ((series.getParent() != null) && (!series.hasFlag(8)))
        {
            series.order = series.getParent().order;
            series.setFlag(true, 8);
            updated = true;
        }
    }

        return updated;
    }

    /**
     * Skips a series already in the list, keeping each one at its first position.
     */
    public void addSeries(ChartSeries series) {
        if (!this.series.contains(series))
            this.series.add(series);
    }
}
