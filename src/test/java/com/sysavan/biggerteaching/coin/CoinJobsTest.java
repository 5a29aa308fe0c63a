package com.sysavan.biggerteaching.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.gdx.GiftParticleEffectView;
import com.sysavan.biggerteaching.ui.ac.gdx.FFGlodActivity;
import com.sysavan.biggerteaching.ui.ac.gdx.GdxPlayActivity;
import java.io.IOException;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A16 give coins, A17 the celebration, A18 the coin ranking: from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class CoinJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** The coin screen, from the home screen's tile, with the teacher's students loaded. */
    private static Activity coinScreen() {
        AppRun.home();
        AppRun.tap("发放金币");
        Activity coins = AppRun.follow();
        AppRun.waitFor("the students", () -> AppRun.shows("小明"));
        return coins;
    }

    /** The coins the server has recorded for a student. */
    private static int coinsOf(int studentId) {
        int sum = 0;
        for (JsonElement record : AppRun.server().api().data.getAsJsonArray("coins")) {
            if (record.getAsJsonObject().get("studentId").getAsInt() == studentId) {
                sum += record.getAsJsonObject().get("count").getAsInt();
            }
        }
        return sum;
    }

    /** A16: after a load that found no students, a refresh that finds them shows them (the empty page stayed over them). */
    @Test
    public void aRefreshShowsTheStudentsAfterAnEmptyLoad() {
        JsonArray students = AppRun.teacher().getAsJsonArray("students");
        JsonArray all = students.deepCopy();
        while (students.size() > 0) {
            students.remove(0);
        }
        FFGlodActivity coins;
        try {
            AppRun.home();
            AppRun.tap("发放金币");
            coins = (FFGlodActivity) AppRun.follow();
            AppRun.waitFor("the empty page", () -> AppRun.shows("暂无数据"));
        } finally {
            students.addAll(all);
        }
        // as a pull to refresh does
        coins.LoadData();
        AppRun.waitFor("the students", () -> AppRun.shows("小明") && AppRun.viewShowing("小明").isShown());
    }

    /** Opens the grant popup, sets [count] coins with its plus button and grants them. */
    private static void grant(Activity coins, int count) {
        AppRun.pass(500);
        AppRun.tap(coins.findViewById(R.id.ff));
        for (int i = 0; i < count; i++) {
            AppRun.tap(AppRun.viewById(R.id.img_plus));
        }
        AppRun.tap(AppRun.viewById(R.id.ff));
    }

    /** A16 and A17: two students selected get 2 coins each on the server, and the celebration names them. */
    @Test
    public void selectedStudentsGetTheirCoins() {
        Activity coins = coinScreen();
        int before = coinsOf(11);
        AppRun.tap("小明");
        AppRun.tap("小刚");
        assertTrue(AppRun.shows("已选2 人"));
        grant(coins, 2);

        AppRun.waitFor("the celebration", AppRun::opening);
        Activity celebration = AppRun.follow();
        assertTrue(AppRun.shows("小明、小刚"));
        assertTrue(AppRun.shows("+ 2 个金币"));
        assertEquals(before + 2, coinsOf(11));
        // its three sounds load; the six gifts start once
        int[] gifts = {0};
        celebration.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gifts[0]++;
            }
        }, new IntentFilter(GiftParticleEffectView.ACTION_PARTICLE_BEGIN), Context.RECEIVER_NOT_EXPORTED);
        for (int sound : new int[] {R.raw.come_in, R.raw.sjb, R.raw.an_bbb}) {
            shadowOf(((GdxPlayActivity) celebration).soundPool).notifyResourceLoaded(sound, true);
        }
        AppRun.waitFor("the gifts and the end of the celebration", celebration::isFinishing);
        assertEquals(6, gifts[0]);
    }

    /**
     * A16's rules: nothing is sent with nobody selected; a second tap deselects; the count keeps the
     * students the search hides; a student the server no longer has fails the whole grant, and
     * CoinOutPopup names the students.
     */
    @Test
    public void selectionAndARefusedGrant() {
        Activity coins = coinScreen();
        AppRun.tap(coins.findViewById(R.id.ff));
        assertEquals("请选择发放学生", ShadowToast.getTextOfLatestToast());

        AppRun.tap("小明");
        AppRun.tap("小红");
        AppRun.tap("小红");
        assertTrue(AppRun.shows("已选1 人"));
        ((EditText) coins.findViewById(R.id.edit)).setText("小红");
        AppRun.pass(10);
        assertFalse(AppRun.shows("小明"));
        AppRun.tap("小红");
        assertTrue(AppRun.shows("已选2 人"));
        AppRun.tap(coins.findViewById(R.id.delete));

        JsonArray students = AppRun.teacher().getAsJsonArray("students");
        int before = coinsOf(11);
        students.remove(new JsonPrimitive(12));
        try {
            grant(coins, 1);
            AppRun.waitFor("the refusal", () -> AppRun.shows("金币发放失败"));
        } finally {
            students.add(12);
        }
        assertTrue(AppRun.shows("小红、小明"));
        assertEquals(before, coinsOf(11));
    }

    /**
     * A18: the coin ranking lists the students by their coins, numbered from 1; each search, by name
     * or phone, runs over the whole ranking, after another search and after one that found nothing.
     */
    @Test
    public void theCoinRankingOrdersTheStudents() {
        coinScreen();
        AppRun.tap("金币排行");
        Activity ranking = AppRun.follow();
        AppRun.waitFor("the ranking", () -> AppRun.shows("小芳"));
        List<String> rows = AppRun.texts();
        int previous = Integer.MAX_VALUE;
        for (int position = 1; position <= 6; position++) {
            String name = rows.get(rows.indexOf(String.valueOf(position)) + 1);
            int coins = coinsOf(studentNamed(name));
            assertEquals(coins + " 金币", rows.get(rows.indexOf(name) + 1));
            assertTrue(coins <= previous);
            previous = coins;
        }

        List<String> all = rows.subList(rows.indexOf("1"), rows.size());
        EditText search = ranking.findViewById(R.id.edit);
        search.setText("小明");
        AppRun.pass(10);
        assertTrue(AppRun.viewShowing("小明").isShown());
        assertFalse(AppRun.shows("小红"));
        search.setText("小");
        AppRun.pass(10);
        assertTrue(AppRun.texts().containsAll(all));
        search.setText("小x");
        AppRun.pass(10);
        assertTrue(AppRun.shows("暂无数据"));
        search.setText("1390000001");
        AppRun.pass(10);
        assertTrue(AppRun.texts().containsAll(all));
    }

    private static int studentNamed(String nickname) {
        for (JsonElement student : AppRun.server().api().data.getAsJsonArray("students")) {
            if (AppRun.text(student.getAsJsonObject(), "nickname").equals(nickname)) {
                return student.getAsJsonObject().get("id").getAsInt();
            }
        }
        throw new AssertionError("no student " + nickname);
    }
}
