/*
 * Keeps a track as an ordered list of segments with a parallel list of weights and running totals
 * of weight and duration. addPoint builds it one segment at a time. appendRoute and mergeRoute
 * absorb another route: they pool both routes' items, deal them back across this route's existing
 * segments by time gap, refit each segment, rebuild durations and mark the other route merged.
 * scale rescales frequency values in place, and checkThreshold sets the start and end flags from
 * the end segments' duration-to-weight ratios.
 */
package com.zennolia.xsrmservice.route;

import com.zennolia.xsrmservice.pitch.VoiceSegmenter;
import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.ArrayList;
import java.util.List;

public class Route {
    public int index = -1;                                      //暂未使用
    public List<Segment> points = new ArrayList<>();
    public List<Double> weights = new ArrayList<>();
    /**
     * These ids stay at -1 until addPoint sets all three to its code. A later appendRoute replaces
     * trackId and a later mergeRoute replaces sequence.
     */
    public int trackId = -1;
    public int sequence = -1;
    public int cursor = -1;
    public boolean windowed = false;                            // 当前实现未使用
    public boolean merged = false;                              // 标记已被合并到其他航迹
    public boolean locked = false;                              // 当前实现未使用
    public boolean startFlagged = false;                        //首段时长与权重之比低于阈值
    public boolean endFlagged = false;                          //末段时长与权重之比低于阈值
    public double totalWeight = 0.0f;                                 //累计权重
    public double totalDuration = 0.0f;                                 //累计时间

    /**
     * Multiplies every segment's fit value, baseline, means and level values, and each candidate's
     * freq and bias, by ratio. Ratios of 0.5, 2 and 0.25 also shift each item's rank by -12, +12
     * and -24, and any other ratio leaves rank unchanged.
     */
    public void scale(double ratio) {
        int count = this.points.size();
        for (int index = 0; index < count; index++) {
            Segment series = this.points.get(index);
            series.fitValue *= ratio;
            if (null != series.fitStats) {
                series.fitStats.mean *= ratio;
            }
            series.baseline *= ratio;
            if (null != series.stats) {
                series.stats.mean *= ratio;
            }
            List<Segment.Level> phases = series.levels;
            if (null != phases) {
                int phaseCount = phases.size();
                for (int offset = 0; offset < phaseCount; offset++) {
                    Segment.Level phase = phases.get(offset);
                    phase.value *= ratio;
                }
            }
            int eventCount = series.points.size();
            for (int offset = 0; offset < eventCount; offset++) {
                IdentifiedItem event = series.points.get(offset);
                PitchDetector.Candidate track = event.source;
                track.freq *= ratio;
                track.bias *= ratio;
                // These float literals are exact binary fractions, so each test matches a double
                // ratio of exactly that value.
                if (ratio == 0.5f) {
                    event.rank -= 12;
                } else if (ratio == 2f) {
                    event.rank += 12;
                } else if (ratio == 0.25f) {
                    event.rank -= 24;
                }
            }
        }
    }

    /**
     * Expects a non-empty route whose last segment holds at least one item.
     */
    public long lastTimestamp() {
        int count = this.points.size();
        Segment series = this.points.get(count - 1);
        List<IdentifiedItem> spikes = series.points;
        int spikeCount = spikes.size();
        IdentifiedItem lastSpike = spikes.get(spikeCount - 1);
        return lastSpike.timestamp;
    }

    public double firstValue() {
        Segment first = this.points.get(0);
        return first.firstValue();
    }

    public double lastValue() {
        int count = this.points.size();
        Segment series = this.points.get(count - 1);
        return series.lastValue();
    }

