/*
 * Aligns a list of LinkState frames against a list of NoteCache samples by finding runs where each
 * frame matches the sample at a fixed offset, and records each run as a Track of Measurements.
 * matchFrames drives two passes. In the first, three-frame groups spaced three apart are located
 * among later frames and among samples, paired, classified by which groups agree, and handed to
 * buildChain. The chains are then grouped by offset and only the large groups are kept, after
 * which a frame-by-frame second pass fills the gaps. computeMatch scores one frame against one
 * sample and underlies both the candidate searches and chain growth, while recordChain updates the
 * shared used arrays, the assigned map and the offset statistics that later range and spacing
 * checks read.
 */
package com.zennolia.xsrmservice.tracking;

import android.util.Log;
import android.util.SparseArray;

import com.zennolia.xsrmservice.route.LinkState;
import com.zennolia.xsrmservice.route.Measurement;
import com.zennolia.xsrmservice.route.NoteCache;
import com.zennolia.xsrmservice.route.Sample;
import com.zennolia.xsrmservice.route.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The used arrays are sized once in the constructor, so the frame and sample lists must keep their
 * length while an instance is in use.
 */
public class TrackMatcher {
    /**
     * Sample sequence indexed by Measurement.frame; each entry is scored against a frame by
     * computeMatch.
     */
    protected List<NoteCache> samples;
    /**
     * Frame sequence indexed by Measurement.step; a chain's offset is step minus frame.
     */
    protected List<LinkState> frames;
    /**
     * Set to 1 for each frame index that belongs to a recorded chain; candidate searches skip such
     * frames. Left null when frames is null or empty.
     */
    protected int[] frameUsed;
    /**
     * Set to 1 for each sample index that belongs to a recorded chain; sample searches skip such
     * samples and start from the first entry still 0.
     */
    protected int[] sampleUsed;
    /**
     * Side mask handed to computeMatch and LinkState.sameAs: bit value 2 selects the secondary
     * side and 1 the primary, so 3 uses both.
     */
    protected int mode = 3;
    /**
     * Maps a frame index to the sample index it is anchored to; recordChain adds at most two
     * entries per chain, and the before/after lookups read it to bound where a new match may fall.
     */
    protected SparseArray<Integer> assigned = new SparseArray<>();
    protected List<Track> chains = new ArrayList<>();
    /**
     * Frame distance between the starts of the three groups of a window; classify and
     * clusterIndices derive their tolerances from it.
     */
    protected int spacing = 3;
    /**
     * Offset (step minus frame) of the most recently recorded chain, used as the expected frame
     * offset when pairing a sample candidate with a frame candidate.
     */
    protected int lastInterval;
    /**
     * Running sum and sum of squares of the change in offset between recorded chains, from which
     * recordChain derives the mean and population standard deviation used by the three-sigma
     * check.
     */
    protected double sumIntervals;
    protected double sumSquares;
    protected double meanInterval;
    protected double stdDevInterval;

    /**
     * Pairs a position, a frame or a sample index depending on which search produced it, with the
     * window group (0 to 2) it was found for.
     */
    public static class IndexPair {
        public int position;
        public int track;

        public IndexPair(int pos, int type) { position = pos; track = type; }

        @Override
        public boolean equals(Object obj) {
            // Equal only when both the position and the group match.
            return (obj instanceof IndexPair)
                    && position == ((IndexPair) obj).position && track == ((IndexPair) obj).track;
        }

        @Override
        public String toString() { return super.toString(); }
    }

