/*
 * Represents a run of pitch frames (IdentifiedItem points, each with a frequency and a timestamp)
 * that can be fitted, linked into a chain and split. refit chooses between a two-level fit, used
 * when the first and last three frequencies differ enough, and a single best-window mean. It then
 * sets baseline from frames near the ratio-weighted centre and repeats for every node reached
 * through next. splitIntoParts and splitByRatio build new segments from this one's points through
 * ChartBuilder and refit each of them. clone copies the whole previous/next chain, and
 * findSplitIndex is the shared least-squares helper that places a two-way boundary.
 */
package com.zennolia.xsrmservice.route;

import com.zennolia.xsrmservice.pitch.VoiceSegmenter;
import com.zennolia.xsrmservice.pitch2.NoteTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于记录一个连续的频段。
 */
public class Segment implements Cloneable {
	private static long nextId = -1;

	public Segment() {
		// The counter is shared by all instances; pre-incrementing from -1 gives the first segment
		// serial 0 and each later one the next number.
		serial = ++nextId;
	}

	public long startTime = 0; // 起始时间。

	public long endTime = 0; // 终止时间。

	public long duration = 0; // 估算持续时间。

	public boolean valid = false;

	public boolean closed = false;

	public boolean terminal = false; // 为终止节点时，克隆不复制前后节点。

	public boolean pruned = false;

	public int index = -1; // 编号。

	public int depth = 1; // 在路径上的深度。

	public double score = 0; // 音调得分。

	public long serial = 0; // 创建顺序。

	public int firstIndex = -1;

	public int lastIndex = -1;

	/**
	 * Frames of this segment; their source.freq, timestamp, ratio and code are read by the
	 * fitting, splitting and shifting methods below.
	 */
	public List<IdentifiedItem> points = new ArrayList<IdentifiedItem>();

	public double fitValue = 0;

	public Stats fitStats = null; // 最优拟合求得的统计量。

	/**
	 * Set by refit to the mean frequency of up to five frames ending three places past the
	 * ratio-weighted centre.
	 */
	public double baseline = 0;

	public Stats stats = null;

	public double minimum = 0;

	public double maximum = 0;

	// 以下变量在refit那一步计算。
	public List<Level> levels = null;

	/**
	 * refit leaves this true only when it chose the two-level fit.
	 */
	public boolean fitted = false; // 请调用refit方法设置此值。

	// 以下是和树结构有关的变量。
	public List<Segment> children = null;

	public Segment previous = null; // 前一节点。

	public Segment next = null; // 后一节点。

	public boolean marked = false;

	/**
	 * 将一段连续的值拟合到指定的两个均值上，并返回分断的位置。
	 */
	public static int findSplitIndex(double mean1, double mean2, int min,
			List<IdentifiedItem> values, int minParts) {
		// Returns the last index of the left part. The boundary starts at max, so the right part
		// holds exactly the last minParts values, then moves left one value at a time while the
		// summed squared error keeps falling. That error is taken against mean1 on the left and
		// mean2 on the right, and the walk stops at the first step that does not lower it or at
		// lower. With freqs 1,1,1,5,5,5,5,5, means 1 and 5, min 0 and minParts 3: max is 4, the
		// error starts at 32, drops to 16 at 3 and 0 at 2, and 2 is returned.
		int max = values.size() - minParts - 1; // 右边界。
		// The boundary never goes below minParts - 1 or below min.
		int lower = minParts - 1; // 左边界。
		if (min > lower)
			lower = min;
		double val;
		int i;

		double leftSum = 0;
		double rightSum = 0;
		for (i = min; i <= max; i++) {
			val = values.get(i).source.freq;
			val -= mean1;
			leftSum += val * val;
		}
		int size = values.size();
		for (i = max + 1; i < size; i++) { // 从max+1到size-1
			val = values.get(i).source.freq;
			val -= mean2;
			rightSum += val * val;
		}
		double result = leftSum + rightSum;

		double newResult;
		i = max;
		int candidate = max - 1;
		while (candidate >= lower) {
			// 将candidate+1处的值从左段移到右段，看看能否让总平方和减小。
			val = values.get(candidate + 1).source.freq;
			double left = val - mean1;
			double right = val - mean2;
			leftSum -= left * left;
			rightSum += right * right;
			newResult = leftSum + rightSum;
			// A tie stops the search, so the boundary moves only on a strict improvement.
			if (newResult < result) {
				result = newResult;
				i = candidate;
				candidate--;
			} else {
				break;
			}
		}
		return i;
	}

