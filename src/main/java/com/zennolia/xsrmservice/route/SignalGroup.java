/*
 * Groups chart series lists under string keys and runs bulk operations over them. Most methods
 * walk every list in itemsByKey and every series in it. They either forward flag changes to each
 * SeriesList and report whether any list changed, or copy order and expanded state between linked
 * series. Other methods derive values from the series: maxScore scores the distinct layout groups
 * that collectNodes gathers, applyPrimary writes a width into the shared RenderConfig.defaultSize,
 * and recomputeAverage sets duration and enabled from the centres of group labels. HashMap
 * iteration order is unspecified, so where a method keeps the first or last match, which series
 * wins can vary.
 */
package com.zennolia.xsrmservice.route;

import com.zennolia.xsrmservice.pitch2.NoteTable;
import com.zennolia.xsrmservice.chart.ChartSeries;
import com.zennolia.xsrmservice.chart.DataSeries;
import com.zennolia.xsrmservice.chart.LayoutGroup;
import com.zennolia.xsrmservice.chart.RenderConfig;
import com.zennolia.xsrmservice.chart.ScoreStats;
import com.zennolia.xsrmservice.chart.SeriesList;
import com.zennolia.xsrmservice.chart.SplitLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignalGroup {
    public int startIndex = -1;
    public int endIndex = -1;
    /**
     * The full constructor sets this to endIndex, while the no-arg constructor leaves it at -1.
     */
    public int currentIndex = -1;
    public long stamp;
    /**
     * recomputeAverage overwrites this with the truncated average of the label centres.
     */
    public int duration = 0;
    public int offset = 0;
    public int kind = -1;
    public ChartSeries primaryNode = null;
    public double weight = 0.0;
    public double level = 0.0;
    public int rowA = -1;
    public int rowB = -1;
    public int columnIndex = -1;
    /**
     * Every bulk method iterates this map; setFlaggedKeys also resolves each key to a NoteTable
     * index by name.
     */
    public Map<String, SeriesList> itemsByKey = new java.util.HashMap<>();
    public Map<String, SeriesList> altItemsByKey = new java.util.HashMap<>();
    public double scale;
    /**
     * recomputeAverage clears this first and sets it again only when at least one layout group was
     * counted.
     */
    public boolean enabled = true;
    public String label;
    /**
     * Bit 1 raises the base overflow score in maxScore, and bits 2 and 4 are tested by the helpers
     * below.
     */
    public int flags;

    public SignalGroup() {
    }

    public SignalGroup(int startIndex, int endIndex, int duration, int offset, int kind, String label, double weight, double level, int flags) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.duration = duration;
        this.offset = offset;
        this.kind = kind;
        this.label = label;
        this.weight = weight;
        this.level = level;
        this.flags = flags;
        this.currentIndex = this.endIndex;
    }

    /**
     * 按id设置分组开关
     */
    public boolean setIntFlag(int groupId, boolean value) {
        // setSecondaryByGroup runs on every list even after one reports a change, so all lists are
        // updated before the combined result is returned; an empty map gives false.
        boolean changed = false;
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            if (entry.getValue().setSecondaryByGroup(groupId, value)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean setFlagInt(boolean value, int flag) {
        boolean changed = false;
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            // As in setIntFlag, no list is skipped once a change has been seen.
            if (entry.getValue().setGroupFlag(value, flag)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean setFlaggedKeys(boolean value, int flag, Set<Integer> set) {
        boolean changed = false;
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            // Because of the short circuit, setGroupFlag runs only for keys whose NoteTable index
            // is in the set; every other list is left untouched.
            if (set.contains(Integer.valueOf(NoteTable.getShared().getIndexByName(entry.getKey()))) && entry.getValue().setGroupFlag(value, flag)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean hasLinkedNode() {
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            SeriesList value = entry.getValue();
            int size = value.series.size();
            for (int i = 0; i < size; i++) {
                // Returns at the first series found with a parent, so an empty map or lists
                // without parents give false.
                if (value.series.get(i).getParent() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean clearFlaggedKeys(int groupId, boolean value) {
        boolean changed = false;
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            // The given value is passed as it is to setPrimaryByGroup for each list, and the
            // method returns true if any list changed.
            if (entry.getValue().setPrimaryByGroup(groupId, value)) {
                changed = true;
            }
        }
        return changed;
    }

    public List<LayoutGroup> collectNodes() {
        java.util.ArrayList arrayList = new java.util.ArrayList();
        HashSet hashSet = new HashSet();
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            SeriesList value = entry.getValue();
            int size = value.series.size();
            for (int i = 0; i < size; i++) {
                // The HashSet removes repeated owners while the list keeps the order they were
                // first seen in; null owners are skipped.
                LayoutGroup layoutGroup = value.series.get(i).primaryRule.owner;
                if (layoutGroup != null && !hashSet.contains(layoutGroup)) {
                    arrayList.add(layoutGroup);
                    hashSet.add(layoutGroup);
                }
            }
        }
        return arrayList;
    }

    /**
     * 返回主key（起止索引与rowA）
     */
    public String primaryKey() {
        // For example, startIndex 3, endIndex 7 and rowA 2 give "3|7|2"; unset fields show as -1.
        return "" + this.startIndex + "|" + this.endIndex + "|" + this.rowA;
    }

    /**
     * 返回副key（起止索引与rowB）
     */
    public String secondaryKey() {
        return "" + this.startIndex + "|" + this.endIndex + "|" + this.rowB;
    }

    public boolean hasFlagBit4() {
        // With flags 6 both bit helpers return true; with flags 1 neither does.
        return (this.flags & 4) == 4;
    }

    public boolean hasFlagBit2() {
        return (this.flags & 2) == 2;
    }

    /**
     * 返回最大匹配分数
     */
    public double maxScore() {
        // Starts at 0, so with no layout groups, or only non-group ones, the result is 0.
        double best = 0.0;
        for (LayoutGroup group : collectNodes()) {
            double score = 0.0;
            if (group.isGroup()) {
                // The cast assumes that any group reporting isGroup() is a SplitLayout.
                SplitLayout splitLayout = (SplitLayout) group;
                int size = splitLayout.nodes.size();
                int i = 0;
                while (true) {
                    if (i >= size) {
                        break;
                    } else if (splitLayout.nodes.get(i).isSelected()) {
                        // Any selected node gives the group a score of 1.0, however many are
                        // selected.
                        score = 1.0;
                        break;
                    } else {
                        i++;
                    }
                }
                if (splitLayout.overflow.size() > 0) {
                    // Example: with level 2 and flag bit 1 set, the base is 1.0; two selected
                    // overflow entries raise it to 3.0, which beats the node score of 1.0.
                    double overflowScore = this.level > 3.0 ? 2.0 : (this.flags & 1) == 0 ? 0.0 : 1.0;
                    int size2 = splitLayout.overflow.size();
                    for (int j = 0; j < size2; j++) {
                        if (splitLayout.overflow.get(j).isSelected()) {
                            overflowScore += 1.0;
                        }
                    }
                    score = Math.max(score, overflowScore);
                }
            }
            if (score > best) {
                best = score;
            }
        }
        return best;
    }

    /**
     * 计算并保存默认尺寸
     */
    public boolean applyPrimary() {
        double measure;
        String currentLabel = this.label;
        // A null, empty or "N" label returns false and leaves defaultSize unchanged.
        if (currentLabel == null || currentLabel.length() <= 0 || this.label.equals("N")) {
            return false;
        }
        ChartSeries chartSeries = null;
        // 每个列表取第一个类型为12的节点，最后找到的生效
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            SeriesList value = entry.getValue();
            int size = value.series.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                ChartSeries candidate = value.series.get(i);
                if (candidate.typeId == 12) {
                    chartSeries = candidate;
                    break;
                }
                i++;
            }
        }
        // If no series has typeId 12, the method returns false without writing anything.
        if (chartSeries == null) {
            return false;
        }
        if (this.level > 3.0 && RenderConfig.renderMode == 0) {
            // A width of 86 becomes 60 when level is above 3 in render mode 0.
            measure = (chartSeries.tempBounds.width() * 30.0) / 43.0;
        } else {
            measure = chartSeries.tempBounds.width();
        }
        double size = measure;
        if (RenderConfig.renderMode == 3) {
            // In mode 3 the type-12 series is cast to DataSeries, and its labelKey must be
            // non-empty for substring(0, 1) to succeed.
            String labelKey = ((DataSeries) chartSeries).labelKey;
            double factor = 1.0d;
            String substring = labelKey.substring(0, 1);
            Integer index = ScoreStats.pitchOffsets.get(substring);
            // A first character missing from pitchOffsets leaves the factor at 1.0, so the width
            // is used unscaled.
            if (index != null) {
                factor = ScoreStats.spacings.get(index.intValue()).doubleValue();
            }
            size *= factor;
        }
        // This is a static shared by all groups, so whichever group calls last sets it.
        RenderConfig.defaultSize = size;
        return true;
    }

    public boolean propagateValues() {
        boolean changed = false;
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            SeriesList value = entry.getValue();
            int size = value.series.size();
            for (int i = 0; i < size; i++) {
                ChartSeries chartSeries = value.series.get(i);
                ChartSeries parent = chartSeries.getParent();
                // Order is copied only together with a change in expanded state; a child that
                // already matches the parent's state keeps its own order even if it differs.
                if (parent != null && chartSeries.isExpanded() != parent.isExpanded()) {
                    chartSeries.order = parent.order;
                    chartSeries.setExpanded(parent.isExpanded());
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * 标记主节点
     */
    public boolean setBitsOnly(boolean highlighted) {
        Iterator<Map.Entry<String, SeriesList>> it = this.itemsByKey.entrySet().iterator();
        ChartSeries chartSeries = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            SeriesList value = it.next().getValue();
            int size = value.series.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                ChartSeries candidate = value.series.get(i);
                if (candidate.typeId == 12) {
                    chartSeries = candidate;
                    break;
                }
                i++;
            }
            // Unlike applyPrimary, this stops at the first list that holds a type-12 series, so
            // the earliest match found is the one highlighted.
            if (chartSeries != null) {
                break;
            }
        }
        if (chartSeries == null) {
            return false;
        }
        chartSeries.setHighlighted(highlighted);
        return true;
    }

    public void collectChanged(Set<Integer> set) {
        for (Map.Entry<String, SeriesList> entry : this.itemsByKey.entrySet()) {
            SeriesList value = entry.getValue();
            int size = value.series.size();
            for (int i = 0; i < size; i++) {
                ChartSeries chartSeries = value.series.get(i);
                // Walks the whole previous chain and compares each link against the starting
                // series, not against the neighbour just updated.
                for (ChartSeries previous = chartSeries.getPrevious(); previous != null; previous = previous.getPrevious()) {
                    // A link whose expanded state differs takes both the order and the expanded
                    // state of the starting series.
                    if (previous.isExpanded() != chartSeries.isExpanded()) {
                        previous.order = chartSeries.order;
                        previous.setExpanded(chartSeries.isExpanded());
                        if (set == null) {
                            continue;
                        }
                    } else if (!previous.isExpanded() || !chartSeries.isExpanded() || previous.order == chartSeries.order) {
                        continue;
                    } else {
                        previous.order = chartSeries.order;
                        // A null set still lets the change happen; only the collection of sortKeys
                        // is skipped.
                        if (set == null) {
                            continue;
                        }
                    }
                    // Only the sortKeys of links that were actually changed reach the set.
                    set.add(Integer.valueOf(previous.sortKey));
                }
            }
        }
    }

    /**
     * Recomputes the note's x (duration, what LinkState.getBestIndex reads) as the average centre
     * of its drawn glyph groups.
     */
    public void recomputeAverage() {
        // Cleared first so that, when no group qualifies, the group stays disabled and duration
        // keeps its previous value.
        this.enabled = false;
        HashSet hashSet = new HashSet();
        double totalX = 0.0;
        Iterator<Map.Entry<String, SeriesList>> it = this.itemsByKey.entrySet().iterator();
        while (it.hasNext()) {
            SeriesList value = it.next().getValue();
            int size = value.series.size();
            for (int i = 0; i < size; i++) {
                ChartSeries chartSeries = value.series.get(i);
                // Pinned series are skipped; each group counts once.
                if (!chartSeries.isPinned()) {
                    LayoutGroup layoutGroup = chartSeries.primaryRule.owner;
                    // Groups whose label bounds have not been set add nothing to the total and are
                    // not counted.
                    if (layoutGroup != null && !hashSet.contains(layoutGroup) && layoutGroup.labelBounds.isSet()) {
                        totalX += layoutGroup.labelBounds.centerX();
                        hashSet.add(layoutGroup);
                    }
                }
            }
        }
        // The divisor is the number of distinct groups counted, not the number of series.
        int count = hashSet.size();
        if (count > 0) {
            // Truncates: centres 10 and 15 give 12.
            this.duration = (int) (totalX / count);
            this.enabled = true;
        }
    }

    @Override
    public String toString() {
        // SignalGroup extends no class here, so this returns Object's default text of class name
        // and hash code.
        return super.toString();
    }
}
