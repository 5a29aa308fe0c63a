/*
 * Lowers the music stream volume by a tenth of its maximum, floored at 0, and shows the result on
 * the SeekBar and the TextView.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

class VolumeUpClickListener implements View.OnClickListener
{
    final Activity activity;
    final SeekBar seekBar;
    final TextView volumeText;

    VolumeUpClickListener(ReviewScreen that, Activity context, SeekBar seekbar, TextView textview)
    {
        activity = context;
        seekBar = seekbar;
        volumeText = textview;
    }

    @Override
    public void onClick(View view)
    {
        AudioManager audiomanager = (AudioManager)activity.getSystemService("audio");
        int i = audiomanager.getStreamMaxVolume(3);
        int j = audiomanager.getStreamVolume(3);
        // With a maximum of 15 and a current volume of 7, the step is 1, giving 6 and a progress
        // of (6/15)·100 = 40. A maximum below 10 gives a step of 0, so nothing changes.
        j -= i / 10;
        if (j < 0)
        {
            j = 0;
        }
        int k = (int)(((double)j / (double)i) * 100D);
        seekBar.setProgress(k);
        volumeText.setText((new StringBuilder()).append(j).toString());
        // Stream 3 is STREAM_MUSIC, and flag 0 shows no system volume UI.
        audiomanager.setStreamVolume(3, j, 0);
    }
}