	/**
	 * 重新选拟合方式，并依次重新拟合后续节点。
	 * 
	 * @param minParts
	 */
	public void refit(int minParts) {
		// Updates fitValue, fitStats, levels, fitted, stats and baseline, then recurses into next,
		// so calling it on a node refits that node and every node after it.
		int size = points.size();
		boolean fit2 = false;
		// Two levels are tried only when there are at least minParts points and the means of the
		// first and last three frequencies are 50 or more apart according to
		// NoteTable.centsDeviation.
		if (size >= minParts) {
			// 寻找最优拟合，取出起点和终点各3帧的均值。
			double mean1 = meanOfRange(3, 0, points);
			double mean2 = meanOfLast(3, points);
			double dist = NoteTable.centsDeviation(mean2, mean1);
			if (dist >= 50 || dist <= -50) {
				int pos = findSplitIndex(mean1, mean2, 0, points, 3);
				double fitMean;
				Stats stat;
				levels = new ArrayList<Level>();
				long startTime = this.points.get(0).timestamp;
				// The first level runs from the first point's timestamp to the first timestamp of
				// the second part, which begins at pos + 1.
				int partDuration = (int) (this.points.get(pos + 1).timestamp - startTime);
				stat = new Stats();
				fitMean = fitSegmentMean(0, pos + 1, minParts, stat);
				Level level1 = new Level(fitMean, startTime, partDuration);
				levels.add(level1);

				Stats stat2 = new Stats();
				double fitMean2 = fitSegmentMean(pos + 1, size, minParts,
						stat2);
				startTime = this.points.get(pos + 1).timestamp;
				int partDuration2 = (int) (this.points
						.get(this.points.size() - 1).timestamp - startTime);
				Level level2 = new Level(fitMean2, startTime, partDuration2);
				levels.add(level2);
				// pos + 1 is the point count of the first part; its mean wins when that count is
				// at least minParts or the second part does not last longer. With minParts 5 and
				// pos 2 the first part has three points, so the second mean is used only if
				// partDuration2 exceeds partDuration.
				if (pos + 1 > minParts - 1 || partDuration2 <= partDuration) {
					fitValue = fitMean;
					fitStats = stat;
				} else {
					fitValue = fitMean2;
					fitStats = stat2;
				}
				fitted = true;
				fit2 = true;
			}
		}
		if (!fit2) {
			// 如果没有拟合成功，则整体求拟合均值。
			levels = null;
			fitted = false;
			fitStats = new Stats();
			fitValue = fitSegmentMean(0, size, minParts, fitStats);
		}
		// 求加权中心附近5帧的均值。
		stats = new Stats();
		int idx, idx2;

		double sum = 0;
		double sum2 = 0;
		// Weights are squared ratios; their weighted mean index, truncated, plus 3 and capped at
		// size, marks the end of a window of up to five frames. With ten equal ratios the centre
		// is 4.5, idx becomes 7 and frames 2 to 6 are averaged.
		for (idx2 = 0, size = points.size(); idx2 < size; idx2++) {
			double weight = points.get(idx2).ratio;
			weight = weight * weight;
			sum2 += weight * idx2;
			sum += weight;
		}
		idx = (int) (sum2 / sum) + 3;
		if (idx > size) {
			idx = size;
		}
		sum = 0;

		// Near the start the window is cut at index 0, so count can be fewer than five.
		idx2 = idx - 5;
		if (idx2 < 0) {
			idx2 = 0;
		}
		int count = idx - idx2;
		for (; idx2 < idx; idx2++) {
			double val = points.get(idx2).source.freq;
			sum += val;
		}
		baseline = stats.mean = sum / count;
		// Recursion follows next through the chain, one stack frame per following node.
		if (next != null) {
			next.refit(minParts);
		}
	}

