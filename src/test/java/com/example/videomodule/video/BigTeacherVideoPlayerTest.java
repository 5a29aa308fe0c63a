package com.example.videomodule.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A11: the video player prepares the url, plays it, and tells the screen (3 loading, 4 playing). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BigTeacherVideoPlayerTest {
    private static final String URL = "http://localhost/video.mp4";

    @After
    public void release() {
        Jzvd.releaseAllVideos();
    }

    @Test
    public void playsAndPausesThroughTheScreenCallbacks() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 10));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BigTeacherVideoPlayer player = new BigTeacherVideoPlayer(activity);
        activity.setContentView(player);
        List<Integer> calls = new ArrayList<>();
        player.setClickCall(calls::add);
        player.setUp(URL, "lesson", 1);

        player.clickStart();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(Jzvd.STATE_PLAYING, player.state);
        assertEquals(Integer.valueOf(3), calls.get(0));
        assertEquals(Integer.valueOf(4), calls.get(calls.size() - 1));

        player.outSideClickStart();
        assertEquals(Jzvd.STATE_PAUSE, player.state);
    }
}
