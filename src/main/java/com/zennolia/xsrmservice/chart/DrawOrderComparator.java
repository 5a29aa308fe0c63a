/*
 * Orders chart series for drawing. Lower rank comes first, and within one rank, series with flag
 * 1024 come before those without. Ties fall to the depth bucket depth/4. When both series carry
 * flag 1024, ties then fall to primaryRule.type, and last to seriesIndex. Both inputs must be
 * DataSeries, or the casts throw ClassCastException.
 */
package com.zennolia.xsrmservice.chart;

import java.util.Comparator;

final class DrawOrderComparator implements Comparator {

    @Override
    public int compare(final Object object, final Object object2) {
        ChartSeries node1 = (ChartSeries) object;
        ChartSeries node2 = (ChartSeries) object2;
        DataSeries m_rule_cloud = (DataSeries) node1;
        DataSeries m_rule_cloud_1 = (DataSeries) node2;
        int first = m_rule_cloud.rank;
        int second = m_rule_cloud_1.rank;
        if (first == second) {
            if (m_rule_cloud.hasFlag(1024) && !m_rule_cloud_1.hasFlag(1024))
                return -1;
            if (!m_rule_cloud.hasFlag(1024) && m_rule_cloud_1.hasFlag(1024))
                return 1;
            if (m_rule_cloud.hasFlag(1024) && m_rule_cloud_1.hasFlag(1024)) {
                // Depths share a bucket in groups of four: 9 and 11 both give 2 and tie, moving on
                // to the next key, while 8 and 12 give 2 and 3.
                first = m_rule_cloud.depth / 4;
                second = m_rule_cloud_1.depth / 4;
                if (first == second) {
                    first = m_rule_cloud.primaryRule.type;
                    second = m_rule_cloud_1.primaryRule.type;
                    if (first == second)
                        return m_rule_cloud.seriesIndex - m_rule_cloud_1.seriesIndex;
                }
            } else {
                first = m_rule_cloud.depth / 4;
                second = m_rule_cloud_1.depth / 4;
                if (first == second)
                    return m_rule_cloud.seriesIndex - m_rule_cloud_1.seriesIndex;
            }
        }
        // difference of the last keys compared
        return first - second;
    }
}
