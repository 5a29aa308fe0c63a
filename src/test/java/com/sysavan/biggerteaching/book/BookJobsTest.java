package com.sysavan.biggerteaching.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem;
import com.sysavan.biggerteaching.viewmodel.book.RequestBookResourcesViewModel;
import java.io.IOException;
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A4 home, A5 the course gate, A6 book levels, A7 a unit's resources, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookJobsTest {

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
        AppRun.setUpAsApp();
        AppRun.cacheLogin();
    }

    /** A6's paging: the 15 lessons of a course come 13 a page; load-more brings the rest, refresh starts over. */
    @Test
    public void lessonsComeAPageAtATime() {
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
