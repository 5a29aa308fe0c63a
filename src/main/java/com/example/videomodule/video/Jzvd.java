/*
 * Base player view built around a state machine held in state. init inflates the subclass's layout
 * and finds the shared controls, setUp stores the url and title, and clicks drive the state
 * changes. startVideo makes this view the single static CURRENT_JZVD, resetting any other, and
 * hands playback to a new JZMediaSystem, whose callbacks return as onPrepared, onCompletion and
 * onError. The onState methods set state and start or stop a main-thread timer that redraws the
 * seek bar and time labels; subclasses override them to change the controls. The static methods
 * pause, resume or release whichever player is current.
 */
package com.example.videomodule.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.videomodule.R;

import java.util.LinkedList;

/**
 * A video player view: the play state machine, the surface, the progress bar and the time labels.
 * One player plays at a time (CURRENT_JZVD).
 */
public abstract class Jzvd extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        TextureView.SurfaceTextureListener {
    public static final int STATE_IDLE = -1;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARING_CHANGE_URL = 2;
    public static final int STATE_PREPARING_PLAYING = 3;
    public static final int STATE_PREPARED = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_PAUSE = 6;
    public static final int STATE_AUTO_COMPLETE = 7;
    public static final int STATE_ERROR = 8;

    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_FULLSCREEN = 1;

    private static final long PROGRESS_INTERVAL = 300;

    /**
     * Read by JZUtils: when false, reset stores no position and onPrepared restores none.
     */
    public static boolean SAVE_PROGRESS = true;
    public static LinkedList<ViewGroup> CONTAINER_LIST = new LinkedList<>();
    /**
     * The one player allowed to play; startVideo replaces it and releaseAllVideos clears it.
     */
    public static Jzvd CURRENT_JZVD;

    /**
     * Starts as IDLE; onStateNormal, reached from setUp and reset, moves it to NORMAL.
     */
    public int state = STATE_IDLE;
    public int screen = SCREEN_NORMAL;
    public JZDataSource jzDataSource;
    public JZMediaSystem mediaInterface;

