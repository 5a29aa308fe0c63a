/*
 * Configures the solo practice mode: it turns on the metronome, the special mode and recording,
 * and reports its mode enum and name. The flags are set only after the base constructor returns.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import com.zennolia.xsrmservice.XSServiceEnums;

public class SoloPracticeMode extends PracticeView2
{
  public SoloPracticeMode(Activity paramActivity)
  {
    super(paramActivity);
    this.useMetronome = true;
    this.useSpecialMode = true;
    this.recordingEnabled = true;
  }

  @Override
  protected XSServiceEnums.PracticeMode getPlayMode()
  {
    return XSServiceEnums.PracticeMode.SOLO_PRACTICE_20AUG;
  }

  @Override
  protected String getPlayModeName()
  {
    return "SoloPractice20Aug";
  }
}
