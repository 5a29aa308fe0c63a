/*
 * Holds one measurement as a flat flag, a value scaled by 10000 into a long, and an optional time.
 */
package com.zennolia.xsrmservice.route;

public class Measurement2
{
  /**
   * 1 if flat, and 0 otherwise.
   */
  public int flag = 0;

  /**
   * The measured value multiplied by 10000.
   */
  public long scaledValue = 0;

  public long time = 0;

  public Measurement2(int flat, long scaledValue)
  {
    super();
    this.flag = flat;
    this.scaledValue = scaledValue;
  }

  public Measurement2(boolean flat, double value, long time){
    this.flag = flat ? 1 : 0;
    // The cast truncates, so 1.23456 is stored as 12345.
    this.scaledValue = (long) (value * 10000);
    this.time = time;
  }
}
