package com.sysavan.biggerteaching.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem;
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import java.io.IOException;
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A4 home, A5 the course gate, A6 book levels, A7 a unit's resources: from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class BookJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** A4: the home screen shows the teacher, the courses of the server with their covers, and the tiles. */
    @Test
    public void theHomeScreenShowsTheTeacherAndTheCourses() {
        AppRun.home();
        AppRun.waitFor("the avatar and the covers", () ->
                AppRun.served("/hbjpt/avatar/teacher.png") && AppRun.served("/hbjpt/book/1.png"));
        assertTrue(AppRun.shows(AppRun.text(AppRun.teacher(), "nickname")));
        for (int course = 1; course <= 4; course++) {
            assertTrue(AppRun.shows(AppRun.text(AppRun.book(course), "name")));
        }
        assertTrue(AppRun.shows("发放金币"));
    }

    /** A5: an open course opens its lessons. */
    @Test
    public void anOpenCourseOpensItsLessons() {
        Activity home = AppRun.home();
        AppRun.tap(AppRun.text(AppRun.book(1), "name"));
        AppRun.waitFor("the lessons", () -> AppRun.shows(AppRun.text(AppRun.book(101), "name")));
        assertEquals("BookOneFragment", AppRun.currentFragment((FragmentActivity) home).getClass().getSimpleName());
    }

    /** A5's gate: a course not online, or not bought by the school or the teacher, shows its tip and stays. */
    @Test
    public void theCourseGateRefusesWithItsTips() {
        Activity home = AppRun.home();
        String[] tips = {"该课程未上线，敬请期待", "您所在的机构未开通此课程\n请联系校长去示例机构管理后台购买开通",
                "您所在的机构未开通此课程\n请联系校长去示例机构管理后台购买开通"};
        for (int course = 2; course <= 4; course++) {
            AppRun.tap(AppRun.text(AppRun.book(course), "name"));
            assertTrue(AppRun.shows(tips[course - 2]));
            AppRun.tap("确定");
            assertFalse(AppRun.shows(tips[course - 2]));
        }
        assertEquals("HomeFragment", AppRun.currentFragment((FragmentActivity) home).getClass().getSimpleName());
    }

    /** A6: the lessons come a page at a time; a unit without resources opens in place, and back returns. */
    @Test
    public void lessonsPageAndUnitsDrillInPlace() {
        Activity home = AppRun.home();
        AppRun.tap(AppRun.text(AppRun.book(1), "name"));
        AppRun.waitFor("the lessons", () -> AppRun.shows(AppRun.text(AppRun.book(101), "name")));
        SwipeRecyclerView lessons = home.findViewById(R.id.recycler_view);
        assertEquals(13, lessons.getOriginAdapter().getItemCount());
        lessons.smoothScrollToPosition(13);
        AppRun.waitFor("the second page", () -> lessons.getOriginAdapter().getItemCount() == 15);
        lessons.scrollToPosition(0);
        AppRun.pass(100);

        AppRun.tap(AppRun.text(AppRun.book(101), "name"));
        AppRun.waitFor("the units", () -> AppRun.shows(AppRun.text(AppRun.book(1011), "name")));
        AppRun.tap(AppRun.text(AppRun.book(1011), "name"));
        AppRun.waitFor("the unit opened in place", () -> AppRun.shows(AppRun.text(AppRun.book(10111), "name")));
        assertEquals("BookTwoFragment", AppRun.currentFragment((FragmentActivity) home).getClass().getSimpleName());
        AppRun.tap(home.findViewById(R.id.back));
        AppRun.waitFor("the lesson's units again", () -> AppRun.shows(AppRun.text(AppRun.book(1012), "name")));
        AppRun.tap(home.findViewById(R.id.back));
        AppRun.waitFor("the lessons again", () ->
                AppRun.currentFragment((FragmentActivity) home).getClass().getSimpleName().equals("BookOneFragment"));
    }

    /**
     * A7: a unit's resources are listed; a row with resources of its own opens them beneath it, and
     * a tap on one of those, here the second, opens that one's resource (the audio player, with its
     * file from the server).
     */
    @Test
    public void aUnitListsItsResources() {
        AppRun.playMediaFromServer();
        AppRun.home();
        AppRun.openBooks(1, 101, 1012);
        for (int resource = 10121; resource <= 10128; resource++) {
            assertTrue(AppRun.shows(AppRun.text(AppRun.book(resource), "name")));
        }
        AppRun.openBooks(10128);
        AppRun.tap(AppRun.text(AppRun.book(101282), "name"));
        AppRun.waitFor("the audio player", AppRun::opening);
        Activity player = AppRun.follow();
        assertEquals("MptActivity", player.getClass().getSimpleName());
        assertEquals("http://files.example/resources/audio/listen2.wav", player.getIntent().getStringExtra("path"));
        assertTrue(AppRun.shows(AppRun.text(AppRun.book(101282), "name")));
        AppRun.waitFor("its file", () -> AppRun.served("/resources/audio/listen2.wav"));
    }

    /** A6's paging: the 15 lessons of a course come 13 a page; load-more brings the rest, refresh starts over. */
    @Test
    public void lessonsComeAPageAtATime() {
        AppRun.cacheLogin();
        RequestBookResourcesViewModel books = new RequestBookResourcesViewModel();
        ListDataUiState<HomeBookBeanItem> page = AppRun.answer(books.getBookData(), () -> books.getPageBookData(true, 1));
        assertEquals(13, page.getListData().size());
        assertTrue(page.getHasMore());
        assertEquals("第1课 认识钢琴", page.getListData().get(0).getName());

        page = AppRun.answer(books.getBookData(), () -> books.getPageBookData(false, 1));
        assertEquals(2, page.getListData().size());
        assertFalse(page.getHasMore());
        assertEquals("第15课 复习", page.getListData().get(1).getName());

        page = AppRun.answer(books.getBookData(), () -> books.getPageBookData(true, 1));
        assertTrue(page.isRefresh());
        assertEquals("第1课 认识钢琴", page.getListData().get(0).getName());
    }
}
