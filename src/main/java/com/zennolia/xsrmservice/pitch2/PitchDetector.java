/*
 * Detects musical pitches in one block of audio samples. It windows and transforms the samples
 * into a magnitude spectrum, picks local peaks, and scores fundamental-frequency candidates by how
 * many of their harmonics appear. A caller fills the FFT buffer with loadSpectrum, then runs
 * either detectPitches or buildCandidates. detectPitches pairs peaks through small whole-number
 * ratios and groups them by semitone; buildCandidates starts from the lowest strong peak and its
 * subharmonics. Both rebuild the shared bins, peak lists, peak cache and candidates list, and
 * leave that list in descending score for takeTopCandidates and getTopCandidate. Frequencies are
 * compared as semitone indices, with the reference frequency at index 39.
 */
package com.zennolia.xsrmservice.pitch2;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zennolia.xsrmservice.fft.Fft;
import com.zennolia.xsrmservice.recording.Tuning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PitchDetector {
	/**
	 * Coprime ratios num/denom with 2 ≤ denom < num ≤ 8, sorted ascending by value. The field is
	 * static, so the first constructed detector fills it and every later one shares it.
	 */
	private static List<Ratio> ratioTable = new ArrayList<Ratio>();
	double highFrequencyContent;
	double lowCutoff;
	/**
	 * One entry per FFT bin up to the tone config's maximum frequency. Each entry keeps its
	 * nominal frequency and has its magnitude rewritten in place on every analysis.
	 */
	private Bin bins[];
	/**
	 * Largest bin magnitude from the last analyzeSpectrum. scanPeaks always keeps that bin as a
	 * peak, and detectPitches uses a hundredth of this magnitude as the threshold for strong
	 * partials.
	 */
	private double peakMagnitude;
	private int peakIndex;
	// FFT和分析所用的默认参数
	public double upperBound = 4186.0;
	private double lowerBound = 27.5;
	private double binLimit = 4186.0;// 可分析的最大频率范围
	private double halfReference = 0.0;
	private double quarterReference = 0.0;
	/**
	 * Magnitude above which a partial of order over 16 that lands on the reference strong peak is
	 * credited with its magnitude divided by its order in buildPartials.
	 */
	private double minPartialFreq = Tuning.levelScale * 1000.0;
	private double minStrength = 90.0;
	private int sampleRate = 48000; // 采样频率
	private ToneConfig pitchTable = null;// 音符分析参数
	private int fftSize = 8192; // fft参数
	/**
	 * Hz per bin, sampleRate/fftSize; 48000/8192 gives about 5.86 Hz. It is recomputed only by
	 * setSampleRate.
	 */
	private double binWidth = 48000.0 / 8192;
	private double[] fftBuffer = new double[16386];
	private int[] bitReverse = new int[100];
	private double[] fftTwiddle = new double[20482];
	private double[] window = new double[8192];
	private double windowScale = 1.0;
	private List<Candidate> candidates = new ArrayList<Candidate>();
	/**
	 * Frequency that maps to semitone index 39 in every log conversion. Its half and quarter gate
	 * weak candidates that start at a higher partial.
	 */
	private double referenceFreq = 261.63;
	/**
	 * Mean absolute raw sample value of the last loaded block, stored by loadSpectrum.
	 */
	private double spectrumSum = 0.0;
	private int maxPeaks = 100;// 最大峰值数
	/**
	 * Number of bins filled by the current analysis. It is zero until analyzeSpectrum runs and is
	 * the upper limit for neighbour lookups.
	 */
	private int validBins = 0;
	private int binCount = 0;
	private List<Bin> peaks = new ArrayList<Bin>();
	/**
	 * Refined peaks keyed by bin index, cleared on each analysis. Whichever refinement mode
	 * reaches a bin first decides the cached value that later lookups reuse.
	 */
	private SparseArray<Bin> peakCache = new SparseArray<Bin>();
	/**
	 * Bin indices of the current peaks in ascending order; findBin binary-searches this list.
	 */
	private List<Integer> peakBins = new ArrayList<Integer>();
	private List<Group> groups = new ArrayList<Group>();
	/**
	 * Frequency above which isLocalPeak also accepts a shallow dip between two shoulders. With
	 * 5.86 Hz bins this is about 1044 Hz.
	 */
	private double spreadLimit = binWidth * 10.0 / 0.05612568731830658;
	private MagnitudeComparator comparator = new MagnitudeComparator();
	/**
	 * Magnitude a candidate's own bin needs, besides 1.5 times each neighbour, before a candidate
	 * missing its first partial is treated as starting at order 1.
	 */
	private double lowLevel;
	/**
	 * Minimum magnitude for an adjacent bin that findBin may return when no listed peak lies in
	 * its window.
	 */
	private double dropLevel;

	/**
	 * Bins are sized from pt, so pt is stored before setSampleRate runs. maxPeaks becomes eight
	 * times the partial count the config allows.
	 */
	public PitchDetector(int sampleRate, ToneConfig pt) {
		double scale = Tuning.levelScale;
		lowLevel = 500.0 * scale;
		dropLevel = scale * 20.0;
		pitchTable = pt;
		if (null != pt) {
			maxPeaks = pt.getPartialCount() * 8;
		}
		setSampleRate(sampleRate);
		// Builds the shared ratio table once; the map keyed by ratio value plus the key sort
		// yields an ascending list. Each tolerance widens with the gap between numerator and
		// denominator, so 3/2 allows 0.01 + 1/2000 = 0.0105 relative deviation.
		if (ratioTable.size() == 0) {
			HashMap<Double, Ratio> hash = new HashMap<Double, Ratio>();
			for (int num = 8; num >= 2; num--)
				for (int denom = num - 1; denom >= 2; denom--) {
					// Only coprime pairs are kept, so values such as 4/2 or 6/4 never appear and
					// each map key is unique.
					if (gcd(num, denom) == 1) {
						Ratio ratio = new Ratio(num, denom);
						ratio.tolerance += (num - denom) / 2000.0;
						hash.put(ratio.value, ratio);
					}
				}
			ArrayList<Double> keys = new ArrayList<Double>(hash.keySet());
			Collections.sort(keys);
			for (double key : keys) {
				ratioTable.add(hash.get(key));
			}
		}
		halfReference = referenceFreq / 2.0;
		quarterReference = halfReference / 2.0;
		// Hann-shaped window with shifted sample positions. The first and last samples both equal
		// 0.5 − 0.5·cos(2π/N), so neither end is exactly zero.
		for (int i = 0; i < fftSize; i++) {
			double size = fftSize;
			window[i] = 0.5 - 0.5 * Math
					.cos((i * (size - 2.0) / (size - 1.0) + 1.0) * 6.283185307178 / size);
		}
		// 8/3 is the Hann window's power correction; refinePeak applies it to the centroid
		// magnitude.
		windowScale = 8.0 / 3.0;
		// Analysis limits come from the tone config. Harmonics above binLimit are never searched,
		// and candidate frequencies must lie between lowerBound and upperBound.
		binLimit = pitchTable.getMaxFrequency();
		upperBound = pitchTable.getThreshold();
		lowerBound = pitchTable.getMinDuration();
		bitReverse[0] = 0;
	}

	/**
	 * One matched harmonic: its order n, the bin it landed on and the magnitude credited to it.
	 */
	public static class Partial {
		public int order = 0;
		public double magnitude = 0.0;
		public int bin = 0;
	}

	/**
	 * A fundamental hypothesis with its supporting partials. Its natural order is ascending score,
	 * and both builders reverse that order when filling the candidates list.
	 */
	public static class Candidate implements Comparable {
		public boolean flagged;
		public double score = 0.0;
		public double freq = 0.0;
		public double strength = 0.0;
		public double clarity = 0.0;
		/**
		 * Support count from grouping and note merging in detectPitches, or 1/0 for a tuneful
		 * block in buildCandidates. Each unit raises the score factor by 1/130.
		 */
		public int level = 0;
		/**
		 * Order of the lowest matched partial.
		 */
		public int firstOrder = 0;
		public int bin = -1; // 主频
		/**
		 * Examined orders from firstOrder onward that found no partial.
		 */
		public int missing = 0;
		boolean merged = false;
		public double ratio = 0.0;
		/** Frequency offset in Hz; scaled with freq when a route is transposed. */
		public double bias = 0.0;
		public int bestOrder = 0;
		public List<Partial> partials = new ArrayList<Partial>();

		@Override
		public int compareTo(Object object) {
			Candidate candidate = (Candidate) object;
			return score < candidate.score ? -1 : score > candidate.score ? 1 : 0;
		}

		/**
		 * Above 523.25 Hz, strength is scaled by a factor that equals 1.0 at 523.25 Hz and rises
		 * by 0.1 per octave (about 1.10 at 1046.5 Hz). The result is multiplied by clarity, by 1 +
		 * partials/100 and by 1 + level/130. It must therefore be recomputed after partials or
		 * level change.
		 */
		private void computeScore() {
			double weighted = freq > 523.25
					? strength * (Math.log(freq) * 0.144269504088899 + 0.0968643403744005)
					: strength;
			this.score = weighted * clarity * (partials.size() / 100.0F + 1.0F)
					* (level / 130.0F + 1.0F);
		}

		/**
		 * Called before any partials are attached, so the score set here carries a partial factor
		 * of 1 until computeScore runs again.
		 */
		public void assign(double freq, double strength, double clarity,
				int order) {
			this.freq = freq;
			this.strength = strength;
			this.clarity = clarity;
			this.bestOrder = order;
			computeScore();
		}

		/**
		 * Folds another candidate on the same bin into this one. When the other starts at a lower
		 * order, its partials below this firstOrder go in front of the given list, missing drops
		 * by one for each, and firstOrder moves down. Clarity and level keep the larger value; the
		 * list argument, not necessarily this.partials, is the one edited.
		 */
		public void mergeFrom(Candidate fromCan, List<Partial> partials) {
			if (fromCan.firstOrder < firstOrder) {
				ArrayList<Partial> partiaList = new ArrayList<Partial>();
				int localSize = fromCan.partials.size();
				for (int n = 0; n < localSize; n++) {
					Partial partial = fromCan.partials.get(n);
					// fromCan's partials are in ascending order, so the first one at or above
					// firstOrder ends the prefix.
					if (partial.order >= firstOrder)
						break;
					partiaList.add(partial);
					missing -= 1;
				}
				if (partiaList.size() > 0) {
					for (int n = 0, size = partials.size(); n < size; n++)
						partiaList.add(partials.get(n));
					partials.clear();
					partials.addAll(partiaList);
				}
				firstOrder = fromCan.firstOrder;
			}
			if (fromCan.clarity > clarity)// 取较大值
				clarity = fromCan.clarity;
			if (fromCan.level > level)
				level = fromCan.level;
		}
	}

	/**
	 * One spectrum bin or refined peak, ordered by descending magnitude so sorting puts the
	 * strongest peak first. clipped and average hold scanPeaks' running-average state for bins too
	 * strong to enter the average.
	 */
	private static class Bin implements Comparable {
		public int index = -1;
		public double freq = 0.0;
		public double magnitude = 0.0;
		public int clipped = 0;
		public double average = 0.0; // avg

		public Bin(int bin, double freq, double magnitude) {
			this.index = bin;
			this.freq = freq;
			this.magnitude = magnitude;
		}

		@Override
		public int compareTo(Object object) {
			Bin bin = (Bin) object;
			return (magnitude > bin.magnitude) ? -1 : (magnitude < bin.magnitude) ? 1 : 0;
		}

	}

	// orders bins by descending frequency
	static class MagnitudeComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {
			Bin bin1 = (Bin) object1;
			Bin bin2 = (Bin) object2;
			return bin1.freq > bin2.freq ? -1 : (bin1.freq == bin2.freq) ? 0 : 1;
		}

	}

	/**
	 * Peak pairs whose implied fundamental rounds to the same semitone index. harmonics keeps one
	 * bin per harmonic number and pairs holds the distinct (upper, lower) harmonic numbers seen.
	 * count is the number of those pairs, and sum and mean cover their fundamentals.
	 */
	private static class Group implements Comparable {
		public int index = 0;
		public int count = 0;
		public double mean = 0.0;// 平均频率
		public double sum = 0.0;
		SparseArray<Harmonic> harmonics = new SparseArray<Harmonic>();
		Set<Pair<Integer, Integer>> pairs = new HashSet<Pair<Integer, Integer>>();

		@Override
		public int compareTo(Object object) {
			Group group = (Group) object;
			return count - group.count;
		}

		/**
		 * With count above one, mean is taken as a sum and divided here; the only caller passes
		 * count 1.
		 */
		Group(int index, double mean, int count) {
			this.index = index;
			this.count = count;
			this.mean = mean;
			this.sum = mean;
			if (count > 1)
				this.mean = mean / count;
		}

	}

	private static class Harmonic {
		public double freq = 0.0;
		public int bin = 0;

		Harmonic(double d, int p) {
			freq = d;
			bin = p;
		}

	}

	/**
	 * A frequency to test as a fundamental. compareTo sorts by frequency and also adds one to the
	 * strength of both notes whenever their frequencies are equal, so sorting raises the strength
	 * of exact duplicates.
	 */
	private static class Note implements Comparable {
		public double freq = 0.0;// 频率
		public int bin = -1; // 主频率 index
		public int order = 0; // 0 for a plain peak, otherwise the lowest harmonic number of its group
		public int strength = 0;
		public boolean voiced;// 是否发声

		Note(double freq, int idx, int ord, int stren, boolean v) {
			this.freq = freq;
			bin = idx;
			order = ord;
			strength = stren;
			voiced = v;
		}

		Note(double freq, int idx, boolean v) {
			this.freq = freq;
			bin = idx;
			voiced = v;
		}

		@Override
		public int compareTo(Object object) {
			Note note = (Note) object;
			if (freq == note.freq) {
				strength += 1;
				note.strength += 1;
			}
			return freq < note.freq ? -1 : freq > note.freq ? 1 : 0;
		}

	}

	/**
	 * Two refined peaks whose frequency ratio matched a table ratio upper/lower. fundamental is
	 * the upper frequency divided by the ratio's numerator, so each peak is read as that harmonic
	 * number of it.
	 */
	private static class PeakPair implements Comparable {
		public double fundamental = 0.0;// 候选频率
		public double upperFreq = 0.0;
		public double lowerFreq = 0.0;
		public int upperHarmonic = 0, lowerHarmonic = 0;
		public int upperBin, lowerBin;

		public PeakPair(double ratio, double freHigh, double freLow, int r1,
				int r2, int b1, int b2) {
			fundamental = ratio;
			upperFreq = freHigh;
			lowerFreq = freLow;
			upperHarmonic = r1;
			lowerHarmonic = r2;
			upperBin = b1;
			lowerBin = b2;
		}

		@Override
		public int compareTo(Object object) {
			PeakPair pair = (PeakPair) object;
			return fundamental < pair.fundamental ? -1 : fundamental > pair.fundamental ? 1 : 0;
		}

	}

	/**
	 * numerator/denominator plus the relative tolerance findRatioIndex allows; the tolerance
	 * starts at 1% before the constructor widens it.
	 */
	private static class Ratio implements Comparable {
		public int numerator = 0;
		public int denominator = 0;
		public double value = 0.0;
		public double tolerance = 0.01;

		public Ratio(int num, int denom) {
			numerator = num;
			denominator = denom;
			value = (double) num / denom;
		}

		@Override
		public int compareTo(Object object) {
			Ratio ratio = (Ratio) object;
			return value < ratio.value ? -1 : value > ratio.value ? 1 : 0;
		}
	}

	/**
	 * Estimates the true frequency and magnitude of the peak at bin index, first by a
	 * magnitude-squared centroid over ±1 or ±2 bins. With refine set, ±2 is used only when both
	 * outer bins fall off; without it, ±2 is used whenever in range. A centroid within 36.4% of
	 * the nominal bin frequency is kept. Otherwise bins 0 and 1 return the raw bin, and higher
	 * bins use a cubic Hermite fit.
	 */
	private Bin refinePeak(int index, Bin[] bins, int bindCount,
			boolean refine) {
		int range = 0;// range
		// determine radius over which to interpolate, stop if you hit
		// another peak
		if (refine) {
			if (index - 1 >= 0 && index + 1 < bindCount) {
				range = 1;
				if (index - 2 >= 0 && index + 2 < bindCount) {
					Bin prevBin = bins[index - 1];
					Bin nextBin = bins[index + 1];
					Bin prevPrevBin = bins[index - 2];
					Bin nextNextBin = bins[index + 2];
					if (prevPrevBin.magnitude < prevBin.magnitude
							&& nextNextBin.magnitude < nextBin.magnitude) {
						range = 2;
					}
				}
			}
		}
		else{
			if (index - 1 >= 0 && index + 1 < bindCount){
				range = 1;
				if (index - 2 >= 0 && index + 2 < bindCount){
					range = 2;
				}
			}
		}

		if (range > 0) {
			// fit a curve to the real spectrum around the max and weight to
			// determine new frequency and magnitude
			int startIndex = index - range;
			int endIndex = index + range + 1;
			double w, weightedSum = 0, weightSum = 0;

			// Weighting by squared magnitude pulls the index toward louder bins: magnitudes 1, 3,
			// 1 at bins 9, 10, 11 give (9 + 90 + 11)/11 = 10.
			for (int j = startIndex; j < endIndex; j++) {
				w = bins[j].magnitude;
				w *= w; // w*w;
				weightedSum += j * w;
				weightSum += w;
			}

			double frequency = binWidth * (weightedSum / weightSum);
			// Square root of the summed power times the 8/3 window correction.
			double magnitude = Math.sqrt(windowScale * weightSum);
			double m_0 = bins[index].freq; // peak frequency

			if (Math.abs(frequency - m_0) / m_0 < 0.364) {
				return new Bin(index, frequency, magnitude);
			}
		}
		if (index < 2)
			return bins[index];
		else {
			double[] m = new double[4];
			double left = bins[index - 1].magnitude;
			double right = bins[index + 1].magnitude;
			// 斜率太小的区间会闪烁
			if (Math.abs(right - left) < 1E-6) {
				return bins[index];
			}
			double[] x = new double[2];
			// The interval [x0, x1] is taken toward the louder neighbour, since the maximum lies
			// between the peak bin and that side.
			if (left > right) {
				m[0] = bins[index - 2].magnitude;
				m[1] = left;
				m[2] = bins[index].magnitude;
				m[3] = right;

				x[0] = bins[index - 1].freq;
				x[1] = bins[index].freq;
			} else {
				m[0] = left;
				m[1] = bins[index].magnitude;
				m[2] = right;
				m[3] = bins[index + 2].magnitude;

				x[0] = bins[index].freq;
				x[1] = bins[index + 1].freq;
			}
			// cubic Hermite curve through m[1]..m[2], solved for its extremum
			double p0 = m[1];
			double p1 = m[2];
			double t0 = (m[2] - m[0]) / 2.0;
			double t1 = (m[3] - m[1]) / 2.0;
			double a = p0 * 2.0 - p1 * 2.0 + t0 + t1;
			double b = -3.0 * p0 + p1 * 3.0 - 2.0 * t0 - t1;
			double a3 = 3.0 * a;
			// Setting the derivative 3a·t² + 2b·t + t0 to zero gives t = (−b ± sqrt(b² − 3a·t0)) /
			// 3a. The root inside [0, 1] is the fraction of the way from x0 to x1.
			double m2 = Math.sqrt(b * b - a3 * t0);
			double fac = (-b + m2) / a3;

			if (!(fac >= 0 && fac <= 1))
				fac = (-b - m2) / a3;

			double y, freq;
			y = a * fac * fac * fac + b * fac * fac + t0 * fac + p0;
			freq = (x[1] - x[0]) * fac + x[0];
			return new Bin(index, freq, y);
		}
	}

	// 只提取强度大于均值的峰值
	private double scanPeaks(boolean refined) {
		// Slides a five-bin window centred on j, where sum holds the four bins around j before the
		// leading bin j+2 is added. The loop runs j = 2 .. validBins − 3, so j + 2 never passes
		// the last bin.
		int strongBinIndex = validBins - 4, distance = 5;
		// Bin 0 is overwritten with bin 1 so the DC term does not raise the first averages.
		bins[0].magnitude = bins[1].magnitude;
		double value = 0, sum = 0, average;
		for (int j = 0; j < 4; j++)
			sum += bins[j].magnitude;
		SparseIntArray appearedTable = new SparseIntArray();
		peaks.clear();
		peakBins.clear();
		// The first average covers bins 0..3 only; from j = 2 onward each average covers five
		// bins.
		average = sum / 4;

		for (int j = 2; j < strongBinIndex + 2; j++) {
			Bin ahead = bins[j + 2];
			double next;
			//强能量处理
			if (ahead.magnitude > 2.5 * average) {
				next = sum + average;
				ahead.clipped = 1;
				ahead.average = average;
			} else
				next = sum + ahead.magnitude;
			average = next / distance;

			Bin bin = bins[j];
			// A peak must reach 2.0, exceed twice the local average and pass isLocalPeak. The
			// global maximum bin from analyzeSpectrum is added even when it fails these tests.
			if (bin.magnitude >= 2.0 && bin.magnitude > 2.0 * average
					&& isLocalPeak(bin.index, refined)) {
				if (bin.clipped == 0)
					bin.average = average;
				peaks.add(bin);
				appearedTable.put(bin.index, 1);
			}
			else if (j == peakIndex) {
				peaks.add(bin);
				appearedTable.put(bin.index, 1);
			}
			Bin lastBin = bins[j - 2];
			// Removes bin j−2 from the running sum using the same value that entered it, the saved
			// average when it was clipped.
			sum = next - (lastBin.clipped == 1 ? lastBin.average : lastBin.magnitude);
		}

		// Peaks were collected in ascending bin order, so the returned value is the nominal
		// frequency of the highest-frequency peak. The list is then sorted strongest first, while
		// peakBins keeps ascending indices from the sparse array.
		if (peaks.size() > 0) {
			// get frequency of last peak
			value = peaks.get(peaks.size() - 1).freq;
			Collections.sort(peaks);
			for (int j = 0, len = appearedTable.size(); j < len; j++) {
				peakBins.add(appearedTable.keyAt(j));
			}
		}
		return value;
	}

	// 查找与给定比值最接近且在容差之内的比例索引,-1表示未找到
	private static int findRatioIndex(double freq, List<Ratio> table) {
		int size = table.size();
		int result = 0;
		double closestFrequency = 1000.0;
		int i = 0;
		int previousIndex = -1;
		int matchIndex = -1;
		// The table is sorted, so deviation falls and then rises. The loop stops once it starts
		// rising. A match must lie within the ratio's own relative tolerance, and -1 means no
		// match.
		while (true) {
			if (i >= size) {
				result = previousIndex;
				break;
			}
			Ratio value = table.get(i);
			double ratio = value.value;
			// An exact ratio hit returns its index immediately.
			if (ratio == freq)
				return i;
			double deviation = ratio > freq ? ratio - freq : freq - ratio;
			if (deviation < closestFrequency) {
				if (deviation / ratio < value.tolerance) // if within tolerance
					matchIndex = i;
				else
					matchIndex = -1;
			} else {
				// already passed closest point, so break
				if (deviation > closestFrequency)
					break;
				matchIndex = -1;
			}
			i++;
			previousIndex = matchIndex;
			closestFrequency = deviation;
		}
		// result is set only when the scan runs past the table end. In both exits the returned
		// index is that of the last ratio whose deviation was still falling, or −1 if it was out
		// of tolerance. For 1.51, 3/2 deviates 0.0067 relatively (< 0.0105), the next ratio is
		// farther, and the 3/2 index is returned.
		return result != 0 ? result : matchIndex;
	}

	// Euclid's GCD algorithm
	static int gcd(int a, int b) {
		do {
			int remainder = a % b;
			a = b;
			b = remainder;
		} while (b != 0);
		return a;
	}

	// 取得(并缓存)细化后的峰值
	private Bin peakAt(int tone) {
		// Uses the stricter refinement (refine = true); a bin already cached by the other mode
		// keeps its earlier value.
		Bin bin = peakCache.get(tone);
		if (null == bin) {
			bin = refinePeak(tone, bins, validBins, true);
			peakCache.put(tone, bin);
		}
		return bin;
	}

	/**
	 * Searches harmonics 1..partialCount of freq, appends each match to partialList, and returns a
	 * candidate scored from them. Each prediction n·f is stretched by sqrt((n² − 1)·B + 1), where
	 * B (deviation) is re-estimated from sharp partials as they are found. The search stops past
	 * lowFrequency plus a semitone, past binLimit, or at the spectrum edge. order selects which
	 * entry of peaks is the reference strong peak.
	 */
	private Candidate buildPartials(double freq, int partialCount,
			double lowFrequency, int order, List<Partial> partialList) {
		double freqThreshold = lowFrequency * 1.0594630943592953;
		List<Double> valueList = new ArrayList<Double>();
		List<Double> diffList = new ArrayList<Double>();
		double estimatedFreq = freq;
		int found = 0;
		boolean flagged = false;
		int bestOrder = 0;
		int partialIndex = 1;
		double deviation = 0.0, sum = 0.0, magnitudeSum = 0.0, maxMagnitude = 0.0;

		for (; partialIndex <= partialCount; partialIndex++) {
			double multiple = partialIndex;
			double ideal = estimatedFreq * multiple;
			double deltaB = partialIndex * partialIndex - 1;
			double stretched = Math.sqrt(deltaB * deviation + 1.0) * ideal;

			if (stretched < lowerBound)
				continue;
			if (stretched > freqThreshold || stretched > binLimit)
				break;
			// Refined lookup: 0 means the prediction is outside the usable bins, so higher orders
			// are pointless; −1 means no peak near it.
			int intrinsic = findBin(stretched, estimatedFreq, true, false);

			if (intrinsic == 0)
				break;

			if (intrinsic == -1)
				continue;

			Bin peak = peakCache.get(intrinsic);
			if (null == peak) {
				peak = refinePeak(intrinsic, bins, validBins, false);
				peakCache.put(intrinsic, peak);
			}
			// narrow is true when one bin spans at least a quarter-tone at this frequency (below
			// about 200 Hz with 5.86 Hz bins). It allows 0.6 semitone of error instead of 0.4.
			boolean narrow = 0.029302236643492074 * stretched - binWidth <= 1E-6;
			double tolerance = narrow ? 0.6 : 0.4;

			// Both frequencies become semitone indices so the error is measured in semitones; 466
			// Hz against 440 Hz differs by about 1.0.
			double idealLog = ((Math.log10(peak.freq / referenceFreq) * 12.0 / Math
					.log10(2)) + 39);

			double harmonicLog = ((Math.log10(stretched / referenceFreq) * 12.0 / Math
					.log10(2)) + 39);
			double diff = idealLog > harmonicLog ? idealLog - harmonicLog
					: harmonicLog - idealLog; // abs value
			// Right after the estimate was moved (flagged), a narrow partial is accepted outright.
			// A wide one is also accepted if it matches the unmoved freq·n at least as well.
			boolean ok = diff <= tolerance || (narrow && flagged);
			if (!ok && flagged) {
				double basicLog = Math.log10(freq * multiple
						/ referenceFreq)
						* 12.0 / Math.log10(2) + 39;
				double basicValue = idealLog > basicLog ? idealLog
						- basicLog : basicLog - idealLog;
				if (basicValue <= tolerance && basicValue <= diff)
					ok = true;
			}
			if (!ok)
				continue;

			Partial partial = new Partial();
			partial.order = partialIndex;
			partial.bin = intrinsic;
			partial.magnitude = peak.magnitude;
			double magnitude;
			// Above order 16, a partial on the reference strong peak with magnitude over
			// minPartialFreq is credited only magnitude/n, which limits what one loud peak adds at
			// high orders.
			if (partialIndex > 16 && intrinsic == peaks.get(order).index
					&& (magnitude = peak.magnitude) > minPartialFreq)
				magnitudeSum += partial.magnitude = magnitude / multiple;
			else
				magnitudeSum += partial.magnitude = peak.magnitude;

			partialList.add(partial);

			// bestOrder records the order whose raw bin magnitude is largest.
			if (bins[intrinsic].magnitude > maxMagnitude) {
				maxMagnitude = bins[intrinsic].magnitude;
				bestOrder = partialIndex;
			}
			found++;
			// A flat partial clears the collected stretch values and resets the estimate to zero.
			if (peak.freq < ideal) {
				valueList.clear();
				deviation = 0.0;
			}
			// A sharp partial above order 1 adds B = (f²/ideal² − 1)/(n² − 1), capped at 0.002;
			// for n = 2, ideal 880 Hz and a peak at 881 Hz this gives about 0.00076. If the
			// stretched prediction already overshot the peak, earlier values are dropped first.
			if (partialIndex > 1 && peak.freq > ideal) {
				if (stretched > peak.freq)
					valueList.clear();
				double value = (peak.freq * peak.freq / (ideal * ideal) - 1.0) / deltaB;
				if (value > 0.002)
					value = 0.002;
				valueList.add(value);

				int size = valueList.size();
				double tempDeviation = 0;
				for (int s = 0; s < size; s++) {
					tempDeviation += valueList.get(s);
				}
				deviation = tempDeviation / size;

				// keep only the values near the mean
				if (size > 1) {
					diffList.clear();
					tempDeviation = 0;
					for (int s = 0; s < size; s++) {
						value = valueList.get(s);
						// Values outside 0.5–1.5 times the mean are discarded. The kept list
						// replaces valueList only when something survives.
						if (value < 1.5 * deviation && value > 0.5 * deviation) {
							tempDeviation += value;
							diffList.add(value);
						}
					}
					if (diffList.size() > 0) {
						deviation = tempDeviation / diffList.size();
						List<Double> swap = valueList;
						valueList = diffList;
						diffList = swap;
					}
				}
			}

			// The partial's implied fundamental, with the current stretch removed, is added to
			// sum; the candidate frequency is the mean over all found partials.
			double value = peak.freq / (Math.sqrt(deltaB * deviation + 1.0) * multiple);

			sum += value;
			if (flagged) {
				estimatedFreq = sum / found;
				flagged = false;
			}

			// A partial of order up to 4 that is more than 0.1 semitone sharp restarts the
			// estimate at its own implied fundamental, with sum rescaled so the mean equals it.
			// The next accepted partial averages back in and clears the flag.
			if (peak.freq > ideal && partialIndex <= 4 && diff > 0.1) {
				sum = value * found;
				estimatedFreq = value;
				flagged = true;
			}
		}
		// Clarity is the share of examined orders that found a partial; 4 found over orders 1..6
		// gives 0.67. The caller discards candidates whose partial list is empty.
		double partialMean = partialIndex <= 1 ? 0.0 : (double) found / (partialIndex - 1);
		Candidate candidate = new Candidate();
		candidate.assign(sum / found, magnitudeSum, partialMean, bestOrder);

		if (partialList.size() > 0) {
			// missing counts examined orders from firstOrder on with no partial: orders 1..6
			// examined, 4 found and firstOrder 1 give 7 − 4 − 1 = 2. firstOrder is assigned inside
			// the expression before the subtraction uses it.
			candidate.missing = partialIndex - found - (candidate.firstOrder = partialList.get(0).order);
		}

		return candidate;
	}

	// 将频率映射到有效峰值分区:0表示越界,-1表示未找到
	private int findBin(double freq, double lowFrequency, boolean refined,
			boolean avg) {
		double binWidth = this.binWidth;
		// Rounds to the nearest bin. Indices below 1 or from validBins − 1 upward give 0, so bin 0
		// is never a real result. Without refined, the rounded bin is returned unchecked.
		int sourceBin = (int) (freq / binWidth + 0.5); // check freq of this bin
		boolean matched = false;
		if (sourceBin < 1)
			return 0;
		if (sourceBin + 1 >= validBins)
			return 0;
		if (!refined)
			return sourceBin;

		// hmn means bins are at least a quarter-tone wide here, so the louder adjacent bin is
		// taken and only an exact peak match counts.
		boolean hmn = 0.029302236643492074 * freq - binWidth <= 1E-6;
		if (hmn) {
			if (bins[sourceBin + 1].magnitude > bins[sourceBin].magnitude)
				sourceBin = sourceBin + 1; // inc/dec if necessary
			else if (bins[sourceBin - 1].magnitude > bins[sourceBin].magnitude)
				sourceBin = sourceBin - 1;
		}
		double value = bins[sourceBin].freq; // actual frequency of bin
		int low, high;
		// Otherwise the window reaches a quarter-tone or lowFrequency/2 Hz each side, whichever is
		// narrower. With 5.86 Hz bins, 1000 Hz rounds to bin 171 (1001.95 Hz), and a wide
		// lowFrequency gives bins 167..176.
		if (!hmn) {
			double lowFreq = value / 1.029302236643492;
			double halfWidth = lowFrequency / 2.0;
			double lowByWidth = value - halfWidth;
			low = sourceBin - (int) ((value - (lowFreq > lowByWidth ? lowFreq : lowByWidth)) / binWidth);
			double highFreq = 1.029302236643492 * value;
			double highByWidth = halfWidth + value;
			high = (int) (((highFreq < highByWidth ? highFreq : highByWidth) - value) / binWidth)
					+ sourceBin;
		} else
			low = high = sourceBin;

		// binary search over peakBins for the closest peak
		int bindex = peakBins.size() - 1;
		// peakBins must hold at least one entry. A sourceBin below or above every listed peak uses
		// the nearest end. Otherwise the search ends on an exact hit or on the closer neighbour
		// around the insertion point, with ties going to the lower one.
		if (sourceBin < peakBins.get(0))
			bindex = 0;
		else if (sourceBin <= peakBins.get(bindex)) {
			int start = 0, stop = bindex, middle;
			while (true) {
				if (start <= stop && start <= bindex && stop <= bindex) {
					if (peakBins.get(start) == sourceBin) {
						bindex = start;
						break; // match, return this
					}
					if (peakBins.get(stop) != sourceBin) {
						middle = (stop - start >> 1) + start;
						if (sourceBin == peakBins.get(middle)) {
							bindex = middle;
							break; // match, return this
						}
						if (sourceBin < peakBins.get(middle))
							stop = middle - 1;
						else
							start = middle + 1;
						continue;
					}
				} else if (stop == -1 || start != bindex + 1
						&& sourceBin - peakBins.get(stop) > peakBins.get(start) - sourceBin) {
					bindex = start;
					break;
				}
				bindex = stop;
				break;
			}
		}
		int prevIndex = peakBins.get(bindex);
		// The nearest listed peak is accepted only inside the window.
		if (prevIndex >= low && prevIndex <= high) { // check for match
			sourceBin = prevIndex;
			matched = true;
		}
		if (matched)
			return sourceBin;
		// Failing that, outside the hmn range an adjacent bin above dropLevel that passes
		// isLocalPeak may be returned, the lower one first.
		if (!hmn && sourceBin < validBins - 3) {
			if (bins[sourceBin - 1].magnitude > dropLevel
					&& isLocalPeak(sourceBin - 1, avg))
				return sourceBin - 1;
			if (bins[sourceBin + 1].magnitude > dropLevel
					&& isLocalPeak(sourceBin + 1, avg))
				return sourceBin + 1;
		}
		return -1;
	}

	/**
	 * Decides whether bin index is a peak, reading bins index−2..index+2, so callers must keep
	 * those in range. A strict maximum passes when both neighbours are under 90% of it, or one is
	 * and the other side keeps falling; avg adds looser falling patterns three or four bins out. A
	 * non-maximum passes only as a shallow dip within 10% of two shoulders, and only with avg or
	 * above spreadLimit.
	 */
	private boolean isLocalPeak(int index, boolean avg) {
		Bin bin = bins[index], leftBin = bins[index - 1], rightBin = bins[index + 1];
		Bin distantLeftBin, distantRightBin;

		double magnitude = bin.magnitude;
		if (magnitude > leftBin.magnitude && magnitude > rightBin.magnitude) {
			double compareMagnitude = magnitude * 0.9;
			distantLeftBin = bins[index - 2];
			distantRightBin = bins[index + 2];

			if (compareMagnitude > leftBin.magnitude && compareMagnitude > rightBin.magnitude)
				return true; // strong local magnitude
			if (compareMagnitude > leftBin.magnitude) {
				if (0.9 * rightBin.magnitude > distantRightBin.magnitude)
					return true;
				if (index + 3 < validBins && rightBin.magnitude > distantRightBin.magnitude
						&& distantRightBin.magnitude > bins[index + 3].magnitude)
					return true;
				if (avg) {
					if (index + 3 < validBins && rightBin.magnitude > distantRightBin.magnitude
							&& magnitude > bins[index + 3].magnitude)
						return true;
					if (index + 4 < validBins && rightBin.magnitude > distantRightBin.magnitude
							&& distantRightBin.magnitude > bins[index + 4].magnitude)
						return true;
				}
				return false;
			}
			if (compareMagnitude > rightBin.magnitude) {
				if (0.9 * leftBin.magnitude > distantLeftBin.magnitude)
					return true;
				if (index - 3 > 1 && leftBin.magnitude > distantLeftBin.magnitude
						&& distantLeftBin.magnitude > bins[index - 3].magnitude)
					return true;
				if (avg) {
					if (index - 3 > 1 && leftBin.magnitude > distantLeftBin.magnitude
							&& magnitude > bins[index - 3].magnitude)
						return true;
					if (index - 4 > 1 && leftBin.magnitude > distantLeftBin.magnitude
							&& distantLeftBin.magnitude > bins[index - 4].magnitude)
						return true;
				}
				return false;
			}
			if (rightBin.magnitude * 0.9 > distantRightBin.magnitude
					&& 0.9 * leftBin.magnitude > distantLeftBin.magnitude)
				return true;
			// When neither neighbour is below 90%, both sides must fall by another 10% further
			// out, or with avg merely fall.
			return avg && distantLeftBin.magnitude < leftBin.magnitude
					&& distantRightBin.magnitude < rightBin.magnitude;
		}
		if (avg || (bin.freq > spreadLimit && magnitude < rightBin.magnitude
				&& magnitude < leftBin.magnitude)) {
			distantLeftBin = bins[index - 2];
			distantRightBin = bins[index + 2];
			if (leftBin.magnitude > distantLeftBin.magnitude && leftBin.magnitude > magnitude
					&& rightBin.magnitude > magnitude
					&& rightBin.magnitude > distantRightBin.magnitude
					&& magnitude > leftBin.magnitude * 0.9
					&& magnitude > rightBin.magnitude * 0.9)
				return true;
		}
		return false;
	}

	/**
	 * Runs the full multi-pitch analysis on the loaded block and returns how many candidates
	 * remain. initialTones, when given, holds semitone indices whose groups and strong fallback
	 * candidates get extra support.
	 */
	public int detectPitches(Set<Integer> initialTones) {
		// loadSpectrum must come first, since the transform works on whatever fftBuffer holds.
		analyzeSpectrum();
		if (validBins == 0) {
			return 0;
		}
		double lastPeak = scanPeaks(false);
		int peakCount = peaks.size();
		if (peakCount == 0)
			return 0;
		int n = peaks.size();
		// cutoff becomes the magnitude of the 32nd strongest peak, or of the weakest peak over 10
		// if there are fewer. It is lowered to a fiftieth of the strongest peak and never goes
		// below 10. A strongest peak of 2000 with a 32nd of 80 gives min(80, 40) = 40.
		double cutoff = 10.0;
		double strongest = 10.0;
		int k = 0;
		int counted = 0;
		// 取前32个强峰中最弱者作为参考强度
		while (k < n) {
			double magnitude = peaks.get(k).magnitude;
			if (!(magnitude > 10.0))
				break;
			if (++counted == 32) {
				strongest = magnitude;
				break;
			}
			k++;
			strongest = magnitude;
		}
		double relative = peaks.get(0).magnitude / 50.0;
		if (relative < strongest)
			strongest = relative;
		if (!(strongest < 10.0))
			cutoff = strongest;
		// At most maxPeaks peaks, strongest first, are refined and cached; the loop stops at the
		// first one below cutoff.
		if (n > maxPeaks)
			n = maxPeaks;
		List<Bin> refinedPeaks = new ArrayList<Bin>(64);
		for (int j = 0; j < n; j++) {
			Bin peak = peaks.get(j);
			if (!(peak.magnitude >= cutoff))
				break;
			Bin bb = refinePeak(peak.index, bins, validBins, false);
			peakCache.put(peak.index, bb);
			refinedPeaks.add(bb);
		}
		// Sorted by descending frequency so each pair has the higher peak first and a ratio ≥ 1.
		Collections.sort(refinedPeaks, comparator);
		List<PeakPair> pairList = new ArrayList<PeakPair>();
		//两两计算比例
		for (int i = 0; i < refinedPeaks.size(); i++) {
			Bin peakBinI = refinedPeaks.get(i);
			for (int j = i + 1; j < refinedPeaks.size(); j++) {
				Bin peakBinJ = refinedPeaks.get(j);
				double ratio = peakBinI.freq / peakBinJ.freq;
				// Ratios outside 1.1328..4.01 are skipped, and the rest are matched against the
				// ratio table. Peaks at 660 and 440 Hz give 1.5, matching 3/2, so the implied
				// fundamental is 660/3 = 220 Hz with harmonics 3 and 2.
				if (!(ratio < 1.1328571428571428) && !(ratio > 4.01)) {
					int foundOrder = findRatioIndex(ratio, ratioTable);
					if (foundOrder >= 0) { // 找到倍频组合
						double fundamental = peakBinI.freq / ratioTable.get(foundOrder).numerator;
						if (fundamental > lowerBound && fundamental < upperBound) {
							pairList.add(new PeakPair(fundamental, peakBinI.freq, peakBinJ.freq,
									ratioTable.get(foundOrder).numerator,
									ratioTable.get(foundOrder).denominator, peakBinI.index,
									peakBinJ.index));
						}
					}
				}
			}
		}
		Collections.sort(pairList); // 候选份量
		SparseArray<Group> groupTable = new SparseArray<Group>();
		for (int i = 0; i < pairList.size(); i++) {
			PeakPair peakPair = pairList.get(i);
			double fundamental = peakPair.fundamental;
			// Adding 39.5 and truncating puts the reference at key 39 with fraction 0.5. Fractions
			// under 0.1 or over 0.9 lie within 0.1 semitone of a key boundary and are dropped.
			double tone = (Math.log10(fundamental / referenceFreq) * 12.0 / Math.log10(2)) + 39.5;
			int key = (int) tone;
			double fraction = tone - key;
			if (fraction >= 0.1 && fraction <= 0.9) { // discard extremes
				Group group = groupTable.get(key);
				// An existing group keeps, per harmonic number, the louder of the known and new
				// bins. Each (upper, lower) harmonic pair is counted once, and only then does the
				// running mean of fundamentals change.
				if (group != null) {
					Harmonic harmonic = group.harmonics.get(peakPair.upperHarmonic);
					if (harmonic != null) {
						if (harmonic.bin != peakPair.upperBin
								&& bins[peakPair.upperBin].magnitude > bins[harmonic.bin].magnitude) {
							harmonic.freq = peakPair.upperFreq;
							harmonic.bin = peakPair.upperBin;
						}
					} else {
						group.harmonics.put(peakPair.upperHarmonic, new Harmonic(peakPair.upperFreq,
								peakPair.upperBin));
					}
					harmonic = group.harmonics.get(peakPair.lowerHarmonic);
					if (harmonic != null) {
						if (harmonic.bin != peakPair.lowerBin
								&& bins[peakPair.lowerBin].magnitude > bins[harmonic.bin].magnitude) {
							harmonic.freq = peakPair.lowerFreq;
							harmonic.bin = peakPair.lowerBin;   //取最大频点
						}
					} else {
						group.harmonics.put(peakPair.lowerHarmonic, new Harmonic(peakPair.lowerFreq,
								peakPair.lowerBin));
					}
					Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
							peakPair.upperHarmonic, peakPair.lowerHarmonic);
					if (!group.pairs.contains(pair)) {
						group.count += 1;
						group.mean = (group.sum += fundamental) / group.count;
						group.pairs.add(pair);
					}
				} else {
					Group group2 = new Group(key, fundamental, 1);
					group2.harmonics.put(peakPair.upperHarmonic, new Harmonic(peakPair.upperFreq,
							peakPair.upperBin));
					group2.harmonics.put(peakPair.lowerHarmonic, new Harmonic(peakPair.lowerFreq,
							peakPair.lowerBin));
					group2.pairs.add(new Pair<Integer, Integer>(peakPair.upperHarmonic,
							peakPair.lowerHarmonic));
					groupTable.put(key, group2);
				}
			}
		}
		// Exactly one group is taken as is; otherwise groups are filtered and the best one chosen.
		if (groupTable.size() == 1) {
			groups.add(groupTable.valueAt(0));
		} else {
			// 多个峰
			ArrayList<Group> groupList = new ArrayList<Group>();
			int maxCount = 0;
			int target = -1;
			double avg = 10000.0;
			for (int i = 0, len = groupTable.size(); i < len; i++) {
				Group group = groupTable.valueAt(i);
				boolean validStartIndex = initialTones != null
						&& initialTones.contains(group.index);
				int m = group.count;
				//确保基频有2个以上和声支持
				boolean ok = (m > 1 || (m == 1 && validStartIndex));
				if (!ok)
					continue;
				if (m > maxCount) {
					target = groupList.size();
					avg = group.mean;
					maxCount = m;
				} else if (m == maxCount && group.mean < avg) {
					target = groupList.size();
					avg = group.mean;
				}
				// Listed initial tones are raised to a count of at least 3 after target is
				// updated, so they pass the final count ≥ 3 filter.
				if (validStartIndex && group.count < 3)
					group.count = 3;
				groupList.add(group);
			}
			// When the first kept group has fewer than 6 pairs, groups whose count lies between
			// max(3, that count) − 1 and that maximum are probed for the harmonics 2..8 they lack.
			if (groupList.size() > 0 && groupList.get(0).count < 6) {
				int threshold = groupList.get(0).count;
				if (threshold < 3)
					threshold = 3;
				int threshold2 = threshold - 1;
				for (int i = 0, len = groupList.size(); i < len; i++) {
					Group group = groupList.get(i);
					if (!(group.count >= threshold2 && group.count <= threshold))
						continue;
					boolean added = false;
					for (int p = 2; p <= 8; p++) {
						if (group.harmonics.indexOfKey(p) >= 0)
							continue;
						boolean found = false;
						double ideal = group.mean * p;
						// ideal/binWidth gives a fractional bin. An offset between 0.3 and 0.72
						// lies between two bins, so both are tested and the louder peak wins;
						// otherwise only binIndex is tested.
						double position = ideal / binWidth;
						int binIndex = (int) position;
						double offset = position - binIndex;
						if (binIndex < validBins - 3) {
							if (offset > 0.3 && offset < 0.72) {
								boolean flaggedK = isLocalPeak(binIndex, false);
								int nextIndex = binIndex + 1;
								boolean flaggedKPlusOne = isLocalPeak(nextIndex, false);
								if (flaggedK || flaggedKPlusOne) {
									if (flaggedKPlusOne && !flaggedK)
										binIndex = nextIndex;
									else if (flaggedKPlusOne && flaggedK
											&& bins[nextIndex].magnitude > bins[binIndex].magnitude)
										binIndex = nextIndex;
									group.harmonics.put(p, new Harmonic(ideal, binIndex));
									found = true;
								}
							} else if (isLocalPeak(binIndex, false)) {
								group.harmonics.put(p, new Harmonic(ideal, binIndex));
								found = true;
							}
						}
						if (found)
							added = true;
					}
					// After a harmonic is added, the mean becomes the average of freq/n over all
					// harmonics. count becomes the number of harmonic pairs that match a table
					// ratio with an implied fundamental within a quarter-tone of that mean. mags
					// lists frequencies from the highest harmonic number down.
					if (added) {
						int t = group.harmonics.size();
						double[] mags = new double[t];
						int slot = t - 1;
						double total = 0.0;
						int counter = 0;
						for (int h = 0; h < t; h++) {
							Harmonic harmonic = group.harmonics.valueAt(h);
							mags[slot] = harmonic.freq;
							total += harmonic.freq / group.harmonics.keyAt(h);
							counter++;
							slot--;
						}
						double mean = total / counter;
						group.mean = mean;
						int matches = 0;
						for (int j = 0; j < mags.length; j++) {
							double a = mags[j];
							for (int j2 = j + 1; j2 < mags.length; j2++) {
								double ratio = a / mags[j2];
								if (!(ratio < 1.1328571428571428) && !(ratio > 4.01)) {
									int foundOrder = findRatioIndex(ratio, ratioTable);
									if (foundOrder >= 0) {
										double base = a / ratioTable.get(foundOrder).numerator;
										if ((base > mean ? base / mean : mean / base) < 1.029302236643492)
											matches++;
									}
								}
							}
						}
						group.count = matches;
						// A rescored group can take over target; i indexes groupList, the same
						// list target refers to.
						if (matches > maxCount) {
							avg = group.mean;
							maxCount = matches;
							target = i;
						} else if (matches == maxCount && group.mean < avg) {
							avg = group.mean;
							target = i;
						}
					}
				}
			}

			groups.clear();

			if (groupList.size() > 0) {
				// With a best count of at most 3, only the target group survives; otherwise every
				// group with count ≥ 3 does.
				if (maxCount <= 3) {
					groups.add(groupList.get(target));
				} else
					for (int i = 0, len = groupList.size(); i < len; i++) {
						Group group = groupList.get(i);
						if (group.count >= 3) {
							groups.add(group);
						}
					}
			}
		}
		// ceiling is √2 times the reference frequency; peaks above it are added as plain notes
		// with order 0 and strength 0.
		double ceiling = referenceFreq * 1.4142135623730951;
		List<Note> notes = new ArrayList<Note>();
		int groupCount = groups.size();
		int maxStrength;
		int added;
		// Without groups, up to ten peaks at or below ceiling with magnitude over 100 become plain
		// notes, strongest first.
		if (groupCount <= 0) {
			added = 0;
			for (int i = 0; i < peakCount; i++) {
				Bin bin = peaks.get(i);
				double freq = bin.freq;
				if (freq <= ceiling && bin.magnitude > 100.0) {
					notes.add(new Note(freq, bin.index, 0, 0, false));
					if (++added == 10)
						break; // only get top 10...
				}
			}
			maxStrength = 0;
		} else {
			maxStrength = 0;
			// Each group becomes a note at its mean, on the bin of its lowest harmonic number,
			// with that number as order and its pair count as strength.
			for (int i = 0; i < groupCount; i++) {
				Group group = groups.get(i);
				if (group.count > maxStrength)
					maxStrength = group.count;
				notes.add(new Note(group.mean, group.harmonics.valueAt(0).bin,
						group.harmonics.keyAt(0), group.count, false));
			}
			added = 0;
		}
		for (int i = 0; i < peakCount; i++) {
			Bin bin = peaks.get(i);
			double freq = bin.freq;
			if (freq > ceiling) {
				notes.add(new Note(freq, bin.index, 0, 0, false));
				if (++added == 10)
					break; // only get top 10...
			}
		}
		// sort by frequency for next loop below
		Collections.sort(notes);
		// now, find close frequencies and merge their strengths (so we get
		// stronger strengths for frequencies closer to ones w/other strengths).
		int noteCount = notes.size();
		// Adjacent notes less than 1 Hz apart share the larger strength; only consecutive pairs in
		// frequency order are compared.
		if (noteCount > 1) {
			Note note = notes.get(0);
			for (int j = 1; j < noteCount; j++) {
				Note next = notes.get(j);
				double diff = next.freq - note.freq;
				if (diff < 1.0 && diff > -1.0) { // within 1Hz?
					if (next.strength >= note.strength)
						note.strength = next.strength;
					else
						next.strength = note.strength;
				}
				note = next; // move rows down 1
			}
		}

		// A note counts as a beat when its strength exceeds half the top group count, with 6 as
		// the floor.
		int beatThreshold = maxStrength / 2;
		if (beatThreshold < 6)
			beatThreshold = 6;
		ArrayList<Partial> ll = new ArrayList<Partial>();
		// use this to track bins used for adaptive tolerance
		Set<Integer> used = new HashSet<Integer>();
		// Bins of already accepted candidates, so a later candidate on the same bin is merged
		// rather than added.
		Set<Integer> duped = new HashSet<Integer>();
		List<Candidate> ll1 = new ArrayList<Candidate>();
		List<Candidate> ll2 = new ArrayList<Candidate>();
		double lastFreq = 0.0;
		for (int i = 0, size = notes.size(); i < size; i++) {
			Note note = notes.get(i);
			boolean isBeat = note.strength > beatThreshold;
			double freq = note.freq;
			// freq within range and also different than last
			if (!(freq <= lowerBound) && !(freq >= upperBound)
					&& !(Math.abs(freq - lastFreq) < 1E-6)) {
				// Group notes use the nearest unrefined bin to their mean; plain notes already
				// carry their bin.
				int peakBin = note.order == 0 ? note.bin : -1;
				if (peakBin == -1)
					peakBin = findBin(freq, freq, false, false);
				double peakTone = Math.log10(bins[peakBin].freq / referenceFreq) * 12.0
						/ Math.log10(2) + 39.5;
				double tone = Math.log10(freq / referenceFreq) * 12.0
						/ Math.log10(2) + 39.5;
				int toneIndex = (int) tone;
				// A positive per-index value from the tone config lets a note whose strength
				// reaches that value minus 3 count as a beat.
				int minIndex = pitchTable.getMinIndex(toneIndex);
				if (minIndex > 0 && note.strength >= minIndex - 3)
					isBeat = true;
				// A non-beat note less than 0.4 semitone above its bin's nominal frequency is
				// skipped when that bin was already claimed by another candidate's partials.
				boolean lessThanSemitone = tone - peakTone < 0.4 && !isBeat;
				skip: {
					if (!lessThanSemitone || isBeat || !used.contains(peakBin)) {
						// peakOrder is 1 when this note is exactly the strongest peak, so
						// buildPartials compares high partials with the second strongest peak;
						// otherwise it compares them with the strongest.
						int peakOrder = peaks.get(0).freq == freq && peaks.get(0).index == peakBin ? 1 : 0;
						ll.clear();
						Candidate can = buildPartials(freq,
								pitchTable.getPartialsPerNote(toneIndex), lastPeak, peakOrder, ll);
						int partialCount = ll.size();
						if (partialCount == 0)
							break skip; // 没有倍频
						Partial first = ll.get(0);
						// The note is also skipped when its first partial is order 1 on an already
						// claimed bin.
						if (lessThanSemitone && first.order == 1 && used.contains(first.bin))
							break skip;
						// The first partial must be below order 7 and the first two gaps under 7,
						// with at least one of those two gaps under 4. Orders 1, 5, 9 fail; orders
						// 1, 3, 8 pass.
						boolean factors = (partialCount <= 0 || ll.get(0).order < 7)
								&& (partialCount <= 1 || ll.get(1).order - ll.get(0).order < 7)
								&& (partialCount <= 2 || ll.get(2).order - ll.get(1).order < 7
										&& (ll.get(1).order - ll.get(0).order < 4
												|| ll.get(2).order - ll.get(1).order < 4));
						if (!factors)
							break skip;
						// Starts from the first partial above order 1 whose bin exceeds a
						// hundredth of the global maximum, and tries each divisor down to 2. If at
						// least 80% of the first ten strong partials have orders divisible by it,
						// the note is dropped. Strong partials at orders 2, 4, 6 give divisor 2
						// with 3/3 and are rejected.
						if (partialCount > 1) {
							double threshold = peakMagnitude / 100.0;
							int len = ll.size();
							int divisor;
							int j = 0;
							while (true) {
								if (j >= len) {
									divisor = 1;
									break;
								}
								Partial partial = ll.get(j);
								divisor = partial.order;
								if (divisor > 1 && bins[partial.bin].magnitude > threshold)
									break;
								j++;
							}
							for (; divisor > 1; divisor--) {
								int s = 0;
								int gap = 0;
								for (int j2 = 0; j2 < len; j2++) {
									Partial partial = ll.get(j2);
									if (bins[partial.bin].magnitude > threshold) {
										if (partial.order % divisor == 0)
											s++;
										gap++;
									}
									if (gap == 10)
										break;
								}
								if ((double) s / gap >= 0.8)
									break;
							}
							// partials share a common divisor: not a fundamental, discard
							if (divisor != 1)
								break skip;
						}
						// Only plain-peak notes claim their bin here.
						if (note.order == 0)
							used.add(peakBin);
						can.bin = peakBin;
						can.level = note.strength;
						// When another accepted candidate sits on this bin, the higher score
						// absorbs the other, which is marked merged and left out of the result.
						if (duped.contains(can.bin)) {
							for (int j = 0, len = ll1.size(); j < len; j++) {
								Candidate can2 = ll1.get(j);
								if (can2.bin == can.bin) {
									if (can.score > can2.score) {
										can.mergeFrom(can2, ll);
										can2.merged = true;
										break;
									}
									// fromCan here is can, so ll is copied into its partials first
									// and the merge edits can2's own list.
									can.partials.addAll(ll);
									can2.mergeFrom(can, can2.partials);
									can.merged = true;
									break;
								}
							}
						}
						if (can.merged)
							break skip;
						// A candidate lacking its first partial is still treated as starting at
						// order 1 when its own bin exceeds lowLevel and 1.5 times both neighbours.
						if (can.firstOrder > 1) {
							int center = can.bin;
							int left = center - 1;
							int right = center + 1;
							if (left >= 0 && right < validBins) {
								double mag = bins[center].magnitude;
								if (mag > lowLevel && mag > bins[left].magnitude * 1.5
										&& mag > bins[right].magnitude * 1.5) {
									can.firstOrder = 1;
								}
							}
						}
						int order = can.firstOrder;
						boolean good;
						// Only first orders up to 3 pass. Below level 13, a candidate at or above
						// half the reference that starts at order 2 or 3 must not lack a peak at
						// its own frequency. One at or above a quarter of the reference must not
						// start at order 3.
						if (order <= 3) {
							if (can.level < 13) {
								if (order > 1 && findBin(can.freq, can.freq, true, false) == -1
										&& can.freq >= halfReference)
									good = false;
								else
									good = !(can.firstOrder > 2 && can.freq >= quarterReference);
							} else
								good = true;
						} else
							good = false;
						if (!good)
							break skip;
						// For a well-supported note above index 8, the partial bins are claimed so
						// later notes on them are skipped. Left unclaimed are a bestOrder above 3,
						// partials above 1 on the reference strong peak, and for group notes the
						// note's own bin or, with order 2, bins at 3/2 and twice it.
						if (tone > 8.0 && can.level - can.missing >= minIndex - 3) {
							for (int j = 0; j < partialCount; j++) {
								Partial partial = ll.get(j);
								int s = partial.order;
								int o = can.bestOrder;
								if (s != o || o <= 3) {
									if (s > 1 && partial.bin == peaks.get(peakOrder).index)
										continue;
									int noteOrder = note.order;
									if (noteOrder != 0) {
										int partialBin = partial.bin;
										int noteBin = note.bin;
										if (partialBin == noteBin || noteOrder == 2
												&& (partialBin == noteBin * 3 / 2
														|| partialBin == noteBin * 2))
											continue;
									}
									used.add(partial.bin);
								}
							}
						}
						// keep track of partials for corpus
						can.partials.addAll(ll);
						double score = can.score;
						// Accepted when the score reaches minStrength and clarity exceeds 0.45. A
						// candidate at the same frequency as the last accepted one only lifts that
						// one's level.
						if (!(score < minStrength) && !(can.clarity - 0.45 < 1E-6)) {
							int count = ll1.size();
							boolean isNew;
							Candidate prev;
							if (count > 0 && (prev = ll1.get(count - 1)).freq == can.freq) {
								if (can.level > prev.level)
									prev.level = can.level;
								isNew = false;
							} else
								isNew = true;
							if (count == 0 || isNew) {
								// Rescored now that partials and level are set.
								can.computeScore();
								ll1.add(can);
								duped.add(can.bin);
							}
						} else if (note.bin != -1) {
							double strength = can.strength;
							double scale = Tuning.levelScale;
							boolean keep;
							if (!(strength < 1000.0 * scale) && !(score < scale * 500.0)
									&& (initialTones != null ? initialTones.contains(Integer.valueOf(
											(int) (Math.log10(can.freq / referenceFreq) * 12.0
													/ Math.log10(2) + 39.5))) : false)) {
								int limit = peaks.size();
								if (limit > 4)
									limit = 4;
								keep = false;
								for (int j = 0; j < limit; j++) {
									if (peaks.get(j).index == can.bin) {
										keep = true;
										break;
									}
								}
							} else
								keep = false;
							if (keep)
								ll2.add(can);
						}
					}
				}
				lastFreq = freq;
			}
		}
		this.candidates.clear(); // 避免累积
		// After the ascending sort, inserting each candidate at index 0 leaves candidates in
		// descending score, with merged ones skipped.
		ll1.addAll(ll2);
		if (ll1.size() > 0) {
			Collections.sort(ll1);
			for (int i = 0, len = ll1.size(); i < len; i++) {
				Candidate temp1 = ll1.get(i);
				if (!temp1.merged)
					candidates.add(0, temp1);
			}
		}
		return candidates.size();
	}

	/**
	 * Single-pitch search that picks the lowest strong peak among the eight strongest, adds its
	 * subharmonics, the training candidate's frequency and one other peak as notes, then scores
	 * harmonics 1..8 of each. Returns the number of candidates kept.
	 */
	public int buildCandidates(Candidate trainingCandidate) {
		analyzeSpectrum();
		// Refined scan; max_mag receives the frequency of the highest-frequency peak.
		double max_mag = scanPeaks(true);
		List<Note> toneList = new ArrayList<Note>();
		int n = peaks.size();
		search: if (n != 0) {
			if (n > 8)
				n = 8;
			double offset = 0;
			// The mean of up to eight strongest magnitudes sets the threshold. Under
			// 200·levelScale, the search continues with tuneful false only if the strongest peak
			// reaches that level. Otherwise the threshold is a third of the mean, at least
			// 100·levelScale.
			for (int i = 0; i < n; i++)
				offset += peaks.get(i).magnitude;
			offset /= n;
			double scale = Tuning.levelScale;
			double threshold = 200.0 * scale;
			boolean tuneful;
			if (offset < threshold) {
				if (!(peaks.get(0).magnitude >= threshold))
					break search;
				tuneful = false;
			} else {
				threshold = offset / 3.0;
				double floor = 100.0 * scale;
				if (threshold < floor)  //弱频?
					threshold = floor;
				tuneful = true;
			}

			int mostUniqueIndex = -1;
			double mostUniqueFreq = 4000.0, secondFrequency = 4000.0;
			int secondUniqueIndex = -1;
			// Tracks the lowest-frequency peak inside the bounds and above lowCutoff and the
			// threshold; the second index keeps whichever peak held that minimum just before.
			for (int i = 0; i < n; i++) {
				Bin peak = peaks.get(i);
				double frequency = peak.freq;
				if (!(frequency > upperBound) && !(frequency < lowerBound)
						&& !(frequency < lowCutoff)
						&& peak.magnitude > threshold && frequency < mostUniqueFreq) {
					secondFrequency = mostUniqueFreq;
					secondUniqueIndex = mostUniqueIndex;
					mostUniqueIndex = peak.index;
					mostUniqueFreq = frequency;
				}
			}
			if (mostUniqueIndex != -1) {
				Bin peak = peakAt(mostUniqueIndex);
				toneList.add(new Note(peak.freq, mostUniqueIndex, tuneful));

				// Tests freq/2, /3 and /4 as a lower fundamental. Each needs a peak above 30 near
				// it and, for /3 and /4, peaks at each multiple 2..i−1 of it; the width passed to
				// findBin is one semitone in Hz.
				outer: for (int i = 2; i < 5; i++) {
					double ideal = peak.freq / i;
					int offsetBin = findBin(ideal, ideal * 1.0594630943592953 - ideal, true, true);
					if (offsetBin == -1 || bins[offsetBin].magnitude <= 30.0) //噪音忽略
						continue;
					Bin peak_2 = peakAt(offsetBin);
					for (int j = 2; j < i; j++) {
						double harmonic = peak_2.freq * j;
						int position = findBin(harmonic,
								harmonic * 1.0594630943592953 - harmonic, true, true);
						if (position == -1 || bins[position].magnitude <= 30.0)
							continue outer;
					}
					double peakFrequency = peak_2.freq;
					if (peakFrequency < lowCutoff)
						continue;
					toneList.add(new Note(peakFrequency, offsetBin, tuneful));
				}
				int position;
				// A training candidate's frequency is added when a peak lies near it, and position
				// then stops the same peak from being added again below.
				if (trainingCandidate != null) {
					double trainingFreq = trainingCandidate.freq;
					position = findBin(trainingFreq,
							trainingFreq * 1.0594630943592953 - trainingFreq, true, true);
					if (position != -1)
						toneList.add(new Note(trainingFreq, position, tuneful));
				} else
					position = -1;
				// The other low peak is added unless it is the training peak or its half lands on
				// the lowest peak's bin.
				if (secondUniqueIndex != -1 && secondUniqueIndex != position) {
					double half = secondFrequency / 2.0;
					if (findBin(half, half * 1.0594630943592953 - half, true, true) != mostUniqueIndex) {
						toneList.add(new Note(secondFrequency, secondUniqueIndex, tuneful));
					}
				}
			}
		}

		candidates.clear();
		List<Candidate> temp = new ArrayList<Candidate>();
		for (int i = 0, len = toneList.size(); i < len; i++) {
			Note currentNote = toneList.get(i);
			Candidate currentCandidate = new Candidate();
			double base = currentNote.freq;
			// Harmonics are searched only up to a semitone above the highest-frequency peak.
			// Unlike buildPartials there is no stretch term, and prev is the running estimate of
			// the fundamental.
			double limit = max_mag * 1.0594630943592953;
			double prev = base;
			double strengthSum = 0, freqSum = 0, maximum = 0;
			int j = 1, harmonicOrderCount = 0, bestOrder = 0;
			boolean shifted = false;
			for (; j <= 8; j++) {
				double multiple = j;
				double tempMax = prev * multiple;
				if (tempMax < lowerBound)
					continue;
				if (tempMax > limit || tempMax > binLimit)  //高频过界,跳出
					break;
				// The width passed is prev Hz, so findBin looks at most prev/2 either side, capped
				// by a quarter-tone.
				int offset = findBin(tempMax, prev, true, false);
				if (offset == 0)
					break;
				if (offset == -1)
					continue;

				Bin bb = peakCache.get(offset);
				if (bb == null) {
					bb = refinePeak(offset, bins, validBins, true);
					peakCache.put(offset, bb);
				}
				double r = bb.freq;
				// Same tolerance rule as buildPartials: 0.6 semitone when one bin spans a
				// quarter-tone, else 0.4. A shifted estimate is also compared against base·n.
				boolean flag = 0.029302236643492074 * tempMax - binWidth <= 1E-6;
				double error = flag ? 0.6 : 0.4;
				double wrong = (Math.log10(r / referenceFreq) * 12.0 / Math
						.log10(2)) + 39;
				double dist = (Math.log10(tempMax / referenceFreq) * 12.0 / Math
						.log10(2)) + 39;
				double deviation = wrong > dist ? wrong - dist : dist - wrong;
				boolean ok = deviation <= error || (flag && shifted);
				if (!ok && shifted) {
					double basic = (Math.log10(base * multiple / referenceFreq)
							* 12.0 / Math.log10(2)) + 39;
					double basicDeviation = wrong > basic ? wrong - basic : basic - wrong;
					if (basicDeviation <= error && basicDeviation <= deviation)
						ok = true;
				}
				if (ok) {
					Partial partial = new Partial();
					partial.order = j;
					partial.bin = offset;
					strengthSum += partial.magnitude = bb.magnitude;
					currentCandidate.partials.add(partial);
					if (bins[offset].magnitude > maximum) {
						maximum = bins[offset].magnitude;
						bestOrder = j;
					}
					harmonicOrderCount++;
					double fundamental = r / multiple;
					freqSum += fundamental;
					if (shifted) {
						prev = freqSum / harmonicOrderCount;
						shifted = false;
					}
					// A harmonic of order up to 4 that is more than 0.1 semitone sharp restarts
					// the estimate at its implied fundamental, as in buildPartials.
					if (r > tempMax && j <= 4 && deviation > 0.1) {
						freqSum = fundamental * harmonicOrderCount;
						prev = fundamental;
						shifted = true;
					}
				}
			}

			// Clarity is the share of examined orders with a match; with no match it is 0 and the
			// clarity test below drops the candidate.
			double strength = j <= 1 ? 0.0 : (double) harmonicOrderCount / (j - 1);
			currentCandidate.assign(freqSum / harmonicOrderCount, strengthSum, strength,
					bestOrder);
			// level is 1 for notes from a tuneful block, adding 1/130 to the score factor.
			currentCandidate.level = currentNote.voiced ? 1 : 0;
			currentCandidate.bin = currentNote.bin;
			if (!(currentCandidate.score < 90.0)
					&& !(currentCandidate.clarity - 0.45 < 1E-6)) {
				currentCandidate.computeScore();
				temp.add(currentCandidate);
			}
		}

		if (temp.size() > 0) {
			// Ascending sort followed by front insertion leaves candidates in descending score.
			Collections.sort(temp);
			for (int i = 0, len = temp.size(); i < len; i++) {
				candidates.add(0, temp.get(i));
			}
		}
		return candidates.size();
	}

	/**
	 * Walks candidates in descending score and returns up to number of them keyed by semitone
	 * index, appending each index to out_activeTones. It stops at the first score under a tenth of
	 * the top (a top of 500 stops below 50) and keeps one candidate per index. A positive config
	 * value for the index requires level ≥ value/3, so 9 needs level 3.
	 */
	public SparseArray<Candidate> takeTopCandidates(
			int number, List<Integer> out_activeTones) {
		SparseArray<Candidate> result = new SparseArray<Candidate>();
		Set<Integer> set = new HashSet<Integer>();
		int size = candidates.size();
		if (size > 0) {
			double maxScore = candidates.get(0).score / 10.0;
			int taken = 0;
			for (int i = 0; i < size; i++) {
				Candidate can = candidates.get(i);
				if (can.score < maxScore)
					return result;
				int g = (int) ((Math.log10(can.freq / referenceFreq) * 12.0 / Math
						.log10(2)) + 39.5);
				int len = pitchTable.getMinIndex(g);
				if ((len <= 0 || can.level >= len / 3)
						&& !set.contains(g)) {
					out_activeTones.add(g);
					result.append(g, can);
					set.add(g);
					if (++taken == number)
						return result;
				}
			}
			return result;
		}
		return result;
	}

	// sets the reference frequency
	public void setReferenceFreq(double freq) {
		referenceFreq = freq;
		// Keeps the half and quarter gates used by detectPitches in step with the new reference.
		halfReference = referenceFreq / 2;
		quarterReference = referenceFreq / 4;
	}

	/**
	 * Copies fftSize windowed samples into fftBuffer as interleaved real/imaginary pairs, then
	 * subtracts the windowed mean from the real parts. wave must hold at least fftSize values; a
	 * null wave zeroes the whole buffer. Candidates from the previous block are cleared.
	 */
	public void loadSpectrum(int[] wave) {
		double scaler, s0 = 0, s1;
		spectrumSum = 0;
		candidates.clear();

		if (wave != null) {
			fftBuffer[0] = 0;
			for (int i = 0; i < fftSize; i++) {
				if ((scaler = wave[i]) <= 0)
					s1 = -scaler;
				else
					s1 = scaler;

				s0 += (scaler *= window[i]);
				// spectrumSum collects absolute raw samples and is divided into their mean after
				// the loop.
				spectrumSum += s1;

				fftBuffer[i << 1] = scaler;
				fftBuffer[(i << 1) + 1] = 0;
			}
			// remove the mean
			scaler = s0 / fftSize;
			// i − 1 << 1 parses as (i − 1)·2, so this walks the real slots 0, 2, …, 2·(fftSize −
			// 1).
			for (int i = 1; i <= fftSize; i++)
				fftBuffer[i - 1 << 1] -= scaler;
			spectrumSum /= fftSize;
		} else {
			for (int i = 0; i < fftBuffer.length; i++) {
				fftBuffer[i] = 0;
			}
		}
	}

	public Candidate getTopCandidate() {
		// Highest-scoring candidate from the last build, or null when none was kept.
		Candidate candidate = null;
		if (candidates.size() > 0) {
			candidate = candidates.get(0);
		}
		return candidate;
	}

	public void setLowCutoff(double freq) {
		lowCutoff = freq;
	}

	/**
	 * Reallocates the FFT buffer (2·size + 2 doubles), the twiddle table and the window for the
	 * new size. binWidth and the bins are rebuilt only by setSampleRate, which must follow for the
	 * bin spacing to change.
	 */
	public void setFftSize(final int size) {
		fftSize = size;
		int length = size * 2 + 2;
		fftBuffer = new double[length];
		bitReverse = new int[100];
		fftTwiddle = new double[length * 5 / 4];
		window = new double[fftSize];
		for (int i = 0; i < fftSize; i++) {
			double count = fftSize;
			window[i] = 0.5 - 0.5 * Math.cos((i * (count - 2.0) / (count - 1.0) + 1.0)
					* 6.283185307178 / count);
		}

		windowScale = 8.0 / 3.0;
		bitReverse[0] = 0;
	}

	public double getHighFrequencyContent() {
		return highFrequencyContent;
	}

	/**
	 * Recomputes bin width and spreadLimit and rebuilds the bins up to the tone config's maximum
	 * frequency, so pitchTable must already be set. 4186 Hz with 5.86 Hz bins gives 715 bins.
	 * validBins returns to zero until the next analysis.
	 */
	public void setSampleRate(final int rate) {
		sampleRate = rate;
		binWidth = sampleRate / (double) fftSize;
		spreadLimit = binWidth * 10.0 / 0.05612568731830658;
		int binNum = (int) (pitchTable.getMaxFrequency() / binWidth);
		bins = new Bin[binCount = binNum + 1];
		for (int i = 0; i < binCount; i++) {
			bins[i] = new Bin(i, binWidth * i, 0.0);
		}
		validBins = 0;
	}

	/**
	 * Transforms fftBuffer and reads back per-bin magnitudes scaled by 2/fftSize. It resets all
	 * per-block state: peak cache, peak lists, groups and scanPeaks' clipping marks. It also
	 * records the loudest bin and highFrequencyContent, the magnitude-weighted sum of bin indices
	 * divided by the bin count.
	 */
	private void analyzeSpectrum() {
		// The length argument counts doubles in the interleaved buffer, twice the number of
		// complex points.
		Fft.transform(fftSize * 2, 1, fftBuffer, bitReverse, fftTwiddle);

		validBins = 0;
		peakCache.clear();
		peaks.clear();
		peakBins.clear();
		groups.clear();
		peakMagnitude = 0.0;
		peakIndex = 0;
		Bin bin;
		double mag, total = 0;
		double real, imaginary;
		for (int j = 0; j < binCount; j++) {
			real = fftBuffer[(j << 1)];
			imaginary = fftBuffer[(j << 1) + 1];
			mag = Math.sqrt(real * real + imaginary * imaginary) * 2.0
					/ fftSize;
			if (mag > peakMagnitude) {
				peakMagnitude = mag;
				peakIndex = j;
			}
			bin = bins[j];
			bin.magnitude = mag;
			bin.average = 0.0;
			bin.clipped = 0;
			total += j * mag;
		}
		highFrequencyContent = total / binCount;
		validBins = binCount;
	}

	public int getPeakCount() {
		return peaks.size();
	}

	/*
	 * Returns sampleRate
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Resets the level thresholds to the levelScale-based values the fields start with.
	 */
	public void setSlvlDefaults() {
		double scale = Tuning.levelScale;
		minPartialFreq = 1000.0 * scale;
		minStrength = 90.0;
		lowLevel = 500.0 * scale;
		dropLevel = scale * 20.0;
	}

	public double getReferenceFreq() {
		return referenceFreq;
	}

}
