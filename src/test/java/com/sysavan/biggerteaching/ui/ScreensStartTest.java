package com.sysavan.biggerteaching.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.MainActivity;
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean;
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem;
import com.sysavan.biggerteaching.ui.ac.DoodleLayoutActivity;
import com.sysavan.biggerteaching.ui.ac.ErrorActivity;
import com.sysavan.biggerteaching.ui.ac.LoginActivity;
import com.sysavan.biggerteaching.ui.ac.WelcomeActivity;
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity;
import com.sysavan.biggerteaching.ui.ac.gdx.GdxPlayActivity;
import com.sysavan.biggerteaching.ui.ac.paly.ExaminationPaperActivity;
import com.sysavan.biggerteaching.ui.ac.paly.MptActivity;
import com.sysavan.biggerteaching.ui.ac.paly.PicFullScreenActivity;
import com.sysavan.biggerteaching.ui.ac.paly.PicLookActivity;
import com.sysavan.biggerteaching.ui.ac.paly.PicLookPortraitActivity;
import com.sysavan.biggerteaching.ui.ac.paly.ToSdkActivity;
import com.sysavan.biggerteaching.ui.ac.paly.VideoPlayerActivity;
import com.sysavan.biggerteaching.ui.ac.paly.VisionHearingActivity;
import com.sysavan.biggerteaching.ui.ac.ranking.RankingActivity;
import com.sysavan.biggerteaching.ui.fragment.gold.GoldRankingActivity;
import com.sysavan.biggerteaching.ui.popup.CoinOutPopup;
import com.sysavan.biggerteaching.ui.popup.ExPopup;
import com.sysavan.biggerteaching.ui.popup.ExitLoginPopup;
import com.sysavan.biggerteaching.ui.popup.FfGlodPopup;
import com.sysavan.biggerteaching.ui.popup.OneTipPopup;
import com.sysavan.biggerteaching.ui.popup.UpDataVersionPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import razerdp.basepopup.BasePopupWindow;

/** Every screen and popup of the app starts with its layout and resources, against the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {
    private final List<String> failures = new ArrayList<>();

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

    private void start(Class<? extends Activity> screen, Intent intent) {
        try {
            Robolectric.buildActivity(screen, intent).setup();
            AppRun.pass(2000);
        } catch (RuntimeException | Error e) {
            failures.add(screen.getSimpleName() + ": " + e);
        }
    }

    @Test
    public void everyScreenStarts() {
        ArrayList<HomeBookResourceItem> quiz = new ArrayList<>(Collections.singletonList(
                new HomeBookResourceItem(10126, null, "课堂测验", 1012, 0, 1, 1, "测验", 1, 5)));
        Intent pictures = new Intent().putExtra("pid", 10121).putExtra("name", "钢琴的家族");
        start(WelcomeActivity.class, new Intent());
        start(LoginActivity.class, new Intent());
        start(MainActivity.class, new Intent());
        start(RankingActivity.class, new Intent());
        start(FFGlodActivity.class, new Intent());
        start(GdxPlayActivity.class, new Intent().putExtra("stus", "小明").putExtra("glodnum", 2));
        start(GoldRankingActivity.class, new Intent());
        start(PicLookActivity.class, pictures);
        start(PicLookPortraitActivity.class, pictures);
        start(PicFullScreenActivity.class, pictures);
        start(MptActivity.class, new Intent().putExtra("path", "http://files.example/resources/audio/star.wav")
                .putExtra("mTitle", "小星星").putExtra("cover", "http://files.example/resources/audio/star.png"));
        start(VideoPlayerActivity.class, new Intent().putExtra("path", "http://files.example/resources/video/hand.mp4")
                .putExtra("mTitle", "手型示范"));
        start(ToSdkActivity.class, new Intent().putExtra("practice_info", new com.sysavan.biggerteaching.data.sdk.LessonPracticeInfo()));
        start(ExaminationPaperActivity.class, new Intent().putParcelableArrayListExtra("exidstag", quiz)
                .putExtra("BookId", 1012).putExtra("SelectPos", 0));
        start(VisionHearingActivity.class, new Intent().putParcelableArrayListExtra("exidstag", quiz)
                .putExtra("BookId", 1012).putExtra("SelectPos", 0));
        start(DoodleLayoutActivity.class, new Intent());
        start(com.sysavan.biggerteaching.ui.ac.web.WebActivity.class, new Intent()
                .putExtra("WEB_URL", "http://m.app.example/#/score").putExtra("WEB_title", "识谱答题"));
        start(com.sysavan.biggerteaching.ui.ac.WebActivity.class, new Intent()
                .putExtra("urlH5", "http://www.help.example/app/yunxiao").putExtra("H5Title", "AI使用说明"));
        start(ErrorActivity.class, new Intent());
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void everyPopupShows() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<GlodRankStudentBean> picked = Collections.singletonList(
                new GlodRankStudentBean("小明", 11, "http://file.example/hbjpt/avatar/boy.png", "13900000011", "13900000011", 5, 5, 1, true));
        BasePopupWindow[] popups = {new ExitLoginPopup(screen), new FfGlodPopup(screen, picked), new CoinOutPopup(screen),
            new OneTipPopup(screen), new ExPopup(screen), new UpDataVersionPopup(screen, "新版本")};
        for (BasePopupWindow popup : popups) {
            popup.showPopupWindow();
            AppRun.pass(10);
            assertTrue(popup.getClass().getSimpleName(), popup.isShowing());
            popup.dismiss();
        }
    }
}
