package com.sysavan.biggerteaching.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem;
import com.sysavan.biggerteaching.viewmodel.home.RequestHomeViewModel;
import java.io.IOException;
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState;
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A1 start-up, A2 log in, A23 log out, A24 session expiry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginJobsTest {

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
    }

    /** A24's rule: once the teacher logs in on another device, the code the app kept is refused and its login ends. */
    @Test
    public void anOldLoginCodeEndsTheLogin() throws IOException {
        AppRun.cacheLogin();
        RequestHomeViewModel home = new RequestHomeViewModel();

        ListDataUiState<HomeBookBeanItem> books = AppRun.answer(home.getBookData(), () -> home.getPageBookData(true, 0));
        assertEquals(4, books.getListData().size());
        assertFalse(books.getToLogin());

        AppRun.logInElsewhere();
        books = AppRun.answer(home.getBookData(), () -> home.getPageBookData(true, 0));
        assertTrue(books.getToLogin());
        assertFalse(CacheUtil.INSTANCE.isLogin());
    }
}
