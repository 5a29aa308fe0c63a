package com.sysavan.biggerteaching.paly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.videomodule.video.Jzvd;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.ac.paly.MptActivity;
import com.sysavan.biggerteaching.ui.ac.paly.PicFullScreenActivity;
import com.sysavan.biggerteaching.ui.ac.paly.PicLookActivity;
import com.sysavan.biggerteaching.ui.ac.paly.PicLookPortraitActivity;
import com.sysavan.biggerteaching.ui.ac.paly.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSeekBar;

/** A8 pictures with narration, A9 full screen pictures, A10 the audio player, A11 the video player, on the stand-in server's lesson 1012. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Before
    public void setUp() {
        AppRun.cacheLogin();
        AppRun.playMediaFromServer();
    }

    private static Intent pictures(int pid) {
        return new Intent().putExtra("pid", pid).putExtra("name", "钢琴的家族");
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A8: the landscape viewer pages through the unit's pictures and plays its narration. */
    @Test
    @Config(qualifiers = AppRun.SCREEN)
    public void picturesPageAndNarrate() {
        PicLookActivity look = open(PicLookActivity.class, pictures(10121));
        AppRun.waitFor("the pictures", () -> "1/3".equals(text(look, R.id.t_index)));
        ViewGroup pictures = look.findViewById(R.id.pics);
        assertEquals(3, pictures.getChildCount());
        assertEquals(View.VISIBLE, pictures.getChildAt(0).getVisibility());
        // a swipe of the thumbnail strip by one slot
        RecyclerView strip = look.findViewById(R.id.rec);
        View first = strip.getChildAt(0);
        RecyclerView.LayoutParams slot = (RecyclerView.LayoutParams) first.getLayoutParams();
        strip.scrollBy(slot.leftMargin + first.getWidth() + slot.rightMargin + 1, 0);
        AppRun.pass(100);
        assertEquals("2/3", text(look, R.id.t_index));

        assertEquals(View.VISIBLE, look.findViewById(R.id.ll_audio_view).getVisibility());
        look.findViewById(R.id.paly_img).performClick();
        AppRun.waitFor("the narration", () -> look.getAudioPlayer() != null && look.getAudioPlayer().isPlaying());
        assertEquals("暂停", text(look, R.id.play_states));
        AppRun.waitFor("the narration's end", () -> "开始".equals(text(look, R.id.play_states)));
    }

    /** A8: the portrait viewer has the narration too. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void portraitPicturesNarrate() {
        PicLookPortraitActivity look = open(PicLookPortraitActivity.class, pictures(10122));
        AppRun.waitFor("the pictures", () -> "1/2".equals(text(look, R.id.t_index)));
        assertEquals(View.VISIBLE, look.findViewById(R.id.ll_audio_view).getVisibility());
        look.findViewById(R.id.paly_img).performClick();
        AppRun.waitFor("the narration", () -> look.getAudioPlayer() != null && look.getAudioPlayer().isPlaying());
    }

    /** A9: the full screen viewer shows the same pictures. */
    @Test
    @Config(qualifiers = AppRun.SCREEN)
    public void fullScreenShowsThePictures() {
        PicFullScreenActivity full = open(PicFullScreenActivity.class, pictures(10121));
        AppRun.waitFor("the pictures", () -> "1/3".equals(text(full, R.id.t_index)));
        ViewGroup pictures = full.findViewById(R.id.pics);
        assertEquals(3, pictures.getChildCount());
        assertEquals(View.VISIBLE, pictures.getChildAt(0).getVisibility());
    }

    /** A10: play, pause, seek and volume in the audio player. */
    @Test
    public void audioPlayerPlaysPausesSeeksAndSetsTheVolume() {
        // The disc turns without end: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        MptActivity mpt = open(MptActivity.class, new Intent()
                .putExtra("path", "http://files.example/resources/audio/star.wav")
                .putExtra("mTitle", "小星星 示范").putExtra("cover", "http://files.example/resources/audio/star.png"));
        AppRun.waitFor("the prepared player", () -> "00:02".equals(text(mpt, R.id.mp3_time_total)));
        assertEquals("小星星 示范", text(mpt, R.id.music_video_txt1));

        mpt.findViewById(R.id.mp3_play).performClick();
        AppRun.waitFor("a second played", () -> "00:01".equals(text(mpt, R.id.mp3_time_cur)));
        mpt.findViewById(R.id.mp3_play).performClick();
        String paused = text(mpt, R.id.mp3_time_cur);
        playFor(600);
        assertEquals(paused, text(mpt, R.id.mp3_time_cur));

        SeekBar seek = mpt.findViewById(R.id.progress_bar_h);
        ShadowSeekBar drag = shadowOf(seek);
        drag.getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(0);
        drag.getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        AppRun.waitFor("the seek", () -> "00:00".equals(text(mpt, R.id.mp3_time_cur)));

        ((SeekBar) mpt.findViewById(R.id.progress_bar_voice)).setProgress(1);
        AudioManager audio = (AudioManager) mpt.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Lets [millis] of the app's time pass while its timer thread keeps posting. */
    private static void playFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            AppRun.pass(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A11: the video plays through the cache proxy, which keeps a copy; the loading cover goes once it plays. */
    @Test
    public void videoPlaysAndIsCached() {
        VideoPlayerActivity video = open(VideoPlayerActivity.class, new Intent()
                .putExtra("path", "http://files.example/resources/video/hand.mp4").putExtra("mTitle", "手型示范"));
        File cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "cache/movies");

        video.getMDatabind().player.startButton.performClick();
        AppRun.waitFor("the video", () -> video.getMDatabind().player.state == Jzvd.STATE_PLAYING);
        assertEquals(View.GONE, video.getMDatabind().rlLoading.getVisibility());
        AppRun.waitFor("the cached copy", () -> cache.list() != null && cache.list().length == 1);
    }
}