	/**
	 * 
	 * 对指定的片段寻找标准差最小的拟合段，保存其均值后返回均值。
	 * 
	 * @param startIndex
	 *            采样开始点索引。
	 * @param endIndex
	 *            采样结束索引。
	 * @param saveTo
	 *            统计值存放处。
	 */
	private double fitSegmentMean(int startIndex, int endIndex, int minParts,
			Stats saveTo) {
		// Splits [startIndex, endIndex) into up to three equal windows and takes each window's
		// population standard deviation of frequency. It keeps the mean of the first window with
		// the smallest deviation and also writes it to saveTo.mean. With minParts 3, ten points
		// give three windows of three and the tenth point is left out; seven give two windows of
		// three; five give one window of three; two give one window of two.
		double mean, mean2, val;
		int idx, i, maxFit;
		{
			// 将片段最多分成3份进行比较。
			int len = endIndex - startIndex;
			if (len > minParts * 3) {
				maxFit = 3;
				minParts = len / 3;
			} else if (len > minParts * 2) {
				maxFit = 2;
				minParts = len / 2;
			} else if (len > minParts) {
				maxFit = 1;
			} else {
				minParts = len;
				maxFit = 1;
			}
		}
		// A window is chosen only if its deviation is below this bound; if none is, 0 is returned
		// and saveTo is left unchanged.
		double maxDist = 10000;
		double meanOfBestFit = 0;
		for (i = 0; i < maxFit; i++) {
			idx = startIndex + i * minParts;
			int max = idx + minParts;
			double sum = 0;
			double sum2 = 0;
			for (; idx < max; idx++) {
				val = points.get(idx).source.freq;
				sum += val;
				sum2 += val * val;
			}
			mean = sum / minParts;
			mean2 = sum2 / minParts;
			double dev = Math.sqrt(mean2 - mean * mean);
			if (dev < maxDist) {
				// 得到最接近的片段。
				maxDist = dev;
				meanOfBestFit = mean;
				saveTo.mean = mean;
			}
		}
		return meanOfBestFit;
	}

	/**
	 * 求指定片段的均值。
	 */
	private static double meanOfRange(int count, int startIndex,
			List<IdentifiedItem> values) {
		// Averages count frequencies starting at startIndex; the list must hold at least
		// startIndex + count items or List.get throws.
		int len = startIndex + count;
		double result = 0;
		for (; startIndex < len; startIndex++) {
			result += values.get(startIndex).source.freq;
		}
		return result / count;
	}

	/**
	 * 求最后count个值的均值。
	 */
	private static double meanOfLast(int count, List<IdentifiedItem> values) {
		// Averages the last count frequencies, so the list needs at least count items.
		int last = values.size();
		int startIndex = last - count;
		double result = 0;
		for (; startIndex < last; startIndex++) {
			result += values.get(startIndex).source.freq;
		}
		return result / count;
	}

	/**
	 * 求两个节点之间的间隔时间。
	 */
	public static long gapBetween(Segment node, Segment next) {
		// Time from node's last point to next's first point, negative when they overlap; both
		// point lists must be non-empty.
		return next.points.get(0).timestamp
				- node.points.get(node.points.size() - 1).timestamp;
	}

	/**
	 * Inner non-static class, so instances are created from a Segment instance method, as refit
	 * does.
	 */
	public class Stats {
		double mean = 0;
	}

	public class Level {
		public double value;

