package com.sysavan.biggerteaching;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sysavan.biggerteaching.data.bean.UserToken;
import com.sysavan.biggerteaching.viewmodel.login.RequestLoginViewModel;
import com.tencent.mmkv.MMKV;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import me.hgj.jetpackmvvm.base.BaseAppKt;
import me.hgj.jetpackmvvm.demo.app.network.ServerMapping;
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil;
import me.hgj.jetpackmvvm.state.ResultState;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

/**
 * Runs the app from its start under Robolectric against the stand-in server of this machine: the
 * server and the setting that points the app at it, the screens the app opens one after the other,
 * waiting for the server's answers, and what a screen shows.
 */
public final class AppRun {
    /** The screen the app's tests run on: a classroom's big screen, in landscape. */
    public static final String SCREEN = "w1280dp-h800dp-land";
    private static StandInServer server;
    private static final List<ActivityController<?>> stack = new ArrayList<>();
    private static final List<ActivityController<?>> stopped = new ArrayList<>();
    private static final List<MediaPlayer> players = new ArrayList<>();

    private AppRun() {
    }

    /** Starts the stand-in server with its data file and points the app's servers at it. */
    public static StandInServer startServer() throws IOException {
        server = new StandInServer().withAppApi().start();
        System.setProperty(ServerMapping.PROPERTY, server.baseUrl());
        return server;
    }

    public static void stopServer() {
        System.clearProperty(ServerMapping.PROPERTY);
        server.stop();
        server = null;
    }

    public static StandInServer server() {
        return server;
    }

    /** Whether the server has served the file at [path] (the path the app's address maps to). */
    public static boolean served(String path) {
        return server.served.contains(path);
    }

    /** A book of the data file, by id. */
    public static JsonObject book(int bookId) {
        for (JsonElement book : server.api().data.getAsJsonArray("books")) {
            if (book.getAsJsonObject().get("bookId").getAsInt() == bookId) {
                return book.getAsJsonObject();
            }
        }
        throw new AssertionError("no book " + bookId);
    }

    /**
     * What App.onCreate sets up that the request layer needs, for tests that run on a plain
     * Application: the application context, MMKV and the server setting.
     */
    public static void setUpAsApp() {
        Application app = RuntimeEnvironment.getApplication();
        BaseAppKt.setAppContext(app);
        MMKV.initialize(app.getFilesDir().getAbsolutePath() + "/mmkv");
        ServerMapping.INSTANCE.install();
    }

    /**
     * Logs the data file's first teacher in through the request layer and keeps the login as the
     * login screen does (for the tests of the rules under the screens); returns the token.
     */
    @SuppressWarnings("unchecked")
    public static UserToken cacheLogin() {
        RequestLoginViewModel login = new RequestLoginViewModel();
        JsonObject teacher = teacher();
        ResultState<UserToken> token = answer(login.getLoginResult(),
                () -> login.loginReq(teacher.get("phone").getAsString(), teacher.get("password").getAsString()));
        UserToken user = ((ResultState.Success<UserToken>) token).getData();
        CacheUtil.INSTANCE.setUser(user);
        CacheUtil.INSTANCE.setIsLogin(true);
        return user;
    }

    /** The data file's first teacher logs in on another device: the code the app keeps gets old. */
    public static void logInElsewhere() throws IOException {
        JsonObject teacher = teacher();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server.baseUrl() + "/hbjpt/dp/user/login").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(("phone=" + teacher.get("phone").getAsString() + "&password="
                + teacher.get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("the server refused the login: " + connection.getResponseCode());
        }
        connection.getInputStream().readAllBytes();
    }

    /**
     * Runs [request] and waits for the answer it posts to [data] (a loading state is not an answer).
     */
    public static <T> T answer(LiveData<T> data, Runnable request) {
        List<T> values = new ArrayList<>();
        Observer<T> observer = value -> {
            if (!(value instanceof ResultState.Loading)) {
                values.add(value);
            }
        };
        data.observeForever(observer);
        values.clear();
        request.run();
        try {
            waitFor("an answer of the server", () -> !values.isEmpty());
        } finally {
            data.removeObserver(observer);
        }
        return values.get(0);
    }

    /** The data file's first teacher, the one the start logs in with. */
    public static JsonObject teacher() {
        return server.api().data.getAsJsonArray("teachers").get(0).getAsJsonObject();
    }

