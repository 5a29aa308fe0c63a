package com.sysavan.biggerteaching;


import android.app.Activity;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.IOException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The program's start (not a test: surefire's default includes leave it out). It starts the stand-in
 * server, then the app under Robolectric: App, then the launcher WelcomeActivity, which opens the
 * login screen; it logs in with the data file's first teacher and reaches the home screen. For each
 * screen it prints the texts shown, and where Robolectric's native graphics mode draws (its runtime
 * is served for x86-64) it writes a PNG of the screen under target/screens.
 *
 * <pre>mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = AppRun.SCREEN)
public class StartApp {
    private static int screens;

    @BeforeClass
    public static void startServer() throws IOException {
        System.out.println("stand-in server at " + AppRun.startServer().baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void start() throws IOException {
        Activity welcome = AppRun.start();
        show(welcome);
        AppRun.pass(200);
        Activity login = AppRun.follow();
        show(login);

        JsonObject teacher = AppRun.teacher();
        System.out.println("logging in as " + teacher.get("phone").getAsString());
        AppRun.logIn(login, teacher.get("phone").getAsString(), teacher.get("password").getAsString());
        AppRun.waitFor("the home screen", AppRun::opening);
        Activity home = AppRun.follow();
        String firstBook = AppRun.server().api().data.getAsJsonArray("books").get(0).getAsJsonObject()
                .get("name").getAsString();
        AppRun.waitFor("the books of the home screen", () -> AppRun.shows(firstBook));
        AppRun.pass(500);
        show(home);
    }

    private static void show(Activity screen) throws IOException {
        AppRun.pass(50);
        System.out.println();
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : AppRun.texts()) {
            System.out.println("   " + text.replace("\n", "\n   "));
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            File png = new File("target/screens", ++screens + "-" + screen.getClass().getSimpleName() + ".png");
            System.out.println("   (picture: " + AppRun.screenshot(png) + ")");
        }
    }

    /** Robolectric's runner, in its native graphics mode where its runtime has this machine's library. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(nativeGraphicsWhereServed(test));
        }

        private static Class<?> nativeGraphicsWhereServed(Class<?> test) {
            String arch = System.getProperty("os.arch");
            if (System.getProperty("robolectric.graphicsMode") == null
                    && (arch.equals("amd64") || arch.equals("x86_64"))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return test;
        }
    }
}