    public ImageView startButton;
    public SeekBar progressBar;
    public TextView currentTimeTextView, totalTimeTextView;
    public ViewGroup textureViewContainer;
    public ViewGroup topContainer, bottomContainer;
    public ImageView fullscreenButton;
    protected TextureView textureView;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 300 ms until cancelProgressTimer removes it, but updates the views only
     * while PLAYING or PAUSE. With position 30000 and duration 120000 the bar gets 30000 * 100 /
     * 120000 = 25. A duration of 0 or less gives 0 instead of dividing by zero.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING || state == STATE_PAUSE) {
                long position = mediaInterface.getCurrentPosition();
                long duration = mediaInterface.getDuration();
                onProgress(duration > 0 ? (int) (position * 100 / duration) : 0, position, duration);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public Jzvd(Context context) {
        super(context);
        // init calls the abstract getLayoutId from inside this constructor, so a subclass's layout
        // id must not depend on its own fields, which are not yet initialized at this point.
        init(context);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context) {
        // The start and seek bar ids are used right away for listeners, so a layout without them
        // fails here.
        View.inflate(context, getLayoutId(), this);
        startButton = findViewById(R.id.start);
        progressBar = findViewById(R.id.bottom_seek_progress);
        currentTimeTextView = findViewById(R.id.current);
        totalTimeTextView = findViewById(R.id.total);
        textureViewContainer = findViewById(R.id.surface_container);
        topContainer = findViewById(R.id.layout_top);
        bottomContainer = findViewById(R.id.layout_bottom);
        fullscreenButton = findViewById(R.id.fullscreen);
        startButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
    }

    public void setUp(String url, String title, int screen) {
        jzDataSource = new JZDataSource(url, title);
        this.screen = screen;
        onStateNormal();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start) {
            clickStart();
        }
    }

    /**
     * Starts a video that is not playing, pauses one that plays and resumes one that is paused.
     */
    public void clickStart() {
        if (jzDataSource == null) {
            return;
        }
        // Clicks while IDLE, PREPARING, PREPARING_PLAYING or PREPARED match no branch and do
        // nothing.
        if (state == STATE_NORMAL || state == STATE_AUTO_COMPLETE || state == STATE_ERROR) {
            startVideo();
        } else if (state == STATE_PLAYING) {
            mediaInterface.pause();
            onStatePause();
        } else if (state == STATE_PAUSE) {
            mediaInterface.start();
            onStatePlaying();
        }
    }

    public void startVideo() {
        // Another player that was current is stopped first, and its position is saved if it was
        // playing or paused.
        if (CURRENT_JZVD != null && CURRENT_JZVD != this) {
            CURRENT_JZVD.reset();
        }
        CURRENT_JZVD = this;
        // Read before anything changes state: a player in PLAYING or PAUSE goes to
        // PREPARING_PLAYING rather than PREPARING.
        boolean wasPlaying = state == STATE_PLAYING || state == STATE_PAUSE;
        // A fresh TextureView is added on every start. Its surface reaches the player only through
        // onSurfaceTextureAvailable, which passes it on once mediaInterface is set.
        addTextureView();
        mediaInterface = new JZMediaSystem(this);
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            // Keeps the screen awake during playback; onCompletion, onError and reset clear the
            // flag.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (wasPlaying) {
            onStatePreparingPlaying();
        } else {
            onStatePreparing();
        }
        // Preparation is asynchronous; the player moves on in onPrepared, or in onError on
        // failure.
        mediaInterface.prepare();
    }

    protected void addTextureView() {
        textureViewContainer.removeAllViews();
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        textureViewContainer.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onPrepared() {
        state = STATE_PREPARED;
        // A stored position is sought before start, so playback resumes where reset left it.
        // onCompletion stores 0, so a finished video starts over.
        long saved = JZUtils.getSavedProgress(getContext(), jzDataSource.getCurrentUrl());
        if (saved > 0) {
            mediaInterface.seekTo(saved);
        }
        mediaInterface.start();
        onStatePlaying();
    }

    public void onStateNormal() {
        state = STATE_NORMAL;
        cancelProgressTimer();
    }

    public void onStatePreparing() {
        state = STATE_PREPARING;
    }

    public void onStatePreparingPlaying() {
        state = STATE_PREPARING_PLAYING;
    }

    public void onStatePlaying() {
        state = STATE_PLAYING;
        startProgressTimer();
    }

    public void onStatePause() {
        state = STATE_PAUSE;
        startProgressTimer();
    }

    public void onStateAutoComplete() {
        state = STATE_AUTO_COMPLETE;
        cancelProgressTimer();
        // Pins the bar to the end and shows the total as the current time, because the timer was
        // just cancelled and will not update them.
        progressBar.setProgress(100);
        currentTimeTextView.setText(totalTimeTextView.getText());
    }

    public void onStateError() {
        state = STATE_ERROR;
        cancelProgressTimer();
    }

    public void onCompletion() {
        onStateAutoComplete();
        // The MediaPlayer is freed here; a replay goes through startVideo, which prepares a new
        // one.
        mediaInterface.release();
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), 0);
    }

    public void onError() {
        onStateError();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stops this player, keeping where it was if progress is saved.
     */
    public void reset() {
        // Only a PLAYING or PAUSE player has a position to keep; in other states nothing is
        // stored.
        if (state == STATE_PLAYING || state == STATE_PAUSE) {
            JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), mediaInterface.getCurrentPosition());
        }
        cancelProgressTimer();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
        onStateNormal();
        textureViewContainer.removeAllViews();
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void startProgressTimer() {
        // Cancelling first keeps a single copy of progressTask queued, however often this is
        // called.
        cancelProgressTimer();
        handler.post(progressTask);
    }

    public void cancelProgressTimer() {
        handler.removeCallbacks(progressTask);
    }

    public void onProgress(int progress, long position, long duration) {
        progressBar.setProgress(progress);
        currentTimeTextView.setText(JZUtils.stringForTime(position));
        totalTimeTextView.setText(JZUtils.stringForTime(duration));
    }

    /**
     * The gesture dialogs of brightness, seek and volume; this player opens none, so these have
     * nothing to close unless a subclass adds them.
     */
    public void dismissBrightnessDialog() {
    }

    public void dismissProgressDialog() {
    }

    public void dismissVolumeDialog() {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mediaInterface != null) {
            // Shows the time under the thumb while dragging. For example, progress 40 of a 120000
            // ms video gives 40 * 120000 / 100 = 48000 ms, shown as 00:48.
            currentTimeTextView.setText(JZUtils.stringForTime(progress * mediaInterface.getDuration() / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the timer so it does not move the thumb while the user drags it.
        cancelProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Outside PLAYING and PAUSE the drag is not applied, and the timer, cancelled at touch
        // start, stays off.
        if (state == STATE_PLAYING || state == STATE_PAUSE) {
            mediaInterface.seekTo(seekBar.getProgress() * mediaInterface.getDuration() / 100);
            startProgressTimer();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mediaInterface != null) {
            // Attaches the surface only when mediaInterface exists; its setSurface in turn does
            // nothing without a MediaPlayer.
            mediaInterface.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public static void releaseAllVideos() {
        // Saves the current player's position if it was playing or paused, frees its resources and
        // leaves no current player.
        if (CURRENT_JZVD != null) {
            CURRENT_JZVD.reset();
            CURRENT_JZVD = null;
        }
    }

    public static void goOnPlayOnPause() {
        // Acts only on a PLAYING player. goOnPlayOnResume resumes any PAUSE player, including one
        // the user paused, because both paths set the same state.
        if (CURRENT_JZVD != null && CURRENT_JZVD.state == STATE_PLAYING) {
            CURRENT_JZVD.mediaInterface.pause();
            CURRENT_JZVD.onStatePause();
        }
    }

    public static void goOnPlayOnResume() {
        if (CURRENT_JZVD != null && CURRENT_JZVD.state == STATE_PAUSE) {
            CURRENT_JZVD.mediaInterface.start();
            CURRENT_JZVD.onStatePlaying();
        }
    }
}
