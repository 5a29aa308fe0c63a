package com.sysavan.biggerteaching.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.sysavan.biggerteaching.AppRun;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.app.AppKt;
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem;
import com.sysavan.biggerteaching.viewmodel.home.RequestHomeViewModel;
import java.io.IOException;
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState;
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A1 start-up, A2 log in, A23 log out, A24 session expiry: from the start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.SCREEN)
public class LoginJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    /** A1: the welcome screen opens the login screen after 200 ms and goes. */
    @Test
    public void theWelcomeScreenOpensTheLoginScreen() {
        Activity welcome = AppRun.start();
        AppRun.pass(150);
        assertFalse(AppRun.opening());
        AppRun.pass(50);
        assertEquals("LoginActivity", AppRun.follow().getClass().getSimpleName());
        assertTrue(welcome.isDestroyed());
    }

    /** A2: phone and password open the home screen with the teacher's name; the next start skips the login. */
    @Test
    public void aLoginOpensTheHomeScreenAndIsKept() {
        AppRun.home();
        assertTrue(AppRun.shows(AppRun.text(AppRun.teacher(), "nickname")));
        // the welcome and login screens, closed, are no longer held
        for (Activity held : AppKt.getAppViewModel().getActivitys()) assertFalse(held.isDestroyed());
        assertEquals(AppRun.text(AppRun.teacher(), "phone"), CacheUtil.INSTANCE.getAccount());

        AppRun.start();
        AppRun.pass(200);
        AppRun.follow();
        assertEquals("MainActivity", AppRun.follow().getClass().getSimpleName());
    }

    /** A2: a wrong password is refused with the server's reason, and the login screen stays. */
    @Test
    public void aWrongPasswordIsRefused() {
        AppRun.start();
        AppRun.pass(200);
        AppRun.logIn(AppRun.follow(), AppRun.text(AppRun.teacher(), "phone"), "wrong");
        AppRun.waitFor("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppRun.opening());
        assertFalse(CacheUtil.INSTANCE.isLogin());
    }

    /** A23: settings, 退出登录, 确定: the login ends and the login screen opens. */
    @Test
    public void theTeacherLogsOutInTheSettings() {
        Activity home = AppRun.home();
        AppRun.tap(home.findViewById(R.id.sz));
        AppRun.waitFor("the settings", () -> AppRun.shows("1.0.5(150)"));
        AppRun.tap(home.findViewById(R.id.rlExit));
        AppRun.tap("确定");
        assertEquals("LoginActivity", AppRun.follow().getClass().getSimpleName());
        assertFalse(CacheUtil.INSTANCE.isLogin());
        assertNull(CacheUtil.INSTANCE.getUser());
    }

    /** A24: after the teacher logs in on another device, the next call takes the app back to login, with the tip. */
    @Test
    public void anExpiredLoginReturnsToTheLoginScreen() throws IOException {
        AppRun.home();
        AppRun.logInElsewhere();
        AppRun.tap(AppRun.text(AppRun.server().api().data.getAsJsonArray("books").get(0).getAsJsonObject(), "name"));
        AppRun.waitFor("the login screen", AppRun::opening);
        assertEquals("LoginActivity", AppRun.follow().getClass().getSimpleName());
        assertTrue(AppRun.shows("登录已过期，请重新登录"));
        assertFalse(CacheUtil.INSTANCE.isLogin());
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