    /**
     * Absorbs path while keeping this route's segment count. path's items, including those of each
     * segment's next, enter the pool before this route's own items. avg is the combined duration
     * divided by this route's segment count, so 300 over 3 segments gives 100.
     */
    public void appendRoute(Route path) {
        this.totalDuration += path.totalDuration;
        double avg = this.totalDuration / this.points.size();
        List<IdentifiedItem> pool = new ArrayList<>();
        int count = path.points.size();
        for (int index = 0; index < count; index++) {
            Segment s = path.points.get(index);
            // path segments are marked pruned and unlinked, because their items now live in this
            // route.
            s.pruned = true;
            pool.addAll(s.points);
            if (s.next != null) {
                pool.addAll(s.next.points);
            }
            s.next = null;
        }
        count = this.points.size();
        for (int index = 0; index < count; index++) {
            Segment s = this.points.get(index);
            ChartBuilder.collectItems(s, pool);
            s.points.clear();
            s.next = null;
        }
        int poolCount = pool.size();
        // The pool must not be empty. Each later item opens the next segment when it lies at least
        // avg after the item that opened the current one, and otherwise joins the current segment.
        // The last segment takes all remaining items. With avg 100 and times 0, 40, 120, 150: 0
        // and 40 fill segment 0, 120 opens segment 1, and 150 joins it.
        long lastTime = pool.get(0).timestamp;
        long duration = 0;
        int slot = 0;
        Segment s = this.points.get(slot);
        s.points.clear();
        IdentifiedItem point = pool.get(slot);
        ChartBuilder.addItem(s, point);
        for (int idx = 1; idx < poolCount; idx++) {
            point = pool.get(idx);
            duration = point.timestamp - lastTime;
            if (duration >= avg && slot + 1 < count) {
                slot = slot + 1;
                s = this.points.get(slot);
                s.points.clear();
                ChartBuilder.addItem(s, point);
                lastTime = point.timestamp;
            } else {
                ChartBuilder.addItemWithBounds(s, point);
            }
        }
        // Each segment's duration is the gap to the next segment's startTime, and the last segment
        // gets what remains of totalDuration. With a total of 300 and starts 0 and 120, the two
        // durations are 120 and 180.
        double splitSum = 0.0;
        count = this.points.size();
        Segment start = this.points.get(0);
        start.refit(VoiceSegmenter.minFrames);
        for (int idx = 1; idx < count; idx++) {
            Segment end = this.points.get(idx);
            start.duration = end.startTime - start.startTime;
            splitSum += start.duration;
            end.refit(VoiceSegmenter.minFrames);
            start = end;
        }
        start.duration = (long) (this.totalDuration - splitSum);
        // appendRoute takes path's trackId, where mergeRoute takes its sequence.
        this.trackId = path.trackId;

        path.merged = true;
    }

    /**
     * Does the same redistribution as appendRoute, but pools this route's own items before path's.
     */
    public void mergeRoute(Route path) {
        this.totalDuration += path.totalDuration;
        double avg = this.totalDuration / this.points.size();
        List<IdentifiedItem> pool = new ArrayList<>();
        int count = 0;
        count = this.points.size();
        for (int index = 0; index < count; index++) {
            Segment s = this.points.get(index);
            ChartBuilder.collectItems(s, pool);
            s.points.clear();
            s.next = null;
        }
        count = path.points.size();
        for (int index = 0; index < count; index++) {
            Segment s = path.points.get(index);
            s.pruned = true;
            pool.addAll(s.points);
            if (s.next != null) {
                pool.addAll(s.next.points);
            }
            s.next = null;
        }
        count = this.points.size();
        int poolCount = pool.size();
        long lastTime = pool.get(0).timestamp;
        long duration = 0;
        int slot = 0;
        Segment s = this.points.get(slot);
        s.points.clear();
        IdentifiedItem point = pool.get(slot);
        ChartBuilder.addItem(s, point);
        for (int idx = 1; idx < poolCount; idx++) {
            point = pool.get(idx);
            duration = point.timestamp - lastTime;
            if (duration >= avg && slot + 1 < count) {
                slot = slot + 1;
                s = this.points.get(slot);
                s.points.clear();
                ChartBuilder.addItem(s, point);
                lastTime = point.timestamp;
            } else {
                ChartBuilder.addItemWithBounds(s, point);
            }
        }
        double splitSum = 0.0;
        count = this.points.size();
        Segment start = this.points.get(0);
        start.refit(VoiceSegmenter.minFrames);
        for (int idx = 1; idx < count; idx++) {
            Segment end = this.points.get(idx);
            start.duration = end.startTime - start.startTime;
            splitSum += start.duration;
            end.refit(VoiceSegmenter.minFrames);
            start = end;
        }
        start.duration = (long) (this.totalDuration - splitSum);
        this.sequence = path.sequence;

        path.merged = true;
    }

    /**
     * Appends a segment together with its weight, passed as duration, and adds both to the totals.
     * sequence, cursor and trackId all become code, so the latest addition wins.
     */
    public void addPoint(Segment series, int code, double duration) {
        this.points.add(series);
        this.weights.add(duration);
        this.totalWeight += duration;
        this.totalDuration += series.getDuration();
        sequence = code;
        this.cursor = code;
        this.trackId = code;
    }

    /**
     * A ratio below threshold sets the flag. Duration 30 over weight 60 gives 0.5, which is
     * flagged for threshold 0.6. A single segment sets both flags, and a zero weight with positive
     * duration gives infinity, which is never flagged.
     */
    public void checkThreshold(double threshold) {
        Segment s = this.points.get(0);
        double part = s.duration / this.weights.get(0);
        this.startFlagged = (part < threshold);
        int count = this.points.size();
        s = this.points.get(count - 1);
        part = s.duration / this.weights.get(count - 1);
        this.endFlagged = (part < threshold);
    }
}