    // 特征序列的匹配
    public boolean matchFrames() {
        // The constructor allocates frameUsed and sampleUsed only for non-empty lists, so these
        // early returns also keep the arrays from being read while null.
        if (frames == null || frames.size() == 0)
            return false;
        if (samples == null || samples.size() == 0)
            return false;

        boolean found = false;
        // Length rounded down to a multiple of three, less one group: 20 frames give 18 - 3 = 15,
        // and the first pass needs at least two groups (6) left.
        int size = frames.size() / 3 * 3 - 3;
        if (size >= 3 * 2) {
            spacing = 3;    // 滑窗中间相隔多少帧

            // Frames per group; each window holds three groups starting at slide, slide + 3 and
            // slide + 6.
            int trackSlide = 3;
            List<LinkState> group0 = new ArrayList<>();
            List<LinkState> group1 = new ArrayList<>();
            List<LinkState> group2 = new ArrayList<>();
            // Indexed by group number, so group k of the window is searched with track value k.
            List<LinkState>[] groups = new List[]{group0, group1, group2};
            // Flat list of pairs found in this window: even entries are sample pairs, odd entries
            // the frame pairs chosen for them.
            List<IndexPair> indices = new ArrayList<>();
            List<IndexPair> samplePos = new ArrayList<>();
            List<IndexPair> pos = new ArrayList<>();
            // Sample starts already paired in the current window, so two groups cannot claim the
            // same sample.
            Set<Integer> usedSamples = new HashSet<>();
            // Start frames of the window's own three groups; a pair is kept only if its frame is
            // one of these.
            Set<Integer> usedFrames = new HashSet<>();
            List<IndexPair>[] allIndices = new ArrayList[groups.length];    // 三组数据在分析过程中收集到的候选帧
            List<IndexPair>[] sampleIndices = new ArrayList[groups.length];
            SparseArray<List<IndexPair>>[] clusters = new SparseArray[sampleIndices.length];

            // The offset statistics restart on each call, while chains and lastInterval are not
            // reset here.
            sumIntervals = 0;
            sumSquares = 0;
            meanInterval = 0;
            stdDevInterval = 0;
            // 每一个滑窗，每隔3帧寻找匹配
            for (int slide = 0, nSize = size - trackSlide * 2; slide < nSize; slide += trackSlide) {
                // Only the first frame of each group is checked; the window is skipped when any
                // group start already belongs to a chain.
                if (frameUsed[slide] == 1 || frameUsed[slide + trackSlide] == 1
                        || frameUsed[slide + trackSlide * 2] == 1)     // 已经分配过
                    continue;

                int firstGroup = slide;
                int secondGroup = slide + trackSlide;
                int thirdGroup = slide + trackSlide * 2;

                // 构建三个组，用于匹配分析
                group0.clear(); group1.clear(); group2.clear();
                for (int filter = 0; filter < trackSlide; ++filter) {
                    // 构建一个滑窗的样本片段
                    group0.add(frames.get(firstGroup + filter));
                    group1.add(frames.get(secondGroup + filter));
                    group2.add(frames.get(thirdGroup + filter));
                }

                usedSamples.clear();
                usedFrames.clear();
                indices.clear();

                // 在三个滑窗中，分别寻找匹配
                for (int trackIndex = 0; trackIndex < trackSlide; trackIndex++) {
                    // Start frame of this group, which collectCandidates returns as its first
                    // candidate.
                    int position = slide + trackIndex * 3;
                    // 本窗的样本片段
                    List<LinkState> partial = groups[trackIndex];

                    usedFrames.add(position);
                    // 在当前测量滑窗中寻找尽可能多的模型位置
                    List<IndexPair> frameIndices = collectCandidates(partial, frames, position, trackIndex);
                    // 从上一个已分配的样本起，寻找第一个未使用的样本
                    int startIndex = lastAssignedBefore(position);
                    int sampleIndex = -1;
                    for (int i = startIndex; i < sampleUsed.length; i++) {
                        if (sampleUsed[i] == 0) {
                            sampleIndex = i;
                            break;
                        }
                    }

                    // This break leaves the group loop of this window only; the next window still
                    // runs.
                    if (sampleIndex == -1) {
                        // 如果已经没有可以匹配样本了，则终止
                        break;
                    }
                    // 从时间序列中寻找模型匹配
                    List<IndexPair> positions = collectSampleCandidates(partial, samples, sampleIndex, trackIndex);

                    if (positions.size() > 0 && frameIndices.size() > 0) {
                        // 样本和模型都找到了匹配，取第一个未使用的样本位置
                        IndexPair samplePos0 = null;
                        // Takes the earliest sample candidate not yet claimed by an earlier group
                        // of this window.
                        for (int i = 0, nCount = positions.size(); i < nCount; i++) {
                            if (!usedSamples.contains(positions.get(i).position)) {
                                samplePos0 = positions.get(i);
                                break;
                            }
                        }

                        if (samplePos0 != null) {
                            // 选择离位置最近的帧，组成一对
                            int diff = Integer.MAX_VALUE;
                            IndexPair diffI = null;
                            for (int i = 0, nCount = frameIndices.size(); i < nCount; i++) {
                                IndexPair pi = frameIndices.get(i);
                                int intervals = samplePos0.position + lastInterval - pi.position;
                                if (intervals < 0)
                                    intervals = -intervals;
                                if (intervals < diff) {
                                    diff = intervals;
                                    diffI = pi;
                                }
                            }

                            if (diffI != null) {
                                indices.add(samplePos0);
                                indices.add(diffI);
                                usedSamples.add(samplePos0.position);
                            }
                        }
                    }

                    // Kept per group for the cluster fallback below.
                    allIndices[trackIndex] = frameIndices;
                    sampleIndices[trackIndex] = positions;
                }

                // 从前到后检查匹配结果
                pos.clear();
                samplePos.clear();
                for (int i = 0, nCount = indices.size(); i < nCount; i += 2) {
                    if (usedFrames.contains(indices.get(i + 1).position)) {
                        samplePos.add(indices.get(i));
                        pos.add(indices.get(i + 1));
                    }
                }
                // 补齐三组
                padToThree(pos);
                padToThree(samplePos);
                // The result carries one bit per agreeing group: 7 all three, 3 the first two, 6
                // the last two, 5 the first and third, 0 none.
                int type = classify(pos, samplePos);
                // 没有匹配时，按簇重新选取匹配
                int maxCount = 0;
                SparseArray<List<IndexPair>> maxCluster = null;
                // When direct pairing fails, each group's frame and sample candidates are split
                // into runs of nearby positions and the runs are compared across groups.
                if (type == 0) {
                    for (int track = 0; track < 3; track++) {
                        List<IndexPair> p1 = allIndices[track];
                        List<IndexPair> p2 = sampleIndices[track];

                        SparseArray<List<IndexPair>> c1 = clusterIndices(p1);
                        SparseArray<List<IndexPair>> c2 = clusterIndices(p2);
                        // A group is usable only when its frame and sample candidates split into
                        // the same number of runs, so run k on one side can stand for run k on the
                        // other.
                        int count = c2.size();
                        // 只有当特征序列匹配群组数与样本组数一致才有效
                        if (c1.size() == count) {
                            // 选取簇数最多、首个簇最靠前的样本簇
                            if (maxCluster == null) {
                                // The first usable group with at least one run sets the baseline.
                                if (count > maxCount) {
                                    maxCount = count;
                                    maxCluster = c2;
                                }
                            } else {
                                // Key 0 holds the first run of each map; a later group replaces
                                // the choice if it has more runs or its first run starts at an
                                // earlier sample.
                                IndexPair i1 = maxCluster.get(0).get(0);
                                IndexPair i2 = c2.get(0).get(0);
                                if (count > maxCount || i2.position < i1.position) {
                                    maxCount = count;
                                    maxCluster = c2;
                                }
                            }
                        }

                        clusters[track] = c1;
                    }

                    // 如果定位到合适的簇，则选取各组匹配中，离第一个匹配最近的模型
                    if (maxCount > 1) {
                        indices.clear();
                        for (int track = 0; track < 3; track++) {
                            List<IndexPair> positions = sampleIndices[track];
                            SparseArray<List<IndexPair>> c1 = clusters[track];

                            if (positions.size() > 0) {
                                IndexPair mapper = positions.get(0);
                                // 在最大簇里，找到我的最邻近位置
                                int mapperDiff = Integer.MAX_VALUE;
                                int nearestKey = -1;
                                for (int i = 0, nCount = maxCluster.size(); i < nCount; i++) {
                                    IndexPair mp = maxCluster.valueAt(i).get(0);
                                    int distance = mapper.position - mp.position;
                                    if (distance < 0)
                                        distance = -distance;
                                    if (distance < mapperDiff) {
                                        nearestKey = maxCluster.keyAt(i);
                                        mapperDiff = distance;
                                    }
                                }
                                // Null when this group has fewer frame runs than the chosen key
                                // needs.
                                List<IndexPair> minCluster = c1.get(nearestKey, null);
                                if (minCluster != null) {
                                    IndexPair firstFrame = minCluster.get(0);
                                    indices.add(mapper);
                                    indices.add(firstFrame);
                                }
                            }
                        }

                        // The new pairs are filtered, padded and classified exactly as the direct
                        // ones were.
                        pos.clear();
                        samplePos.clear();
                        for (int i = 0, nCount = indices.size(); i < nCount; i += 2) {
                            if (usedFrames.contains(indices.get(i + 1).position)) {
                                samplePos.add(indices.get(i));
                                pos.add(indices.get(i + 1));
                            }
                        }
                        padToThree(pos);
                        padToThree(samplePos);
                        type = classify(pos, samplePos);
                        // A fallback pairing must also keep its change in offset within three
                        // standard deviations of the running mean: with mean 1 and deviation 0.5
                        // the range is -0.5 to 2.5. While both are still 0, only a change of
                        // exactly 0 passes.
                        if (type != 0) {
                            // 间隔偏离均值超过三倍标准差时放弃
                            double min = meanInterval - stdDevInterval * 3;
                            double max = meanInterval + stdDevInterval * 3;

                            int interval = 0;
                            if (pos.size() == 3 && pos.size() == samplePos.size()) {
                                int sample0 = samplePos.get(0).position;
                                int sample1 = samplePos.get(1).position;
                                int index0 = pos.get(0).position;
                                int index1 = pos.get(1).position;
                                // The offset is read from the first group for patterns that
                                // include it and from the second group for pattern 6; if the size
                                // check fails, interval stays 0.
                                if (type == 7 || type == 3 || type == 5) {
                                    interval = index0 - sample0;
                                } else if (type == 6) {
                                    interval = index1 - sample1;
                                }
                            }

                            double diff = interval - lastInterval;
                            if (diff > max || diff < min) {
                                type = 0;
                            }
                        }
                    }
                }

                // Chains are grown from the agreeing pairs in group order; a later pair is tried
                // only when the chain already built fails its spans check, and each pair must lie
                // in the sample range bounded by the neighbouring assigned frames.
                if (type != 0) {
                    // 匹配的位置，组成条件，去寻找对应的模型配置
                    int s1 = samplePos.get(0).position;
                    int s2 = samplePos.get(1).position;
                    int s3 = samplePos.get(2).position;
                    int i1 = pos.get(0).position;
                    int i2 = pos.get(1).position;
                    int i3 = pos.get(2).position;
                    // For 7, a chain built from the second pair replaces the first one, so the
                    // third pair is checked against the most recent chain.
                    if (type == 7) {
                        Track c1 = null;
                        Track c2 = null;
                        if (isInRange(s1, i1))
                            c1 = buildChain(s1, i1);
                        if (c1 == null || !c1.spans(s2, i2)) {
                            if (isInRange(s2, i2))
                                c2 = buildChain(s2, i2);
                            if (c2 != null)
                                c1 = c2;
                        }
                        if ((c1 == null || !c1.spans(s3, i3)) && isInRange(s3, i3)) {
                            buildChain(s3, i3);
                        }
                    } else if (type == 3) {
                        Track c1 = null;
                        if (isInRange(s1, i1))
                            c1 = buildChain(s1, i1);
                        if ((c1 == null || !c1.spans(s2, i2)) && isInRange(s2, i2))
                            buildChain(s2, i2);
                    } else if (type == 6) {
                        Track c1 = null;
                        if (isInRange(s2, i2))
                            c1 = buildChain(s2, i2);
                        if ((c1 == null || !c1.spans(s3, i3)) && isInRange(s3, i3))
                            buildChain(s3, i3);
                    } else if (type == 5) {
                        Track c1 = null;
                        if (isInRange(s1, i1))
                            c1 = buildChain(s1, i1);
                        if ((c1 == null || !c1.spans(s3, i3)) && isInRange(s3, i3))
                            buildChain(s3, i3);
                    }
                }
            }

            // Set whenever the first pass ran, even if no chain was built.
            found = true;
        }

        if (!found)
            return false;

        // 分析所有chains属性
        chains.sort(new ItemComparator());
        List<ItemGroup> groups1 = groupChains(chains);
        List<Track> maxChains = new ArrayList<>();
        // Keeps the chains of groups whose totalSize exceeds 9, falling back to a limit of 6 when
        // no group is that large.
        collectLongChains(groups1, 9, maxChains);
        if (maxChains.size() == 0) {
            collectLongChains(groups1, 6, maxChains);
        }

        // All usage is cleared and only the kept chains are recorded again, so chains from dropped
        // groups free their frames and samples for the second pass.
        for (int i = 0; i < frameUsed.length; i++)
            frameUsed[i] = 0;
        for (int i = 0; i < sampleUsed.length; i++)
            sampleUsed[i] = 0;

        assigned.clear();
        chains.clear();
        for (int i = 0, nSize = maxChains.size(); i < nSize; i++) {
            recordChain(maxChains.get(i));
        }

        // 对剩下未分配的帧，逐帧寻找匹配并构建链条
        size = frames.size() / 3 * 3 - 3;
        if (size >= 3 * 2) {
            int trackSlide = 3;
            List<LinkState> group0 = new ArrayList<>();
            for (int slide = 0; slide < size; slide++) {
                if (frameUsed[slide] == 0)  // 没有分配过
                {
                    group0.clear();
                    for (int filter = 0; filter < trackSlide; ++filter) {
                        // 构建一个滑窗的样本片段
                        group0.add(frames.get(slide + filter));
                    }

                    // 在当前测量滑窗中寻找尽可能多的模型位置
                    List<IndexPair> frameIndices = collectCandidates(group0, frames, slide, 0);
                    // 从上一个已分配的样本起，寻找第一个未使用的样本
                    int startIndex = lastAssignedBefore(slide);
                    int sampleIndex = -1;
                    for (int i = startIndex; i < sampleUsed.length; i++) {
                        if (sampleUsed[i] == 0) {
                            sampleIndex = i;
                            break;
                        }
                    }

                    // Here the break ends the whole second pass, not just this window.
                    if (sampleIndex == -1) {
                        // 如果已经没有可以匹配样本了，则终止
                        break;
                    }
                    List<IndexPair> positions = collectSampleCandidates(group0, samples, sampleIndex, 0);
                    if (positions.size() == 0) {
                        continue;
                    }

                    // 帧和样本都只有唯一候选时，直接认为可靠
                    boolean leading = frameIndices.size() == 1 && positions.size() == 1;
                    // The first frame candidate is slide, so these bound the sample range between
                    // the chains anchored before and after this window; the upper bound is
                    // exclusive.
                    int lastSample = lastAssignedBefore(frameIndices.get(0).position);
                    int nextSample = nextAssignedAfter(frameIndices.get(0).position);
                    // 找到第一个落在前后已分配样本之间的候选
                    int foundIndex = -1;
                    for (int i = 0; i < positions.size(); i++) {
                        IndexPair pair = positions.get(i);
                        if (pair.position < lastSample || pair.position >= nextSample)
                            continue;

                        foundIndex = i;
                        break;
                    }

                    int firstSample = -1;
                    if (foundIndex != -1) {
                        firstSample = positions.get(foundIndex).position;
                    }
                    // Otherwise the gap in samples since the previous anchor must match the gap in
                    // frames within two.
                    if (firstSample != -1 && (leading || isSpacingOk(firstSample, frameIndices.get(0).position, lastSample))) {
                        buildChain(firstSample, frameIndices.get(0).position);
                    }

                    // 从后向前寻找合理的最后一个
                    if (positions.size() > 1 && frameIndices.size() > 1) {
                        lastSample = frameIndices.get(frameIndices.size() - 1).position;
                        int startSample = lastAssignedBefore(lastSample);
                        nextSample = nextAssignedAfter(lastSample);
                        foundIndex = -1;
                        for (int i = positions.size() - 1; i >= 0; i--) {
                            IndexPair pair = positions.get(i);
                            if (pair.position < startSample || pair.position >= nextSample)
                                continue;

                            foundIndex = i;
                            break;
                        }

                        firstSample = -1;
                        if (foundIndex != -1) {
                            firstSample = positions.get(foundIndex).position;
                        }
                        // The spacing check is measured from startSample, the sample anchored
                        // before that frame.
                        if (firstSample != -1 && isSpacingOk(firstSample, lastSample, startSample)) {
                            buildChain(firstSample, lastSample);
                        }
                    }
                }
            }
        }

        // Chains recorded in the second pass are appended after the kept ones, so the list is
        // sorted again before returning.
        chains.sort(new ItemComparator());
        return chains.size() > 0;
    }

