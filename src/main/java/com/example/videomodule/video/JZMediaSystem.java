/*
 * Wraps one android.media.MediaPlayer for the Jzvd that owns it. Each prepare call creates a new
 * MediaPlayer from that player's data source and starts asynchronous preparation. MediaPlayer's
 * prepared, completion and error callbacks are passed on to the player's onPrepared, onCompletion
 * and onError. Every other method does nothing, or returns false or 0, while no MediaPlayer
 * exists, which is before prepare and after release.
 */
package com.example.videomodule.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

/**
 * Plays a player's data source through android.media.MediaPlayer and reports back to the player.
 */
public class JZMediaSystem implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private final Jzvd jzvd;
    private MediaPlayer mediaPlayer;

    public JZMediaSystem(Jzvd jzvd) {
        this.jzvd = jzvd;
    }

    public void prepare() {
        // Frees any earlier MediaPlayer first, so calling prepare again does not leave the old one
        // alive.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // The url object is turned into text and parsed as a Uri. If setDataSource or
            // prepareAsync throws, the catch reports an error to the player instead of preparing.
            mediaPlayer.setDataSource(jzvd.getContext(), Uri.parse(jzvd.jzDataSource.getCurrentUrl().toString()));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            jzvd.onError();
        }
    }

    public void setSurface(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void seekTo(long time) {
        if (mediaPlayer != null) {
            // Narrows the millisecond position to int, the type MediaPlayer.seekTo takes.
            mediaPlayer.seekTo((int) time);
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        jzvd.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        jzvd.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        jzvd.onError();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion as well.
        return true;
    }
}
