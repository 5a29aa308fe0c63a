/*
 * Concrete player that supplies the layout and adds a back button, a poster, a title, a loading
 * indicator and the rl_select_url panel on top of Jzvd. Each onState override calls Jzvd's version
 * first, then sets the poster, loading indicator and start button image for the new state. Tapping
 * the surface toggles the top bar, bottom bar and start button. After the controls are shown, and
 * whenever playback enters PLAYING, dismissControlTask hides them 2500 ms later, but only if the
 * player is still PLAYING.
 */
package com.example.videomodule.video;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.videomodule.R;

/**
 * The player with its controls: title, back, poster, loading indicator, the video list panel
 * (rl_select_url), and controls that a tap shows or hides.
 */
public class JzvdStd extends Jzvd {
    private static final long DISMISS_CONTROL_DELAY = 2500;

    public ImageView backButton;
    public ImageView posterImageView;
    public ImageView batteryLevel;
    public TextView titleTextView;
    public ProgressBar loadingProgressBar;
    public RelativeLayout rl_select_url;
    /** Controls may be shown by a tap once playback has started. */
    public boolean canShow;

    /**
     * Posted on Jzvd's main-thread handler. startDismissControlViewTimer and dissmissControlView
     * both remove it first, so at most one is pending.
     */
    private final Runnable dismissControlTask = new Runnable() {
        @Override
        public void run() {
            dissmissControlView();
        }
    };

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.big_teacher_jz_layout_std;
    }

    /**
     * Runs inside the Jzvd constructor, before this class's field initializers, so
     * dismissControlTask is still null here and must not be used in init.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        backButton = findViewById(R.id.back);
        posterImageView = findViewById(R.id.poster);
        batteryLevel = findViewById(R.id.battery_level);
        titleTextView = findViewById(R.id.title);
        loadingProgressBar = findViewById(R.id.loading);
        rl_select_url = findViewById(R.id.rl_select_url);
        backButton.setOnClickListener(this);
        posterImageView.setOnClickListener(this);
        textureViewContainer.setOnClickListener(this);
    }

    @Override
    public void setUp(String url, String title, int screen) {
        super.setUp(url, title, screen);
        titleTextView.setText(title);
    }

    @Override
    public void onClick(View v) {
        // Jzvd handles the start button; the ids below are handled here, and a tap on the poster
        // starts playback the same way.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.back) {
            clickBack();
        } else if (id == R.id.poster) {
            clickStart();
        } else if (id == R.id.surface_container) {
            onClickUiToggle();
        }
    }

    protected void clickBack() {
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            // Passes back navigation to the hosting Activity; nothing happens if no Activity is
            // found.
            activity.onBackPressed();
        }
    }

    public void onClickUiToggle() {
        // A visible bottom bar means the controls are up, so the tap hides them. When canShow is
        // false, a tap cannot bring them back.
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            dissmissControlView();
        } else if (canShow) {
            topContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            startDismissControlViewTimer();
        }
    }

    public void dissmissControlView() {
        handler.removeCallbacks(dismissControlTask);
        // Controls stay on screen in every state except PLAYING, so they remain reachable after a
        // pause, a completion or an error.
        if (state == STATE_PLAYING) {
            topContainer.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
        }
        // The list panel is closed whenever it is open, whatever the state.
        if (rl_select_url.getVisibility() == View.VISIBLE) {
            hideOrShowRec(View.GONE);
        }
    }

    public void startDismissControlViewTimer() {
        handler.removeCallbacks(dismissControlTask);
        handler.postDelayed(dismissControlTask, DISMISS_CONTROL_DELAY);
    }

    /** Shows or hides the video list panel. */
    protected void hideOrShowRec(int visibility) {
        rl_select_url.setVisibility(visibility);
    }

    /** Shows or hides the loading indicator. */
    protected void hideOrShowLoadGif(int visibility) {
        loadingProgressBar.setVisibility(visibility);
    }

    public void updateStartImage() {
        // Chooses the image from state alone: one image for PLAYING, the other for every other
        // state.
        if (state == STATE_PLAYING) {
            startButton.setImageResource(R.mipmap.sp_icon_zt);
        } else {
            startButton.setImageResource(R.mipmap.sp_icon_play);
        }
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
        posterImageView.setVisibility(View.VISIBLE);
        updateStartImage();
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        loadingProgressBar.setVisibility(View.VISIBLE);
        updateStartImage();
    }

    @Override
    public void onStatePreparingPlaying() {
        super.onStatePreparingPlaying();
        loadingProgressBar.setVisibility(View.VISIBLE);
        updateStartImage();
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        posterImageView.setVisibility(View.GONE);
        hideOrShowLoadGif(View.INVISIBLE);
        updateStartImage();
        // Every entry to PLAYING, including a resume from PAUSE, schedules the controls to hide.
        startDismissControlViewTimer();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        updateStartImage();
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        // Brings the controls back so a finished video can be restarted from the start button.
        topContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        updateStartImage();
    }

    @Override
    public void onStateError() {
        super.onStateError();
        // Hides the loading indicator shown since PREPARING.
        loadingProgressBar.setVisibility(View.INVISIBLE);
        updateStartImage();
    }
}
