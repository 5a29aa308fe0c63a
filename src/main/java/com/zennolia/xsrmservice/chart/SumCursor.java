/*
 * Sums table key values between currentIndex and the position stored for a target key. Moving back
 * gives a negative sum: keys [3,5,7], current 1, position 3 give 12; position 0 gives −3.
 */
package com.zennolia.xsrmservice.chart;

public class SumCursor
{
    public IndexTable table;
    public double          scale;
    public int             count;
    public int             total;
    public boolean         dirty;
    /**
     * Horizontal limit adjustOffset keeps drawn right edges from crossing; count is the height the
     * highlight frame spans.
     */
    public int             left;
    public int currentIndex = -1;
    public int lastIndex = -1;

    public double sumAt(int targetIndex)
    {
        if (this.table == null) return 0;
        // Missing table or unknown key yields 0, as does a position equal to currentIndex.
        if (this.table.countByKey.indexOfKey(targetIndex) < 0) return 0;
        double sum = 0.0;
        int index = this.table.countByKey.get(targetIndex);
        if (index < this.currentIndex)
        {
            for (int i = this.currentIndex - 1; i >= index; --i)
            {
                sum -= (double)this.table.keys.get(i);
            }
        }
        else if (index > this.currentIndex)
        {
            for (int i = this.currentIndex; i < index; ++i)
            {
                sum += (double)this.table.keys.get(i);
            }
        }
        return sum;
    }

}
