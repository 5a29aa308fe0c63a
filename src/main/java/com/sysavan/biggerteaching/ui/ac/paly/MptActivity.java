/*
 * Plays one audio file from an intent path with a spinning cover disc, a draggable position bar, a
 * clock and a media-volume slider, and hosts two floating overlay buttons. onCreate wires the
 * views, starts async preparation and, once prepared, enables the play button and a 10 ms Timer
 * that mirrors playback position into the clock and bar. The kaiguan flag (true means paused or
 * stopped) is shared by the play button and the completion listener. The isChanging flag is shared
 * by the position bar and the timer. The player and timer are released when back is pressed or the
 * activity is destroyed.
 */
package com.sysavan.biggerteaching.ui.ac.paly;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity;
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity;
import com.sysavan.biggerteaching.ui.custom.CustomeMoveButton;
import com.sysavan.biggerteaching.ui.custom.TestCycleImageView;
import com.sysavan.biggerteaching.util.CommonTools;
import com.sysavan.biggerteaching.util.DoubleClickHelper;
import com.example.videomodule.video.JZUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mp3音乐播放器
 */

public class MptActivity extends AppCompatActivity implements CustomeMoveButton.OnSpeakListener, TestCycleImageView.CallBack {
    private ObjectAnimator discAnimation;
    /**
     * True while not playing: the play button starts playback when it is true, and pauses when it
     * is false.
     */
    private boolean kaiguan = true;
    /**
     * Set while the user drags the position bar, so the timer stops moving the thumb under the
     * finger.
     */
    boolean isChanging = false;
    MediaPlayer mediaPlayer;
    ImageView voice;
    ImageView music_listen_btn;
    TextView music_title;
    SeekBar musicProgressBar;
    TextView cur;
    TextView total;
    SeekBar progress_bar_voice;
    Timer mTimer;
    TimerTask mTimerTask;
    ImageView mp3_ring;
    ImageView mp3_ring_line;
    CustomeMoveButton customeMovebutton;
    TestCycleImageView glodImageView;
    float radiusCustomeMovebutton = 40;//圆角


    float customeMovebuttonWDp = 80;

