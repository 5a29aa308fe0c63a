package com.sysavan.biggerteaching.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import java.io.IOException;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A19 the practice leaderboards, A20 the homework ranking, by week or month: from the start, against
 * the stand-in server, whose records are dated from today (this week, 7 and 14 days back, one and two
 * months back).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class RankingJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** The rows a page of the rankings' pager shows (none while its list is hidden). */
    private static List<String> page(Activity ranking, int index) {
        return AppRun.textsIn(pageView(ranking, index).findViewById(R.id.swipeRefresh));
    }

    private static View pageView(Activity ranking, int index) {
        return ((FragmentActivity) ranking).getSupportFragmentManager().findFragmentByTag("f" + index).getView();
    }

    /** Picks a row ([R.id.one], two or three) of a range list's popup and confirms it. */
    private static void pick(View list, int row) {
        AppRun.tap(list);
        AppRun.tap(AppRun.viewById(row));
        AppRun.tap("确定");
    }

    /**
     * A19: the school's leaderboard of this week has every class's students who practised, the
     * teacher's own has only the teacher's; two weeks before, when no one practised, each shows
     * 暂无数据, then the week before has who practised then; the rules show.
     */
    @Test
    public void theLeaderboardsByWeek() {
        Activity home = AppRun.home();
        AppRun.tap(home.findViewById(R.id.rl_rank));
        Activity ranking = AppRun.follow();
        AppRun.waitFor("this week's ranking", () -> page(ranking, 0).contains("小军"));
        List<String> school = page(ranking, 0);
        assertTrue(school.indexOf("小军") < school.indexOf("小红"));
        assertTrue(school.contains("小明"));
        assertFalse(school.contains("小刚"));

        AppRun.tap("我的学生");
        AppRun.waitFor("the teacher's ranking", () -> page(ranking, 1).contains("小明"));
        assertFalse(page(ranking, 1).contains("小军"));
        pick(pageView(ranking, 1).findViewById(R.id.llTWeekList), R.id.three);
        AppRun.waitFor("the teacher's empty ranking", () -> AppRun.shows("暂无数据"));
        pick(pageView(ranking, 1).findViewById(R.id.llTWeekList), R.id.two);
        AppRun.waitFor("the teacher's week before", () -> page(ranking, 1).contains("小刚"));

        AppRun.tap("校区排行");
        pick(pageView(ranking, 0).findViewById(R.id.llTWeekList), R.id.three);
        AppRun.waitFor("the school's empty ranking", () -> AppRun.shows("暂无数据"));
        pick(pageView(ranking, 0).findViewById(R.id.llTWeekList), R.id.two);
        AppRun.waitFor("the week before", () -> page(ranking, 0).contains("小刚"));
        assertFalse(page(ranking, 0).contains("小明"));

        AppRun.tap(ranking.findViewById(R.id.rlRu));
        assertTrue(AppRun.shows("排行榜规则：按练习时长排名，每周一、每月一日更新。"));
    }

    /**
     * A20: the homework ranking of this week, by tasks done; two months before, when none was
     * done, 暂无数据; then the month before.
     */
    @Test
    public void theHomeworkRankingByWeekAndMonth() {
        Activity home = AppRun.home();
        AppRun.tap(home.findViewById(R.id.rl_homework_rank));
        AppRun.waitFor("this week's homework", () -> AppRun.shows("3/3"));
        List<String> rows = AppRun.textsIn(home.findViewById(R.id.recyclerView));
        assertEquals("小明", rows.get(rows.indexOf("1") + 1));
        assertEquals("小红", rows.get(rows.indexOf("2") + 1));
        assertTrue(rows.contains("1/3"));
        assertFalse(rows.contains("小军"));

        AppRun.tap(home.findViewById(R.id.llTMonthList));
        AppRun.waitFor("this month's homework", () -> AppRun.shows("小明"));
        pick(home.findViewById(R.id.llTMonthList), R.id.three);
        AppRun.waitFor("the empty months", () -> AppRun.shows("暂无数据"));
        pick(home.findViewById(R.id.llTMonthList), R.id.two);
        AppRun.waitFor("the month before", () -> AppRun.shows("3/4"));
        assertFalse(AppRun.textsIn(home.findViewById(R.id.recyclerView)).contains("小明"));
    }
}
