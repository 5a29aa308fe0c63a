/*
 * Sets the music stream volume from a seek bar value read as a percentage, and shows the resulting
 * volume index in a text view.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.TextView;

class VolumeSeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final ReviewScreen page;
  final TextView volume;

  VolumeSeekBarListener(ReviewScreen paramVolumeControlPage, TextView paramTextView)
  {
    this.page = paramVolumeControlPage;
    this.volume = paramTextView;
  }

  @Override
  public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // It acts only on changes made from code (fromUser false), so drags by the user are not
    // applied here.
    if (!paramBoolean)
    {
      Activity localActivity = this.page.getParentRef();
      if (localActivity == null)
        return;
      // "audio" is the audio service name, and stream 3 is the music stream.
      AudioManager localAudioManager = (AudioManager)localActivity.getSystemService("audio");
      // The progress is taken as a percentage of the stream's maximum and truncated: 50 with a
      // maximum of 15 gives 7.
      int j = (int)(paramInt / 100.0D * localAudioManager.getStreamMaxVolume(3));
      // Flag 0 sets the volume without showing the system volume UI.
      localAudioManager.setStreamVolume(3, j, 0);
      this.volume.setText("" + j);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar paramSeekBar)
  {
  }
}