    /**
     * Rebuilds the list as three entries in group order 0, 1, 2, placing each entry by its track
     * value; a later entry with the same track replaces an earlier one and empty slots get
     * position -1. A list already of size 3 is returned unchanged.
     */
    protected void padToThree(List<IndexPair> pos) {
        int size = pos.size();
        if (size == 3)
            return;

        // 按组号补齐缺失的位置
        SparseArray<IndexPair> track = new SparseArray<>();
        for (int i = 0; i < size; i++) {
            IndexPair ip = pos.get(i);
            track.put(ip.track, ip);
        }

        pos.clear();
        for (int i = 0; i < 3; i++) {
            pos.add(track.get(i, new IndexPair(-1, i)));
        }
    }

    /**
     * Accepts a sample lying between the sample anchored before frameIndex (0 if none) and one
     * past the sample anchored after it (samples.size() if none), both ends inclusive; with
     * anchors frame 5 to sample 8 and frame 20 to sample 22, a pair at frame 12 accepts samples 8
     * to 23.
     */
    protected boolean isInRange(int sampleIndex, int frameIndex) {
        int startFrame = lastAssignedBefore(frameIndex);
        int endFrame = nextAssignedAfter(frameIndex);

        return sampleIndex >= startFrame && sampleIndex <= endFrame;
    }

