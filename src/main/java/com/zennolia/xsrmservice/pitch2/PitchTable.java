/*
 * Builds an 88-entry table of Note objects whose frequencies are set in the constructor: slots 0
 * to 63 from literal values, and slots 64 to 87 by semitone steps from slot 39. Two
 * four-coefficient arrays and a tuned flag are kept alongside the notes, but in this class they
 * are only touched when copying. clone duplicates the arrays but not the Note objects. A copy and
 * its source therefore share every Note, and a frequency change made through one is seen by the
 * other.
 */
package com.zennolia.xsrmservice.pitch2;

/**
 * 音调表格，该对象可用浅拷贝模式
 *
 */
public class PitchTable implements Cloneable {

	/**
	 * Slot i holds the Note for index i; the constructor fills all 88 slots, so none is null
	 * afterwards.
	 */
	private Note[] notes = new Note[88];
	  
	  /**
	   * Each coefficient array has four entries. clone gives the copy its own array, so writing a
	   * coefficient in one table does not change the other.
	   */
	  private double[] inharmonicity = { 0.000583035300802125D, -4.36042688957724e-05D, 1.4155996413127e-06D, -1.532009347879e-08D };
	  private double[] stretch = { -0.006094831239538D, 0.00047739216067464D, -1.22164600001184e-05D, 1.0687645363535e-07D };
	  /**
	   * Starts true and is not changed anywhere in this class.
	   */
	  private boolean tuned = true;

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone copies every field as is, including the array references; the lines that
		// follow replace those references so the copy does not share the arrays.
		PitchTable table = (PitchTable) super.clone();
		
		// Cloning the array copies only the 88 references, so both tables still point at the same
		// Note instances.
		table.notes = (Note[]) notes.clone();
		table.inharmonicity = (double[]) inharmonicity.clone();
		table.stretch = (double[]) stretch.clone();
		table.tuned = tuned;
		
		return table;
	}

	/**
	 * Creates every Note first, so the frequency assignments below never meet a null slot.
	 */
	public PitchTable() {
	    for (int i = 0; i < 88; i++) {
	      this.notes[i] = new Note();
	    }
	    
	    // Slots 0 to 63 take literal values that rise at each step but not by an exact semitone
	    // ratio; for example, 28.757 / 27.765 is about 1.036, and slot 48 is 439.544.
	    this.notes[0].frequency = 27.765D;
	    this.notes[1].frequency = 28.757D;
	    this.notes[2].frequency = 30.58D;
	    this.notes[3].frequency = 32.399D;
	    this.notes[4].frequency = 34.24D;
	    this.notes[5].frequency = 36.109D;
	    this.notes[6].frequency = 38.543D;
	    this.notes[7].frequency = 40.852D;
	    this.notes[8].frequency = 43.452D;
	    this.notes[9].frequency = 45.958D;
	    this.notes[10].frequency = 48.533D;
	    this.notes[11].frequency = 51.45D;
	    this.notes[12].frequency = 54.957D;
	    this.notes[13].frequency = 57.537D;
	    this.notes[14].frequency = 61.19D;
	    this.notes[15].frequency = 64.634D;
	    this.notes[16].frequency = 68.374D;
	    this.notes[17].frequency = 72.844D;
	    this.notes[18].frequency = 76.937D;
	    this.notes[19].frequency = 82.094D;
	    this.notes[20].frequency = 86.589D;
	    this.notes[21].frequency = 91.945D;
	    this.notes[22].frequency = 96.999D;
	    this.notes[23].frequency = 102.798D;
	    this.notes[24].frequency = 109.696D;
	    this.notes[25].frequency = 115.697D;
	    this.notes[26].frequency = 123.071D;
	    this.notes[27].frequency = 129.552D;
	    this.notes[28].frequency = 137.479D;
	    this.notes[29].frequency = 146.242D;
	    this.notes[30].frequency = 154.917D;
	    this.notes[31].frequency = 164.877D;
	    this.notes[32].frequency = 173.621D;
	    this.notes[33].frequency = 184.721D;
	    this.notes[34].frequency = 195.553D;
	    this.notes[35].frequency = 206.665D;
	    this.notes[36].frequency = 219.4D;
	    this.notes[37].frequency = 232.287D;
	    this.notes[38].frequency = 246.783D;
	    this.notes[39].frequency = 261.118D;
	    this.notes[40].frequency = 276.042D;
	    this.notes[41].frequency = 292.849D;
	    this.notes[42].frequency = 309.616D;
	    this.notes[43].frequency = 328.615D;
	    this.notes[44].frequency = 348.43D;
	    this.notes[45].frequency = 369.45D;
	    this.notes[46].frequency = 390.986D;
	    this.notes[47].frequency = 413.029D;
	    this.notes[48].frequency = 439.544D;
	    this.notes[49].frequency = 464.044D;
	    this.notes[50].frequency = 493.176D;
	    this.notes[51].frequency = 520.143D;
	    this.notes[52].frequency = 552.495D;
	    this.notes[53].frequency = 585.175D;
	    this.notes[54].frequency = 620.429D;
	    this.notes[55].frequency = 658.61D;
	    this.notes[56].frequency = 694.046D;
	    this.notes[57].frequency = 737.815D;
	    this.notes[58].frequency = 781.62D;
	    this.notes[59].frequency = 825.065D;
	    this.notes[60].frequency = 876.677D;
	    this.notes[61].frequency = 930.115D;
	    this.notes[62].frequency = 984.85D;
	    this.notes[63].frequency = 1040.986D;
	    
	    // upper notes: equal-tempered semitone steps from note 39
	    for (int i = 64; i < 88; i++) {
	      // The factor is 2^(1/12), so every 12 steps doubles the value: i = 75 gives 261.118 ×
	      // 2^3 = 2088.944, and i = 87 gives 261.118 × 2^4 = 4177.888. Slot 39 must already be set
	      // when this loop runs, which the order of the constructor ensures.
	      this.notes[i].frequency = (this.notes[39].frequency * Math.pow(1.0594630943592953D, (i - 39)));
	    }
	  }

}
