/*
 * Wraps a block of short samples with a millisecond timestamp, read from the wall clock when none
 * is given.
 */
package com.zennolia.xsrmservice.route;

public class Sample2 {
	/**
	 * 采集时间戳。
	 */
	public long timestamp = 0;
	public short[] samples = null;
	public double gain = 0;
	
	public Sample2(short[] data){
		timestamp = System.currentTimeMillis();
		samples = data;
	}
	
	public Sample2(short[] values, long ts){
		samples = values;
		timestamp = ts;
	}
}