    /**
     * Compares the samples skipped since lastSample with the frames skipped since the nearest
     * earlier assigned frame (or 0); they must differ by at most two. For sample 20 after sample
     * 10 the gap is 9, and for frame 30 after frame 19 it is 10, which lies between 6 and 12, so
     * it passes.
     */
    protected boolean isSpacingOk(int sampleIndex, int frameIndex, int lastSample) {
        // 找到前面一个索引
        int lastFrame = frameIndex - 1;
        for (; lastFrame >= 0; lastFrame--) {
            if (assigned.get(lastFrame, -1) == -1) {
                continue;
            }

            break;
        }

        if (lastFrame < 0)
            lastFrame = 0;
        int sampleLen = sampleIndex - lastSample - 1;
        int frameLen = frameIndex - lastFrame - 1;
        return frameLen > sampleLen - 3 && frameLen < sampleLen + 3;
    }

    /**
     * Arrays stay null for null or empty lists; matchFrames returns before reading them in that
     * case.
     */
    public TrackMatcher(List<LinkState> frames, List<NoteCache> samples, int mode) {
        this.frames = frames;
        if (frames != null && frames.size() > 0)
            frameUsed = new int[frames.size()];
        this.samples = samples;
        if (samples != null && samples.size() > 0)
            sampleUsed = new int[samples.size()];
        this.mode = mode;
    }

