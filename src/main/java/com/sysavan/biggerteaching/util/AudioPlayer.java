/*
 * Plays one url on a single MediaPlayer at a time. start releases any earlier player, prepares the
 * new one asynchronously and plays it once prepared; progressTask then reposts itself on the main
 * looper every 200 ms while the player is playing. pause, completion and stop remove the task,
 * resume posts it again, and stop releases the player, so a later resume calls start afresh.
 */
package com.sysavan.biggerteaching.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one audio url on a MediaPlayer and reports the progress (0..100) and the elapsed time
 * ("mm:ss") while it plays.
 */
public class AudioPlayer {
    /**
     * 200 ms gives five progress reports a second.
     */
    private static final long PROGRESS_INTERVAL = 200;

    public interface TextProgressCall {
        void onProgress(int progress, String timeText);
    }

    public interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }

    private final Context context;
    /**
     * Bound to the main looper, so every progress report runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private String target;
    private TextProgressCall textProgressCall;
    private OnCompletionListener onCompletionListener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Once playback pauses or ends, the task stops posting itself again.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (textProgressCall != null) {
                    // Example: 45000 ms of 180000 gives 25; the long product cannot overflow, and
                    // an unknown duration of 0 or less reports 0.
                    int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
                    // Whole seconds are passed on: 65400 ms becomes 65.
                    textProgressCall.onProgress(progress, TimeUtil.getMinTimeType00(position / 1000));
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setTarget(String url) {
        this.target = url;
    }

    public void setTextProgressCall(TextProgressCall call) {
        this.textProgressCall = call;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    /**
     * Prepares the target and plays it from position ms.
     */
    public void start(final int position) {
        // Releases any earlier player and stops its polling first.
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (position > 0) {
                    // The seek comes before start, so playback begins at the given position.
                    mp.seekTo(position);
                }
                mp.start();
                handler.post(progressTask);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is kept; a later resume calls start on it, which plays the media
                // again from the beginning.
                handler.removeCallbacks(progressTask);
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(AudioPlayer.this);
                }
            }
        });
        try {
            mediaPlayer.setDataSource(context, Uri.parse(target));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure mediaPlayer is null, so resume will try start(0) again.
            stop();
        }
    }

    /** Plays on from a pause; after stop(), which released the player, plays the target anew. */
    public void resume() {
        if (mediaPlayer == null) {
            // Covers both a stopped player and one never started.
            start(0);
        } else if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            handler.post(progressTask);
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
        }
    }

    public void stop() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Null marks the player as released; every other method checks for it.
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