    RelativeLayout rl_all;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mediaPlayer != null) {
            if (mTimer != null)
                mTimer.cancel();
            mediaPlayer.release();
        }

        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mTimer != null)
                mTimer.cancel();
            mediaPlayer.release();
        }
        if (discAnimation != null) discAnimation.cancel();

        finish();

    }

    /**
     * Adds the draggable button and the gold image to rl_all. They are positioned in a posted
     * Runnable because the layout's width and height are only known after it has been measured.
     */
    private void initFloatButton() {
        CommonTools.dip2px(MptActivity.this, radiusCustomeMovebutton);
        customeMovebutton = new CustomeMoveButton(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonTools.dip2px(this, customeMovebuttonWDp),
                CommonTools.dip2px(this, customeMovebuttonWDp));
        glodImageView = new TestCycleImageView(this);
        customeMovebutton.setImageResource(R.mipmap.icon_pizhu);
        glodImageView.setImageResource(R.mipmap.bbbb);
        rl_all.addView(customeMovebutton, lp);
        rl_all.addView(glodImageView);
        rl_all.post(new Runnable() {
            @Override
            public void run() {
                // Offsets both views 300 px in from the right and bottom edges; for example, in a
                // 1080x1920 layout they land at (780, 1620).
                customeMovebutton.setTranslationX(rl_all.getWidth() - 300);
                customeMovebutton.setTranslationY(rl_all.getHeight() - 300);

                glodImageView.setTranslationX(rl_all.getWidth() - 300);
                glodImageView.setTranslationY(rl_all.getHeight() - 300);

            }
        });
        customeMovebutton.setOnSpeakListener(this);
        // The gold image opens FFGlodActivity both through this double-click helper and through
        // the TestCycleImageView callback click() below.
        DoubleClickHelper.click(glodImageView, new Runnable() {
            @Override
            public void run() {
                Intent in = new Intent(MptActivity.this, FFGlodActivity.class);
                startActivity(in);
            }
        });

        glodImageView.setCallBack(this);
    }

    @Override
    public void click() {
        Intent in = new Intent(this, FFGlodActivity.class);
        startActivity(in);
    }

    @Override
    public void onSpeakListener() {
        // Both floats are hidden while the doodle screen is open and are shown again in
        // onActivityResult when request code 666 returns.
        customeMovebutton.setVisibility(View.GONE);
        glodImageView.setVisibility(View.GONE);
        Intent ine = new Intent(MptActivity.this, DoodleLayoutActivity.class);
        startActivityForResult(ine, 666);

    }

    @Override
    public void onViewMove(int x, int y) {
        // Keeps the gold image glued to the draggable button by copying its new position.
        glodImageView.setTranslationX(x);
        glodImageView.setTranslationY(y);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//返回
        // Visibility is restored for request 666 whatever the result code, so cancelling the
        // doodle screen also brings the floats back.
        if (requestCode == 666) {
            customeMovebutton.setVisibility(View.VISIBLE);
            glodImageView.setVisibility(View.VISIBLE);

        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_mptplayer);
        // The screen expects the extras "path" for the audio location, "mTitle" for the title and
        // "cover" for the image URL, which may be empty.
        String path = getIntent().getStringExtra("path");
        String mTitle = getIntent().getStringExtra("mTitle");
        String cover = getIntent().getStringExtra("cover");
        ImageView finishActivity = (ImageView) this.findViewById(R.id.iv_back);
        rl_all = (RelativeLayout) this.findViewById(R.id.rl_all);
        initFloatButton();


        Log.e("tag", "path = " + path + ";title=" + mTitle + ";cover=" + cover);

        finishActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
                if (mediaPlayer != null) {
                    if (mTimer != null)
                        mTimer.cancel();
                    mediaPlayer.release();
                }
            }
        });
        // 音量
        final ImageButton mp3_voice = (ImageButton) findViewById(R.id.mp3_voice);
        progress_bar_voice = (SeekBar) findViewById(R.id.progress_bar_voice);
        // The tag holds the volume bar state: 0 means hidden and 1 means shown, so each tap
        // toggles it.
        mp3_voice.setTag(0);
        mp3_voice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int temp = (Integer) mp3_voice.getTag();
                if (temp == 0) {
                    progress_bar_voice.setVisibility(View.VISIBLE);
                    mp3_voice.setTag(1);
                } else {
                    mp3_voice.setTag(0);
                    progress_bar_voice.setVisibility(View.INVISIBLE);
                }

            }
        });

        musicProgressBar = (SeekBar) this.findViewById(R.id.progress_bar_h);
        cur = (TextView) this.findViewById(R.id.mp3_time_cur);
        total = (TextView) this.findViewById(R.id.mp3_time_total);
        music_listen_btn = (ImageView) this.findViewById(R.id.mp3_play);
        voice = (ImageView) this.findViewById(R.id.mp3_voice);
        music_title = (TextView) this.findViewById(R.id.music_video_txt1);
        mp3_ring = (ImageView) this.findViewById(R.id.mp3_ring);
        mp3_ring_line = (ImageView) this.findViewById(R.id.mp3_ring_line);

        // 获取音量管理器
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量
        int streamMaxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 获取当前媒体音量
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The slider runs from 0 to the device's maximum music-stream volume, so one step equals
        // one system volume step.
        progress_bar_voice.setMax(streamMaxVolume);
        progress_bar_voice.setProgress(streamVolume);
        // Writes back the volume that was just read, so opening the screen does not change the
        // volume.
        changeVoice(progress_bar_voice.getProgress());
        progress_bar_voice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Fires for every progress change, including setProgress calls from code, and
                // applies the slider value straight to the music stream.
                int currentVolume = progress_bar_voice.getProgress();
                changeVoice(currentVolume);

            }
        });
        // An empty or null cover shows the bundled default disc; otherwise Glide loads the URL
        // cropped to a circle.
        if (TextUtils.isEmpty(cover)) {
            mp3_ring.setImageResource(R.mipmap.mp3_def);
        } else {
            RequestOptions mRequestOptions = RequestOptions.bitmapTransform(new CircleCrop());

            Glide.with(this)
                    .load(cover)
                    .apply(mRequestOptions)
                    .into(mp3_ring);

        }

        TextView mText = (TextView) findViewById(R.id.music_video_txt1);
        mText.setText(mTitle);


        Uri uri = Uri.parse(Uri.encode(path, ":/-![].,%?&="));
        mediaPlayer = new MediaPlayer();
        try {
            // The disc animator is created here but only started by the play button, so the cover
            // stays still until the user presses play.
            setAnimations();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, uri);

            // Preparation is asynchronous, so duration, the timer and the play button are all set
            // up in the prepared callback and never before.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // 数据源无法打开时不再注册播放器回调
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener after an error.
                return true;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // getDuration is in milliseconds, and the bar maximum below uses the same value,
                // so bar progress is measured in milliseconds.
                String Play = JZUtils.stringForTime(mediaPlayer.getDuration());
                total.setText(Play);
                mediaPlayer.setScreenOnWhilePlaying(false);
                music_listen_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null check covers the case where setDataSource failed and the player
                        // was dropped.
                        if (mediaPlayer == null) return;
                        //如果没有在播放
                        if (kaiguan) {
                            setAnimationsx();
                            discAnimation.start();
                            mediaPlayer.start();
                            kaiguan = false;
                            int resId = getResources().getIdentifier("icon_zanting", "mipmap", getBaseContext().getPackageName());
                            music_listen_btn.setImageResource(resId);
                        } else {
                            mediaPlayer.pause();
                            // Pausing cancels the spin and restarts its range at the current
                            // angle; for example, at 90 degrees the range becomes 90 to 450, so
                            // the next start resumes from 90 instead of jumping to 0.
                            if (discAnimation != null && discAnimation.isRunning()) {
                                discAnimation.cancel();
                                float value = (float) discAnimation.getAnimatedValue();
                                discAnimation.setFloatValues(value, value + 360);
                            }
                            int resId = getResources().getIdentifier("icon_bofang", "mipmap", getBaseContext().getPackageName());

                            music_listen_btn.setImageResource(resId);
                            kaiguan = true;
                        }

                    }
                });

                musicProgressBar.setMax(mediaPlayer.getDuration());
                // The Timer thread ticks every 10 ms; it skips the tick while the bar is being
                // dragged and posts the clock update to the UI thread.
                mTimer = new Timer();
                mTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        if (mediaPlayer == null) return;
                        if (isChanging == true) {
                            return;
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // IllegalStateException is swallowed here and below, so a tick
                                    // that reaches the player in a state where position cannot be
                                    // read does not crash.
                                    if (mediaPlayer == null) return;
                                    final String play = JZUtils.stringForTime(mediaPlayer.getCurrentPosition());
                                    cur.setText(play);
                                } catch (IllegalStateException e) {

                                }
                            }
                        });
                        try {
                            musicProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                        } catch (IllegalStateException e) {

                        }

                    }
                };
                mTimer.schedule(mTimerTask, 0, 10);
                musicProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Freezes timer updates until release, so the seek uses the thumb position
                        // where the user let go.
                        isChanging = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Seeks to the bar value, which is a millisecond position because the bar
                        // maximum is the duration.
                        mediaPlayer.seekTo(musicProgressBar.getProgress());
                        isChanging = false;
                    }
                });
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the player is rewound to 0 and kaiguan set to true, so the next
                // tap plays from the start. isChanging is also cleared so the timer resumes.
                isChanging = false;
                int resId = getResources().getIdentifier("icon_bofang", "mipmap", getBaseContext().getPackageName());

                music_listen_btn.setImageResource(resId);
                mp.seekTo(0);
                kaiguan = true;
                if (discAnimation != null) {
                    discAnimation.end();
                }

            }
        });
        

    }

    private void startAnimator() {

    }

    private void setAnimations() {
        // Rotates the cover image from 0 to 360 degrees every 20 seconds at constant speed,
        // repeating until cancelled or ended.
        discAnimation = ObjectAnimator.ofFloat(mp3_ring, "rotation", 0.0F, 360.0F);
        discAnimation.setDuration(20000);
        discAnimation.setInterpolator(new LinearInterpolator());
        discAnimation.setRepeatCount(ValueAnimator.INFINITE);
    }

    private void setAnimationsx() {
        // A local animator rather than the field, so this one-second swing of mp3_ring_line from
        // 40 to 0 degrees does not replace the disc animation.
        ObjectAnimator discAnimation;
        discAnimation = ObjectAnimator.ofFloat(mp3_ring_line, "rotation", 40.0F, 0.0F);
        discAnimation.setDuration(1000);
        discAnimation.setInterpolator(new LinearInterpolator());
        discAnimation.start();

    }


    // 改变当前音量
    private void changeVoice(int currentVolume) {
        AudioManager audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        // The flags value 0 sets the music volume without showing the system volume panel or
        // playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                currentVolume, 0);
    }
}
