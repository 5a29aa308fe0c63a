/*
 * Fixed tuning parameters for ToneConfig: constant limits and two piecewise lookups by index.
 */
package com.zennolia.xsrmservice.pitch2;

/**
 * 音调默认配置
 *
 */
public class DefaultToneConfig implements ToneConfig {

	public DefaultToneConfig() {
		new PitchTable();
	}
	
	@Override
	public int getPartialCount() {
		return 10;
	}

	@Override
	public int getPartialsPerNote(int index) {
		if (index < 35) return 16;
		if (index > 74) return 1;
		// Rounded half up via +0.5: index 35 gives 19 and index 74 gives 2.
		return (int) (158.085 * Math.pow(2.718281828459, -0.06 * index) + 0.5);
	}

	@Override
	public double getMaxFrequency() {
		return 4186.0;
	}

	@Override
	public int getMinIndex(int index) {
		// Integer division: index 0 gives 6 and 10 gives 12; 46 gives 10 and 53 gives 5; from 54
		// on the result is 0.
		if (index < 11) {
			return (30 + 3 * index) / 5;
		} else if (index < 46) {
			return 12;
		} else if (index < 54) {
			return (70 + (46 - index) * 5) / 7;
		}
		
		return 0;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public double getThreshold() {
		return 4186.0;
	}

	@Override
	public double getMinDuration() {
		return 27.5;
	}

}