    /**
     * Expects sorted input and starts a new group whenever the offset rises or falls by more than
     * 3 from the previous chain. Offsets 10, 9, 7, 8 give steps -1 and -2, which stay in one
     * group, then +1, which opens a second group.
     */
    public static List<ItemGroup> groupChains(List<Track> chains) {
        List<ItemGroup> groups = new ArrayList<>();
        int size = chains.size();
        if (size == 0)
            return groups;

        Track chain = chains.get(0);
        int lastInterval = chain.diagonal;
        ItemGroup group = new ItemGroup();
        groups.add(group);
        group.add(chain);
        for (int i = 1; i < size; i++) {
            chain = chains.get(i);
            int interval = chain.diagonal - lastInterval;
            // 前后允许有3个点的误差
            if (interval < -3 || interval > 0) {
                group = new ItemGroup();
                groups.add(group);
            }

            group.add(chain);
            lastInterval = chain.diagonal;
        }

        return groups;
    }

    /**
     * Appends every chain of each group whose totalSize is strictly above limit, in group order.
     */
    protected void collectLongChains(List<ItemGroup> groups, int limit, List<Track> target) {
        for (int i = 0, iSize = groups.size(); i < iSize; i++) {
            if (groups.get(i).totalSize > limit)
                target.addAll(groups.get(i).items);
        }
    }

