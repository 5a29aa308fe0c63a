package com.sysavan.biggerteaching.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import com.example.videomodule.video.Jzvd;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.ac.paly.PicFullScreenActivity;
import com.sysavan.biggerteaching.ui.ac.paly.VideoPlayerActivity;
import java.io.IOException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A8 pictures, A9 a picture full screen, A10 the audio player, A11 the video player: from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class MediaJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Before
    public void playFromTheServer() {
        AppRun.playMediaFromServer();
    }

    /**
     * A8: the pictures come from the server, one at a time with their index; the narration plays,
     * and after the home key the screen's pause and play start it again.
     */
    @Test
    public void picturesWithNarration() {
        Activity pictures = AppRun.openResource(10121);
        AppRun.waitFor("the pictures", () -> AppRun.shows("1/3"));
        AppRun.waitFor("the first picture", () -> AppRun.served("/hbjpt/pic/piano1.png"));
        AppRun.tap(pictures.findViewById(R.id.right_btn));
        AppRun.waitFor("the second picture", () -> AppRun.shows("2/3"));
        AppRun.waitFor("the narration's length", () -> AppRun.shows("/00:01"));
        AppRun.tap(pictures.findViewById(R.id.paly_img));
        assertTrue(AppRun.shows("暂停"));
        playsAgainAfterTheHomeKey(pictures);
    }

    /** The home key while the narration plays; back in the app, pause, then play plays it. */
    private static void playsAgainAfterTheHomeKey(Activity pictures) {
        MediaPlayer before = AppRun.lastPlayer();
        AppRun.waitFor("the narration", before::isPlaying);
        AppRun.homeAndBack();
        AppRun.tap(pictures.findViewById(R.id.plat_audio_gif));
        assertTrue(AppRun.shows("开始"));
        AppRun.tap(pictures.findViewById(R.id.paly_img));
        AppRun.waitFor("the narration after the home key", () -> AppRun.lastPlayer().isPlaying());
    }

    /**
     * A8: the portrait pictures come from the server into the portrait viewer; once its narration
     * has played to the end, play starts it again; after the home key, pause and play do.
     */
    @Test
    public void portraitPictures() {
        Activity pictures = AppRun.openResource(10122);
        assertEquals("PicLookPortraitActivity", pictures.getClass().getSimpleName());
        AppRun.waitFor("the pictures", () -> AppRun.served("/hbjpt/pic/sit1.png"));
        AppRun.waitFor("the index", () -> AppRun.shows("1/2"));
        AppRun.waitFor("the narration's length", () -> AppRun.shows("/00:01"));
        View play = pictures.findViewById(R.id.paly_img);
        AppRun.tap(play);
        AppRun.waitFor("the narration's end", () -> play.getVisibility() == View.VISIBLE);
        AppRun.tap(play);
        assertTrue(AppRun.shows("暂停"));
        playsAgainAfterTheHomeKey(pictures);
    }

    /** A9: the full-screen viewer (nothing in the app opens it) shows a unit's pictures from the server. */
    @Test
    public void aPictureFullScreen() {
        AppRun.home();
        AppRun.launch(PicFullScreenActivity.class, new Intent().putExtra("pid", 10121).putExtra("name", "钢琴的家族"));
        AppRun.waitFor("the pictures", () -> AppRun.shows("1/3"));
        AppRun.waitFor("the first picture", () -> AppRun.served("/hbjpt/pic/piano1.png"));
    }

    /**
     * A10: the audio player shows the length of the server's file; play and pause toggle it, the bar
     * seeks, it plays to the end and starts over; the volume bar sets the music volume. (Under
     * Robolectric the turning disc's frames move the clock on, so the toggles are checked at once.)
     */
    @Test
    public void theAudioPlayer() {
        Activity player = AppRun.openResource(10123);
        assertTrue(AppRun.shows("小星星 示范"));
        AppRun.waitFor("the length", () -> AppRun.shows("00:04"));
        AppRun.waitFor("the cover", () -> AppRun.served("/resources/audio/star.png"));
        MediaPlayer audio = AppRun.lastPlayer();
        View play = player.findViewById(R.id.mp3_play);
        play.performClick();
        assertTrue(audio.isPlaying());
        play.performClick();
        assertFalse(audio.isPlaying());

        SeekBar position = player.findViewById(R.id.progress_bar_h);
        shadowOf(position).getOnSeekBarChangeListener().onStartTrackingTouch(position);
        position.setProgress(3000);
        shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
        AppRun.pass(1);
        assertEquals(3000, audio.getCurrentPosition());
        play.performClick();
        AppRun.waitFor("the end", () -> !audio.isPlaying());
        assertEquals(0, audio.getCurrentPosition());

        AppRun.tap(player.findViewById(R.id.mp3_voice));
        SeekBar volume = player.findViewById(R.id.progress_bar_voice);
        volume.setProgress(3);
        AudioManager sound = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, sound.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * A11: the player opens with its own start button, no loading cover over it; the video plays
     * from the server, through the local cache, which keeps a copy.
     */
    @Test
    public void theVideoPlayer() {
        VideoPlayerActivity player = (VideoPlayerActivity) AppRun.openResource(10124);
        assertEquals(View.GONE, player.findViewById(R.id.rlLoading).getVisibility());
        AppRun.tap(player.findViewById(R.id.start));
        AppRun.waitFor("playing", () -> ((Jzvd) player.findViewById(R.id.player)).state == Jzvd.STATE_PLAYING);
        AppRun.waitFor("the video's copy in the cache", () -> AppRun.served("/resources/video/hand.mp4"));
        assertEquals(View.GONE, player.findViewById(R.id.rlLoading).getVisibility());
    }
}