    /**
     * Lets MediaPlayer play what the server serves, as the app's players ask for it: a WAV lasts as
     * long as its header says, other files 2 s; a file the server does not have fails at once.
     */
    public static void playMediaFromServer() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Map<String, ShadowMediaPlayer.MediaInfo> known = new HashMap<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> known.computeIfAbsent(sourceUrl(source), AppRun::mediaInfo));
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(String url) {
        byte[] bytes;
        try {
            bytes = fetch(url);
        } catch (IOException e) {
            bytes = null;
        }
        if (bytes == null) {
            ShadowMediaPlayer.MediaInfo missing = new ShadowMediaPlayer.MediaInfo(0, 10);
            missing.scheduleErrorAtOffset(0, 1, -1004);
            return missing;
        }
        int length = 2000;
        if (bytes.length > 44 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            length = (int) ((bytes.length - 44) * 1000L / header.getInt(28));
        }
        return new ShadowMediaPlayer.MediaInfo(length, 10);
    }

    /** The media players the app made since playMediaFromServer, the last one last. */
    public static MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private static String sourceUrl(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes the server answers for an address as the app writes it (mapped), or null for 404. */
    public static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Starts the app as the launcher does: its launcher activity, after the application. (Robolectric
     * keeps the classes of a test's process for the next one while its clock starts over: the
     * navigation's double-tap guard would take the new clock for a double tap, so its time is
     * cleared as in a new process.)
     */
    public static Activity start() {
        stack.clear();
        stopped.clear();
        try {
            Field lastNavigation = Class.forName("me.hgj.jetpackmvvm.ext.NavigationExtKt")
                    .getDeclaredField("lastNavigateTime");
            lastNavigation.setAccessible(true);
            lastNavigation.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        return open(intent);
    }

    /**
     * Opens an activity as the system does for an intent: the screen under it stops (or goes, if it
     * finished itself), the new one is created, started and resumed.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        settle();
        if (!stack.isEmpty()) {
            ActivityController<?> under = stack.get(stack.size() - 1);
            under.pause().stop();
            stopped.add(under);
            under.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    /** Opens the screen of the app that the app asked for first; fails when it asked for none. */
    public static Activity follow() {
        if (!opening()) {
            throw new AssertionError("the app opened no screen");
        }
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Whether the app has asked to open one of its screens (the system's screens it asks for, such
     * as the permission dialog, are passed over).
     */
    public static boolean opening() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
            app.getNextStartedActivity();
        }
        return app.peekNextStartedActivity() != null;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Destroys the activities that finished themselves, as the system does, and resumes the one on
     * top again; returns it (null when none is left).
     */
    public static Activity settle() {
        ActivityController<?> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
            }
        }
        if (!stack.isEmpty() && stack.get(stack.size() - 1) != top) {
            top = stack.get(stack.size() - 1);
            stopped.remove(top);
            top.restart().start().resume();
            top.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The home key, then back to the app: the screen on top stops and starts again. */
    public static void homeAndBack() {
        ActivityController<?> top = stack.get(stack.size() - 1);
        top.pause().stop();
        pass(10);
        top.restart().start().resume();
    }

    /** Runs the main looper (and its clock) until [condition] holds, while the server answers. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; shown: " + texts());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets [millis] of the app's time pass on the main looper. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Types the teacher's phone and password into the login screen and taps 登录. */
    public static void logIn(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.user_name)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        pass(1);
        login.findViewById(R.id.login).performClick();
    }

    /**
     * Starts the app and logs the data file's first teacher in, as a user does: the welcome screen,
     * the login screen, then the home screen once its courses have come; returns MainActivity.
     */
    public static Activity home() {
        start();
        pass(200);
        Activity login = follow();
        logIn(login, text(teacher(), "phone"), text(teacher(), "password"));
        waitFor("the home screen", AppRun::opening);
        Activity main = follow();
        String course = text(server.api().data.getAsJsonArray("books").get(0).getAsJsonObject(), "name");
        waitFor("the courses of the home screen", () -> shows(course));
        return main;
    }

    /**
     * From the home screen, taps the books of the data file one level after the other (a course, a
     * lesson, a unit ...), waiting each time for the next level's first book.
     */
    public static void openBooks(int... bookIds) {
        for (int bookId : bookIds) {
            String name = text(book(bookId), "name");
            waitFor(name, () -> {
                for (String shown : texts()) {
                    if (shown.equals(name)) {
                        return true;
                    }
                }
                return false;
            });
            pass(600);
            tap(name);
            JsonObject child = firstChild(bookId);
            if (child != null) {
                waitFor("the books in " + name, () -> shows(text(child, "name")));
            }
        }
    }

    /** From the start, opens a resource of the unit 课堂内容 and returns the screen it opens. */
    public static Activity openResource(int bookId) {
        home();
        openBooks(1, 101, 1012, bookId);
        waitFor("the resource's screen", AppRun::opening);
        return follow();
    }

    private static JsonObject firstChild(int bookId) {
        for (JsonElement book : server.api().data.getAsJsonArray("books")) {
            if (book.getAsJsonObject().get("parentId").getAsInt() == bookId) {
                return book.getAsJsonObject();
            }
        }
        return null;
    }

    public static String text(JsonObject object, String name) {
        return object.get(name).getAsString();
    }

    /** Taps a view as a finger does: the nearest clickable view that holds it takes the tap. */
    public static void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.performClick()) {
            throw new AssertionError("nothing takes a tap on " + view);
        }
        pass(10);
    }

    /** Taps the first view on screen whose whole text is [text]. */
    public static void tap(String text) {
        tap(viewShowing(text));
    }

    /** The first view on screen whose whole text is [text] (the top window first). */
    public static TextView viewShowing(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            TextView found = find(windows.get(i), text);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view shows " + text + "; shown: " + texts());
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText)
                && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The view with this id on screen (the top window first), or null. (A popup's root does not
     * look into its content with findViewById, so the trees are walked here.)
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T viewById(int id) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = byId(windows.get(i), id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    private static View byId(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byId(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fragment a navigation host in [activity] shows now. */
    public static Fragment currentFragment(FragmentActivity activity) {
        Fragment host = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * The root views of the windows on screen now: the activity on top, then its popups and dialogs
     * (those of the activities under it are covered).
     */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>();
            Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
            for (View view : new ArrayList<>((List<View>) views.get(instance))) {
                if (view.isShown() && (top == null || view.getApplicationWindowToken()
                        == top.getWindow().getDecorView().getApplicationWindowToken())) {
                    shown.add(view);
                }
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts shown in the windows on screen, in the order of the view trees. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    /** The texts shown in one view tree. */
    public static List<String> textsIn(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Whether [text] is shown in a window on screen now. */
    public static boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the windows on screen into a PNG (a real picture in Robolectric's native graphics mode,
     * blank in its legacy mode) and returns the file.
     */
    public static File screenshot(File file) throws IOException {
        List<View> windows = windows();
        View first = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, first.getWidth()), Math.max(1, first.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