		public Level(double mean, long startTime, int length) {
			value = mean;
		}
	}

	/**
	 * 几乎复制所有数据。
	 */
	@Override
	public Segment clone() throws CloneNotSupportedException {
		// super.clone already copies every field, and the assignments below give the same values.
		// The lists are then replaced by new lists holding the same elements, so list edits on
		// either side stay separate while the elements, fitStats and stats objects are shared.
		Segment r = (Segment) super.clone();
		r.startTime = startTime;
		r.endTime = endTime;
		r.duration = duration;
		r.valid = valid;
		r.closed = closed;
		r.terminal = terminal;
		r.pruned = pruned;
		r.index = index;
		r.depth = depth;
		r.score = score;
		r.firstIndex = firstIndex;
		r.lastIndex = lastIndex;
		r.serial = serial;
		r.minimum = minimum;
		r.maximum = maximum;

		r.fitValue = fitValue;
		r.fitStats = fitStats;
		r.baseline = baseline;
		r.stats = stats;

		r.levels = null;
		if (levels != null) {
			r.levels = new ArrayList<>(levels);
		}
		r.fitted = fitted;

		// 不克隆元素，它们会直接给予使用。
		r.points = new ArrayList<>(points);

		r.children = null;
		if (children != null) {
			r.children = new ArrayList<Segment>(children);
		}

		// Neighbours are cloned recursively in both directions, and only terminal nodes stop the
		// recursion. The cloned neighbours link back to r.
		r.previous = null;
		// previous.next is cleared for the nested clone so it walks only backwards instead of
		// cloning this node again, and finally restores the link even when cloning throws; the
		// copy is then pointed at r.
		if (previous != null && !terminal) {
			Segment back = previous.next;
			previous.next = null;
			try {
				r.previous = previous.clone();
			} finally {
				previous.next = back;
			}
			r.previous.next = r;
		}
		r.next = null;
		// Clearing next.previous makes the nested clone walk only forward, so together the two
		// directions copy each node of the chain once.
		if (next != null && !terminal) {
			Segment forward = next.previous;
			next.previous = null;
			try {
				r.next = next.clone();
			} finally {
				next.previous = forward;
			}
			r.next.previous = r;
		}

		r.marked = marked;
		return r;
	}
	
	/**
	 * Cuts the points at a time between startTime and startTime + getDuration() in the proportion
	 * ratio1 : ratio2; with startTime 1000, duration 400 and ratios 1 and 3, middle is 1100. The
	 * first point at or after middle closes part1, each part is refitted, and the parts' durations
	 * are set from their start times.
	 */
	public List<Segment> splitByRatio(double ratio1, double ratio2){
		ArrayList<Segment> result = new ArrayList<>();
		double duration1 = this.getDuration();
		long startTime = this.startTime;
		long middle = (long)(startTime + duration1 * ratio1 / (ratio1 + ratio2));
		int toIndex = this.points.size();
		IdentifiedItem pt; 
		Segment part1 = null;
		int idx = 0;
		for(; idx < toIndex; idx ++){
			pt = points.get(idx);
			if(part1 == null){
				part1 = new Segment();
				ChartBuilder.addItem(part1, pt);
			} else {
				ChartBuilder.addItemWithBounds(part1, pt);
			}
			if(pt.timestamp >= middle){
				break;
			}
		}
		// No points gives an empty list.
		if(part1 == null){
			return result;
		} else {
			result.add(part1);
		}
		Segment part2 = null;
		for(; idx < toIndex; idx ++){
			pt = points.get(idx);
			if(part2 == null){
				part2 = new Segment();
				ChartBuilder.addItem(part2, pt);
			} else {
				ChartBuilder.addItemWithBounds(part2, pt);
			}
		}
		if (part2 != null) {
			result.add(part2);
		}
		// Each part but the last lasts until the next part's start, and the last gets what remains
		// of the original duration, so they add up to it; part starts 1000 and 1120 with duration
		// 400 give 120 and 280.
		double duration = 0;
		int size = result.size();
		Segment cur = result.get(0);
		cur.refit(VoiceSegmenter.minFrames);
		for(int i = 1; i < size; i ++){
			Segment next = result.get(i);
			cur.duration = next.startTime - cur.startTime;
			duration += cur.duration;
			cur = next;
			cur.refit(VoiceSegmenter.minFrames);
		}
		cur.duration = (long)(duration1 - duration); 
		return result;
	}

