/*
 * Supplies fixed tuning settings through the ToneConfig methods. Each answer comes either from a
 * constant or from one of two 88-entry lookup tables filled once in the constructor. The
 * index-based getters check the range and return 0 for any index outside 0 to 87 instead of
 * throwing. No method writes to the tables after construction, so every call with the same index
 * gives the same result.
 */
package com.zennolia.xsrmservice.pitch2;

/**
 * 音调分析器
 *
 */
public class PitchAnalyzer implements ToneConfig {

	/**
	 * Per-slot counts that step down from 6 at the lowest indexes to 1 from index 64 upward; no
	 * entry is below 1 or above 6.
	 */
	private int[] partialsPerNote = new int[88];
	/**
	 * Per-slot values that rise from 6 to a plateau of 10, fall back to 1, and are 0 from index 54
	 * to the end; the plateau equals the value returned by getPartialCount().
	 */
	private int[] minIndexes = new int[88];
	
	/**
	 * Every one of the 88 slots in both arrays is assigned explicitly, so the zeros from index 54
	 * onward are written on purpose rather than left as Java's array default.
	 */
	public PitchAnalyzer() {
		// Indexes 0 to 9 get 6.
		partialsPerNote[0] = 6; partialsPerNote[1] = 6;
		partialsPerNote[2] = 6; partialsPerNote[3] = 6;
		partialsPerNote[4] = 6; partialsPerNote[5] = 6;
		partialsPerNote[6] = 6; partialsPerNote[7] = 6;
		partialsPerNote[8] = 6; partialsPerNote[9] = 6;
		// Indexes 10 to 18 get 5; the band changes part-way through a line, and indexes 19 to 39
		// get 4.
		partialsPerNote[10] = 5; partialsPerNote[11] = 5;
		partialsPerNote[12] = 5; partialsPerNote[13] = 5;
		partialsPerNote[14] = 5; partialsPerNote[15] = 5;
		partialsPerNote[16] = 5; partialsPerNote[17] = 5;
		partialsPerNote[18] = 5; partialsPerNote[19] = 4;
		partialsPerNote[20] = 4; partialsPerNote[21] = 4;
		partialsPerNote[22] = 4; partialsPerNote[23] = 4;
		partialsPerNote[24] = 4; partialsPerNote[25] = 4;
		partialsPerNote[26] = 4; partialsPerNote[27] = 4;
		partialsPerNote[28] = 4; partialsPerNote[29] = 4;
		partialsPerNote[30] = 4; partialsPerNote[31] = 4;
		partialsPerNote[32] = 4; partialsPerNote[33] = 4;
		partialsPerNote[34] = 4; partialsPerNote[35] = 4;
		partialsPerNote[36] = 4; partialsPerNote[37] = 4;
		partialsPerNote[38] = 4; partialsPerNote[39] = 4;
		// Indexes 40 to 51 get 3.
		partialsPerNote[40] = 3; partialsPerNote[41] = 3;
		partialsPerNote[42] = 3; partialsPerNote[43] = 3;
		partialsPerNote[44] = 3; partialsPerNote[45] = 3;
		partialsPerNote[46] = 3; partialsPerNote[47] = 3;
		partialsPerNote[48] = 3; partialsPerNote[49] = 3;
		partialsPerNote[50] = 3; partialsPerNote[51] = 3;
		partialsPerNote[52] = 2; partialsPerNote[53] = 2;
		partialsPerNote[54] = 2; partialsPerNote[55] = 2;
		partialsPerNote[56] = 2; partialsPerNote[57] = 2;
		partialsPerNote[58] = 2; partialsPerNote[59] = 2;
		partialsPerNote[60] = 2; partialsPerNote[61] = 2;
		partialsPerNote[62] = 2; partialsPerNote[63] = 2;
		// Indexes 52 to 63 get 2, and from index 64 onward every entry is 1.
		partialsPerNote[64] = 1; partialsPerNote[65] = 1;
		partialsPerNote[66] = 1; partialsPerNote[67] = 1;
		partialsPerNote[68] = 1; partialsPerNote[69] = 1;
		partialsPerNote[70] = 1; partialsPerNote[71] = 1;
		partialsPerNote[72] = 1; partialsPerNote[73] = 1;
		partialsPerNote[74] = 1; partialsPerNote[75] = 1;
		partialsPerNote[76] = 1; partialsPerNote[77] = 1;
		partialsPerNote[78] = 1; partialsPerNote[79] = 1;
		partialsPerNote[80] = 1; partialsPerNote[81] = 1;
		partialsPerNote[82] = 1; partialsPerNote[83] = 1;
		partialsPerNote[84] = 1; partialsPerNote[85] = 1;
		partialsPerNote[86] = 1; partialsPerNote[87] = 1;
		
		// Indexes 0 to 5 start at 6, then indexes 6 to 9 climb by one per index to reach 10.
		minIndexes[0] = 6; minIndexes[1] = 6;
		minIndexes[2] = 6; minIndexes[3] = 6;
		minIndexes[4] = 6; minIndexes[5] = 6;
		minIndexes[6] = 7; minIndexes[7] = 8;
		minIndexes[8] = 9; minIndexes[9] = 10;
		minIndexes[10] = 10; minIndexes[11] = 10;
		minIndexes[12] = 10; minIndexes[13] = 10;
		minIndexes[14] = 10; minIndexes[15] = 10;
		minIndexes[16] = 10; minIndexes[17] = 10;
		minIndexes[18] = 10; minIndexes[19] = 10;
		minIndexes[20] = 10; minIndexes[21] = 10;
		minIndexes[22] = 10; minIndexes[23] = 10;
		minIndexes[24] = 10; minIndexes[25] = 10;
		minIndexes[26] = 10; minIndexes[27] = 10;
		minIndexes[28] = 10; minIndexes[29] = 10;
		minIndexes[30] = 10; minIndexes[31] = 10;
		minIndexes[32] = 10; minIndexes[33] = 10;
		minIndexes[34] = 10; minIndexes[35] = 10;
		minIndexes[36] = 10; minIndexes[37] = 10;
		minIndexes[38] = 10; minIndexes[39] = 10;
		// From index 40 the values drop by one per index, from 9 down to 1 at index 48; indexes 49
		// to 53 stay at 1.
		minIndexes[40] = 9; minIndexes[41] = 8;
		minIndexes[42] = 7; minIndexes[43] = 6;
		minIndexes[44] = 5; minIndexes[45] = 4;
		minIndexes[46] = 3; minIndexes[47] = 2;
		minIndexes[48] = 1; minIndexes[49] = 1;
		minIndexes[50] = 1; minIndexes[51] = 1;
		minIndexes[52] = 1; minIndexes[53] = 1;
		// Indexes 54 to 87 are all 0.
		minIndexes[54] = 0; minIndexes[55] = 0;
		minIndexes[56] = 0; minIndexes[57] = 0;
		minIndexes[58] = 0; minIndexes[59] = 0;
		minIndexes[60] = 0; minIndexes[61] = 0;
		minIndexes[62] = 0; minIndexes[63] = 0;
		minIndexes[64] = 0; minIndexes[65] = 0;
		minIndexes[66] = 0; minIndexes[67] = 0;
		minIndexes[68] = 0; minIndexes[69] = 0;
		minIndexes[70] = 0; minIndexes[71] = 0;
		minIndexes[72] = 0; minIndexes[73] = 0;
		minIndexes[74] = 0; minIndexes[75] = 0;
		minIndexes[76] = 0; minIndexes[77] = 0;
		minIndexes[78] = 0; minIndexes[79] = 0;
		minIndexes[80] = 0; minIndexes[81] = 0;
		minIndexes[82] = 0; minIndexes[83] = 0;
		minIndexes[84] = 0; minIndexes[85] = 0;
		minIndexes[86] = 0; minIndexes[87] = 0;
	}
	
	@Override
	public int getPartialCount() {
		// Fixed at 10, the same as the largest value stored in minIndexes.
		return 10;
	}

	@Override
	public int getPartialsPerNote(int index) {
		// The range check guards the array access. For example, index 45 returns 3, while -1 or 88
		// return 0, a value no real slot holds here, so 0 marks an out-of-range request.
		return (index < 0 || index >= 88) ? 0 : partialsPerNote[index];
	}

	@Override
	public double getMaxFrequency() {
		// A fixed constant, like the threshold and minimum duration below; none of the three
		// involves any computation.
		return 41860.0;
	}

	@Override
	public int getMinIndex(int index) {
		// Same guard as getPartialsPerNote, but here 0 is also the stored value for indexes 54 to
		// 87. A result of 0 therefore does not tell an out-of-range index apart from, for example,
		// index 60.
		return (index < 0 || index >= 88) ? 0 : minIndexes[index];
	}

	@Override
	public boolean isEnabled() {
		// Always false, whatever state the object is in.
		return false;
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