    /**
     * Scans frames below frameIndex, nearest first, for an assigned entry and returns its sample
     * index; returns 0 when none is found, including for frameIndex 0.
     */
    protected int lastAssignedBefore(int frameIndex) {
        int res = -1;
        for (int i = frameIndex - 1; i >= 0; i--) {
            res = assigned.get(i, -1);
            if (res != -1)
                break;
        }

        if (res == -1)
            return 0;

        return res;
    }

    /**
     * Returns one past the sample anchored at the nearest later assigned frame, or samples.size()
     * when none is found. The scan is bounded by the frame count.
     */
    protected int nextAssignedAfter(int frameIndex) {
        // The second pass treats this bound as exclusive, while isInRange compares against it
        // inclusively.
        int count = samples.size();
        int res = -1;
        for (int i = frameIndex + 1; i < frames.size(); i++) {
            res = assigned.get(i, -1);
            if (res != -1)
                break;
        }

        if (res == -1)
            return count;

        return res + 1;
    }

    /**
     * With spacing 3, maxDiff is 6. Pattern 7 needs samples rising by 1 to 6 per group with frames
     * exactly 3 apart; 3 and 6 need a rise below 6 for one adjacent pair; 5 needs a rise below 12
     * across the outer pair with frames 6 apart. The first pattern that fits wins: samples 10, 13,
     * 20 on frames 0, 3, 6 fail 7 because 13 to 20 is 7, but give 3.
     */
    protected int classify(List<IndexPair> indices, List<IndexPair> samplePos) {
        if (indices.size() != 3 || indices.size() != samplePos.size())
            return 0;

        int sampleIndex0 = samplePos.get(0).position;
        int sampleIndex1 = samplePos.get(1).position;
        int sampleIndex2 = samplePos.get(2).position;

        int maxDiff = 3 + spacing;
        int posIndex0 = indices.get(0).position;
        int posIndex1 = indices.get(1).position;
        int posIndex2 = indices.get(2).position;
        if (sampleIndex2 > sampleIndex1 && sampleIndex1 > sampleIndex0
                && sampleIndex2 - sampleIndex1 <= maxDiff
                && sampleIndex1 - sampleIndex0 <= maxDiff) {
            if (posIndex2 - posIndex1 == spacing
                    && posIndex1 - posIndex0 == spacing)
                return 7;
        }
        if (sampleIndex1 > sampleIndex0 && sampleIndex1 - sampleIndex0 < maxDiff
                && posIndex1 - posIndex0 == spacing) {
            return 3;
        }
        if (sampleIndex2 > sampleIndex1 && sampleIndex2 - sampleIndex1 < maxDiff
                && posIndex2 - posIndex1 == spacing) {
            return 6;
        }
        if (sampleIndex2 > sampleIndex0 && sampleIndex2 - sampleIndex0 < maxDiff * 2
                && posIndex2 - posIndex0 == 2 * spacing) {
            return 5;
        }

        return 0;
    }