	/**
	 * 将索引整体平移几个单位。
	 */
	public void shiftBy(int indexAdj) {
		// Subtracts indexAdj from lastIndex and from each point's code in place; the points are
		// shared with clones, so their codes shift too.
		lastIndex -= indexAdj;
		for (int idx = 0, size = points.size(); idx < size; idx++) {
			points.get(idx).code -= indexAdj;
		}
	}

	public double firstValue() {
		return points.get(0).source.freq;
	}

	public double lastValue() {
		return points.get(points.size() - 1).source.freq;
	}

	/**
	 * A zero duration means none was estimated, so the span from startTime to endTime is used.
	 */
	public long getDuration() {
		return duration == 0 ? endTime - startTime : duration;
	}

	/**
	 * Splits this segment into new refitted segments. With minParts at most 2 it makes two parts.
	 * Those parts come from least squares when the end means differ by at least 50 by
	 * NoteTable.centsDeviation, and from halving the duration otherwise. For larger minParts it
	 * walks the frequencies and cuts where cumulative pitch movement stays past its threshold,
	 * giving at most minParts parts, or null when no cut is found.
	 */
	public List splitIntoParts(int minParts) {
		List<Segment> result = null;
		if (minParts <= 2) {
			// 使用均值法分隔。
			double mean1 = meanOfRange(3, 0, points);
			double mean2 = meanOfLast(3, points);
			double dist = NoteTable.centsDeviation(mean2, mean1);
			if (dist >= 50 || dist <= -50) {
				int pos = findSplitIndex(mean1, mean2, 0, points, 3);
				result = new ArrayList<Segment>();
				int idx;
				IdentifiedItem pt;
				Segment seg = null;
				for (idx = 0; idx <= pos; idx++) {
					pt = points.get(idx);
					if (seg == null) {
						seg = new Segment();
						ChartBuilder.addItem(seg, pt);
					} else {
						ChartBuilder.addItemWithBounds(seg, pt);
					}
				}
				seg.refit(VoiceSegmenter.minFrames);
				result.add(seg);
				seg = null;
				for (int end = points.size(), idx2 = pos + 1; idx2 < end; idx2++) {
					pt = points.get(idx2);
					if (seg == null) {
						seg = new Segment();
						ChartBuilder.addItem(seg, pt);
					} else {
						ChartBuilder.addItemWithBounds(seg, pt);
					}
				}
				seg.refit(VoiceSegmenter.minFrames);
				result.add(seg);
			} else {
				long duration = this.getDuration();
				// This is integer division: a duration of 401 gives 200 for the first share and
				// 201 for the second.
				double ratio = duration / 2;
				result = splitByRatio(ratio, duration - ratio);
			}
		} else {
			// 按累计的音高变化寻找断点，最多分成minParts段。
			ArrayList<Double> buffer16 = new ArrayList<Double>();
			ArrayList<Double> buffer15 = new ArrayList<Double>();
			List<IdentifiedItem> curve = new ArrayList<IdentifiedItem>();
			// Runs once, seeding both totals with 0 and the curve with the first point.
			for (int j = 0; j <= 0; j++) {
				buffer16.add(0.0);
				buffer15.add(0.0);
				curve.add(points.get(j));
			}
			int size = points.size();
			double lastValue = points.get(0).source.freq;
			// 相对当前值升高/降低一个半音的变化量。
			double goodValue = lastValue * 0.05946309435929531;
			double badValue = lastValue * 0.05612568731830658;
			int exceedCount = 0;
			int i = 1;
			double lowestHeight = 0;
			double factor = 0;
			double highestHeight = 0;
			IdentifiedItem pt;
			while (i < size) {
				pt = points.get(i);
				curve.add(pt);
				double actual = pt.source.freq;
				double diff = actual - lastValue;
				// Each step's change is scaled against the previous frequency, so with a previous
				// value of 200 a rise to 206 adds about 50.5 to the running total in buffer15.
				factor = 0;
				if (diff > 0) {
					factor = diff / goodValue * 100;
				} else if (diff < 0) {
					factor = diff / badValue * 100;
				}
				buffer15.add(buffer15.get(buffer15.size() - 1) + factor);
				double upper = buffer15.get(buffer15.size() - 1);
				if (upper < lowestHeight) {
					lowestHeight = upper;
				}
				if (upper > highestHeight) {
					highestHeight = upper;
				}

				// A frame counts when the running total is beyond ±70 or has moved more than 70
				// from its lowest or highest value since the last cut.
				boolean endPoint = upper > 70 || upper < -70
						|| upper - lowestHeight > 70
						|| upper - highestHeight < -70;
				if (endPoint) {
					exceedCount++;
				} else if (upper < 50 && upper > -50) {
					exceedCount = 0;
				}
				// A cut needs the third counting frame and more than six frames in the current
				// curve. The curve is split with findSplitIndex on its first and last three means,
				// the left part becomes a refitted segment and the rest stays as the new curve.
				if (exceedCount == 3 && curve.size() > 6) {
					int pos = findSplitIndex(meanOfRange(3, 0, curve),
							meanOfLast(3, curve), 0, curve, 3);
					Segment seg1 = null;
					for (int idx = 0; idx <= pos; idx++) {
						IdentifiedItem equivalent = curve.get(idx);
						if (seg1 == null) {
							seg1 = new Segment();
							ChartBuilder.addItem(seg1, equivalent);
						} else {
							ChartBuilder.addItemWithBounds(seg1, equivalent);
						}
					}
					// The first part inherits this segment's previous link.
					if (result == null) {
						seg1.previous = this.previous;
						result = new ArrayList<Segment>();
					}
					seg1.refit(VoiceSegmenter.minFrames);
					result.add(seg1);
					List<IdentifiedItem> rest = new ArrayList<IdentifiedItem>();
					for (int idx = pos + 1; idx < curve.size(); idx++) {
						rest.add(curve.get(idx));
					}

					// Only the newest total is zeroed, so accumulation restarts from the cut.
					buffer15.set(buffer15.size() - 1, 0.0);
					// Once minParts - 1 parts exist, all remaining points join the last part and
					// the walk ends.
					if (result.size() == minParts - 1) {
						// 剩余的点全部归入最后一段。
						for (i++; i < size; i++) {
							rest.add(points.get(i));
						}
						curve = rest;
						break;
					}
					curve = rest;
					lowestHeight = 0;
					highestHeight = 0;
					exceedCount = 0;
				}
				i++;
				// The next step is measured against this frame's frequency.
				goodValue = actual * 0.05946309435929531;
				badValue = actual * 0.05612568731830658;
				lastValue = actual;
			}
			int size1 = curve.size();
			// The last part is built only when a cut happened, and it takes this segment's next
			// link.
			if (size1 > 0 && result != null) {
				Segment seg3 = null;
				for (int idx = 0; idx < size1; idx++) {
					pt = curve.get(idx);
					if (seg3 == null) {
						seg3 = new Segment();
						ChartBuilder.addItem(seg3, pt);
					} else {
						ChartBuilder.addItemWithBounds(seg3, pt);
					}
				}
				seg3.next = this.next;
				seg3.refit(VoiceSegmenter.minFrames);
				result.add(seg3);
			}
		}

		return result;
	}
}
