/*
 * Holds one mutable frequency value per note slot, defaulting to zero.
 */
package com.zennolia.xsrmservice.pitch2;

public class Note {

	public double frequency = 0.0D;
}