    /**
     * Marks each measurement's frame (step) and sample (frame) as used, then anchors the chain in
     * assigned at most twice: at the first measurement whose frame has no entry yet, and, scanning
     * from the end, at the last such one.
     */
    protected void recordChain(Track chain) {
        int size = chain.measurements.size();

        for (int i = 0; i < size; i++) {
            Measurement m = chain.measurements.get(i);
            frameUsed[m.step] = 1;
            sampleUsed[m.frame] = 1;
        }

        // 从正排升序找到第一个记录
        for (int i = 0; i < size; i++) {
            Measurement m = chain.measurements.get(i);
            int pos = m.step;
            if (assigned.indexOfKey(pos) < 0) {
                assigned.put(pos, m.frame);
                break;
            }
        }

        // 从逆排升序找到第一个记录
        for (int i = size - 1; i >= 0; i--) {
            Measurement m = chain.measurements.get(i);
            int pos = m.step;
            if (assigned.indexOfKey(pos) < 0) {
                assigned.put(pos, m.frame);
                break;
            }
        }

        chains.add(chain);
        size = chains.size();
        // delta is the change in offset from the previous chain; the mean and population deviation
        // come from the running sums over chains.size() entries. With two entries and deltas 2 and
        // 4 the sums are 6 and 20, the mean is 3, the variance is 20/2 - 9 = 1 and the deviation
        // is 1.
        double delta = chain.diagonal - lastInterval;
        sumIntervals += delta;
        sumSquares += delta * delta;
        meanInterval = sumIntervals / size;
        stdDevInterval = Math.sqrt(sumSquares / size - meanInterval * meanInterval);
        // Becomes the expected offset for the next pairing in the first pass.
        lastInterval = chain.diagonal;
    }

    /**
     * Splits sorted positions into runs, starting a new run when the step from the previous
     * position exceeds 2 * spacing; keys count up from 0. Positions 0, 5, 12, 30 give {0: [0, 5],
     * 1: [12], 2: [30]}.
     */
    protected SparseArray<List<IndexPair>> clusterIndices(List<IndexPair> pos) {
        SparseArray<List<IndexPair>> clusters = new SparseArray<>();
        int size = pos.size();
        if (size == 0)
            return clusters;

        int clusterIndex = 0;
        IndexPair lastP = pos.get(0);
        List<IndexPair> fullC = new ArrayList<>();
        fullC.add(lastP);
        clusters.put(clusterIndex, fullC);

        for (int i = 1; i < size; i++) {
            IndexPair p = pos.get(i);
            if (p.position - lastP.position <= 2 * spacing)
                fullC.add(p);
            else {
                fullC = new ArrayList<>();
                clusterIndex++;
                fullC.add(p);
                clusters.put(clusterIndex, fullC);
            }
            lastP = p;
        }

        return clusters;
    }

    /**
     * sides uses the same bits as mode; a side is scored only when it is selected, present in the
     * state and has ids.
     */
    protected Measurement computeMatch(NoteCache cache, LinkState state, int sides) {
        Measurement measurement = null;
        Sample lftInfo = null;
        Sample rhtInfo = null;

        // Starts from the cache's removed notes and takes out the ids the frame matches; what
        // remains becomes skipCount.
        Set<Integer> all = new HashSet<>(cache.removedNotes);
        double totalScore = 0;
        // matchCount ends as 3 when both sides are scored, 2 for the secondary side only and 1 for
        // the primary side only.
        int matches = 2;
        int skipped = 0;

        if ((sides & 2) != 0 && state.hasSide(2)
                && state.secondary.ids.size() > 0) {
            Set<Integer> lftNotes = new HashSet<>();
            double lftScore = 0;
            int misses = 0;
            for (int id : state.secondary.ids) {
                if (cache.noteIds.contains(id)) {
                    lftScore += cache.scores.get(id);
                    all.remove(id);
                } else {
                    misses++;
                    lftNotes.add(id);
                }
            }
            measurement = new Measurement();
            lftInfo = new Sample();
            measurement.left = lftInfo;
            if (misses > 0)
                lftInfo.ids = lftNotes;
            // The weight is the summed score of found ids divided by all ids on that side: ids 1
            // to 4 with 1, 2, 3 found at 0.9, 0.8, 1.0 give 2.7 / 4 = 0.675, with count 1 and ids
            // {4}.
            lftInfo.weight = (double) lftScore / state.secondary.ids.size();
            measurement.leftPos = state.secondary.ids.size();
            measurement.left.count = misses;
        } else {
            matches = 0;
        }

        if ((sides & 1) != 0 && state.hasSide(1)
                && state.primary.ids.size() > 0) {
            Set<Integer> rhtNotes = new HashSet<>();
            matches++;
            for (int id : state.primary.ids) {
                if (cache.noteIds.contains(id)) {
                    totalScore += cache.scores.get(id);
                    all.remove(id);
                } else {
                    skipped++;
                    rhtNotes.add(id);
                }
            }

            if (measurement == null)
                measurement = new Measurement();
            rhtInfo = new Sample();
            measurement.right = rhtInfo;
            if (skipped > 0)
                rhtInfo.ids = rhtNotes;
            rhtInfo.weight = (double) totalScore / state.primary.ids.size();
            measurement.rightPos = state.primary.ids.size();
            measurement.right.count = skipped;
        }

        // Returns null when no side was scored, which callers treat as a failed match.
        if (measurement != null) {
            measurement.matchCount = matches;
            measurement.skipCount = all.size();
        }

        return measurement;
    }

