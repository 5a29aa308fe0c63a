package com.sysavan.biggerteaching.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean;
import com.sysavan.biggerteaching.ui.ac.gdx.GdxPlayActivity;
import com.sysavan.biggerteaching.ui.fragment.gold.GoldRankingActivity;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A17 the coin celebration, A18 the gold-coin ranking, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GoldJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** A17: the names and coins show, six gifts play once the sounds are in, then the screen closes. */
    @Test
    public void theCelebrationPlaysItsGiftsAndCloses() {
        AppRun.cacheLogin();
        GdxPlayActivity play = Robolectric.buildActivity(GdxPlayActivity.class,
                new Intent().putExtra("stus", "小明 小红").putExtra("glodnum", 3)).setup().get();
        assertEquals("小明 小红", play.getMDatabind().names.getText().toString());
        assertEquals("+ 3 个金币", play.getMDatabind().jbNum.getText().toString());

        shadowOf(play.soundPool).notifyResourceLoaded(R.raw.an_bbb, true);
        AppRun.waitFor("the last gift", play::isFinishing);
        assertTrue(shadowOf(play.soundPool).wasResourcePlayed(R.raw.an_bbb));
    }

    /** A18: the ranking in coin order with 1-based places; a search keeps a student's place. */
    @Test
    public void theRankingIsInCoinOrderAndSearchKeepsThePlace() {
        AppRun.cacheLogin();
        GoldRankingActivity ranking = Robolectric.buildActivity(GoldRankingActivity.class, new Intent()).setup().get();
        SwipeRecyclerView list = ranking.findViewById(R.id.recyclerView);
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<GlodRankStudentBean, ?> rows = (BaseQuickAdapter<GlodRankStudentBean, ?>) list.getOriginAdapter();
        AppRun.waitFor("the ranking", () -> !rows.getData().isEmpty());
        List<GlodRankStudentBean> shown = rows.getData();
        assertEquals("小红", shown.get(0).getNickname());
        assertEquals(1, shown.get(0).getPosition());
        assertEquals("小明", shown.get(1).getNickname());

        ((EditText) ranking.findViewById(R.id.edit)).setText("小明");
        assertEquals(1, rows.getData().size());
        assertEquals(2, rows.getData().get(0).getPosition());
        ranking.findViewById(R.id.back).performClick();
        assertTrue(ranking.isFinishing());
    }
}
