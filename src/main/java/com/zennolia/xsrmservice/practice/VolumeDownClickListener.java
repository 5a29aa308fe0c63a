/*
 * Raises the music stream volume by a tenth of its maximum, capped at the maximum, and shows the
 * result on the SeekBar and the TextView.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

class VolumeDownClickListener implements View.OnClickListener
{
    final Activity activity;
    final SeekBar seekBar;
    final TextView volumeText;

    VolumeDownClickListener(ReviewScreen that, Activity context, SeekBar seekbar, TextView textview)
    {
        activity = context;
        seekBar = seekbar;
        volumeText = textview;
    }

    @Override
    public void onClick(View view)
    {
        // "audio" is Context.AUDIO_SERVICE and stream 3 is AudioManager.STREAM_MUSIC.
        AudioManager audiomanager = (AudioManager)activity.getSystemService("audio");
        int i = audiomanager.getStreamMaxVolume(3);
        int j = audiomanager.getStreamVolume(3);
        // The step is an integer division. With a maximum of 15 and a current volume of 7, the
        // step is 1, giving 8 and a progress of (8/15)·100 = 53. Any maximum below 10 gives a step
        // of 0.
        j += i / 10;
        if (j >= i)
        {
            j = i;
        }
        int k = (int)(((double)j / (double)i) * 100D);
        seekBar.setProgress(k);
        volumeText.setText((new StringBuilder()).append(j).toString());
        // Flag 0 sets the volume without showing the system volume UI.
        audiomanager.setStreamVolume(3, j, 0);
    }
}