    /**
     * Lists the group's own start shift first, then each later start, up to the last full group
     * boundary, where every frame matches partial under sameAs and none is used. With 20 frames
     * and shift 3 the end is 3 + 15 - 3 = 15, so starts 6 to 14 are tested.
     */
    protected List<IndexPair> collectCandidates(List<LinkState> partial, List<LinkState> frames, int shift, int type) {
        List<IndexPair> indices = new ArrayList<>();
        indices.add(new IndexPair(shift, type));

        int end = frames.size();
        int nGroups = (end - shift) / partial.size();
        nGroups = shift + nGroups * partial.size() - partial.size();
        end = nGroups;
        nGroups = partial.size();

        for (int i = shift + nGroups; i < end; i++) {
            // 依次匹配
            boolean dism = true;
            for (int partialIndex = 0; partialIndex < nGroups; partialIndex++) {
                LinkState p = partial.get(partialIndex);
                if (frameUsed[i + partialIndex] == 1)     // 已分配的帧不再使用
                {
                    dism = false;
                    break;
                }
                LinkState f = frames.get(i + partialIndex);

                if (!p.sameAs(f, mode, true)) {
                    dism = false;
                    break;
                }
            }

            if (dism) {
                indices.add(new IndexPair(i, type));
            }
        }

        return indices;
    }

    /**
     * Unlike the frame search, shift is not added up front; it is tested like any other start, and
     * the end is computed the same way.
     */
    protected List<IndexPair> collectSampleCandidates(List<LinkState> partial, List<NoteCache> samples, int shift, int type) {
        List<IndexPair> indices = new ArrayList<>();

        int end = samples.size();
        int nGroups = (end - shift) / partial.size();
        nGroups = shift + nGroups * partial.size() - partial.size();
        end = nGroups;
        nGroups = partial.size();

        for (int i = shift; i < end; i++) {
            // 依次匹配
            boolean dism = true;
            for (int partialIndex = 0; partialIndex < nGroups; partialIndex++) {
                LinkState p = partial.get(partialIndex);
                if (sampleUsed[i + partialIndex] == 1) {
                    dism = false;
                    break;
                }
                NoteCache f = samples.get(i + partialIndex);

                Measurement measurement = computeMatch(f, p, mode);
                if (measurement == null) {
                    dism = false;
                    break;
                }
                double score = measurement.getScore();
                // 多余的音符过多时扣分
                if (measurement.skipCount > 2) {
                    score -= (measurement.skipCount - 2) * 0.1;
                }
                // A sample passes with a score above 0.8, or with at least 0.6 when isExactMatch
                // holds; any failing sample rejects the start.
                if (score > 0.8 || (measurement.isExactMatch() && score >= 0.6))
                    continue;

                dism = false;
                break;
            }

            if (dism) {
                indices.add(new IndexPair(i, type));
            }
        }

        return indices;
    }

    /**
     * Grows a run along one offset through the pair: forward while each frame/sample pair scores
     * at least 0.6, then backward from the cells before it, prepending. The first failure stops
     * that direction, and usage marks are not consulted. Only chains of more than three
     * measurements are recorded; shorter ones are still returned, and null comes back when neither
     * direction matched.
     */
    protected Track buildChain(int firstSample, int firstFrame) {
        Track chain = null;
        int feedCount = samples.size();
        int frameCount = frames.size();
        int i, j;

        // 向前检测
        for (i = firstSample, j = firstFrame; i < feedCount && j < frameCount; i++, j++) {
            LinkState state = frames.get(j);
            NoteCache cache = samples.get(i);
            Measurement m = computeMatch(cache, state, mode);
            if (m != null && m.getScore() >= 0.6) {
                m.frame = i;
                m.step = j;
            } else
                break;

            if (chain == null)
                chain = new Track();
            chain.addMeasurement(m);
        }

        // 向后排列
        for (i = firstSample - 1, j = firstFrame - 1; i >= 0 && j >= 0; i--, j--) {
            LinkState state = frames.get(j);
            NoteCache cache = samples.get(i);
            Measurement m = computeMatch(cache, state, mode);
            if (m != null && m.getScore() >= 0.6) {
                m.frame = i;
                m.step = j;
            } else
                break;

            if (chain == null)
                chain = new Track();

            // The backward loop sets diagonal only when no measurement list exists yet; frame and
            // sample indices fall together, so step minus frame stays at the starting offset.
            if (chain.measurements == null) {
                chain.measurements = new ArrayList<>();
                chain.diagonal = m.step - m.frame;
            } else {
                if (m.step - m.frame != chain.diagonal) {
                    Log.e("XSRMService", "Inconsistent interception on Y for track " + String.valueOf(chain.id));
                }
            }

            m.assigned = true;
            chain.measurements.add(0, m);
        }

        if (chain != null) {
            if (chain.measurements.size() > 3)
                recordChain(chain);
        }

        return chain;
    }

    /**
     * Returns the live list, which matchFrames may clear and refill.
     */
    public List<Track> getChains() { return chains; }
}
