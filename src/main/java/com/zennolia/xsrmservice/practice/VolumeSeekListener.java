/*
 * Seek bar listener that turns progress into the music stream volume. It does so only for changes
 * not made by the user; changes made by dragging leave the volume alone.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            Activity activity = owner.getParentRef();
            // If the owner has no parent activity, no volume change is made.
            if (activity == null) return;
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Progress is treated as a percentage of the stream's maximum and truncated. Progress
            // 50 with a maximum of 15 gives 7.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (progress/100.0*volume), 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    VolumeSeekListener(ScorePlayView3 owner) {
        this.owner = owner;
    }

    final ScorePlayView3 owner;
}
