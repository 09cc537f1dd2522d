package com.branolor.woxiao.stub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.branolor.woxiao.CoreService;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.DBHelper;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.ui.MainActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the phone's launcher for the README's start command; not part of the test run (Surefire's
 * default includes skip this name). It starts the stand-in servers on loopback with the app's
 * address settings pointed at them, asks the package manager for the manifest's launcher activity,
 * starts it as a launcher does, follows each activity the app starts while the main looper runs
 * (the splash's 1.7 s included) as the phone shows it (see show), then prints the activity on
 * screen with its visible texts and saves a picture of it to target/start.png.
 *
 *     mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity shown = launch();
        System.out.println("Activity on screen: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    /** The app's CoreService while it runs (Android keeps one); reset() ends it. */
    public static ServiceController<CoreService> core;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * A fresh app for each test, or the app's process ended within one: Robolectric makes a new
     * Application per test, but the app's singletons (socket handler, database helpers) live on in
     * the test JVM; this ends the screens and the service this class started and drops the rest.
     */
    public static void reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityController<?> c : screens) {
            if (c.get().getApplication() == app && !c.get().isDestroyed()) {
                c.destroy();
            }
        }
        screens.clear();
        if (core != null && core.get().getApplication() == app) {
            core.destroy();
        }
        core = null;
        if (MyServerHandler.self != null) {
            MyServerHandler.self.closeConnectServer();
        }
        MyServerHandler.self = null;
        WoXiaoDbHelper.instance = null;
        Field f = DBHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the launcher activity the package manager names, and follows it (see follow). */
    public static Activity launch() throws Exception {
        StubServer.forApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity of the intent, lets the main looper run 2 s, and does the same for each
     * activity the app starts meanwhile; returns the last one.
     */
    public static Activity follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = null;
        for (int hop = 0; intent != null && hop < 10; hop++) {
            if (intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(app.getPackageManager()));
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = show(type, intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(app).getNextStartedActivity();
        }
        return shown;
    }

    /**
     * Shows an activity as the phone does: in front while it starts, then each shown activity that
     * has finished is destroyed, and a CoreService the app started is created once the launch is done.
     */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        front(new ComponentName(app, type));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        screens.add(c);
        c.setup();
        for (ActivityController<?> done : screens) {
            if (done.get().isFinishing() && !done.get().isDestroyed()) {
                done.destroy();
            }
        }
        List<Intent> started = shadowOf(app).getAllStartedServices();
        if (core == null && started.subList(services.size(), started.size()).stream()
                .anyMatch(s -> CoreService.class.getName().equals(s.getComponent().getClassName()))) {
            core = Robolectric.buildService(CoreService.class).create();
        }
        return c.get();
    }

    /** Tells Robolectric which activity is in front (what ActivityManager.getRunningTasks reports). */
    public static void front(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Waits (at most 10 s, running the main looper) for the next activity the app starts. */
    public static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Waits (at most 20 s) for work on the app's threads: runs the main looper with the clock moving
     * on (Picasso hands images over after a delay), then asserts that it is done.
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        await("the app", done);
    }

    /** From the launcher to the main screen, logged in as the given parent. */
    public static MainActivity logIn(String mobile, String password) throws Exception {
        Activity login = launch();
        type(login, mobile, password);
        return show(MainActivity.class, nextStarted());
    }

    public static void type(Activity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString() : "(" + tv.getHint() + ")";
            if (tv.getText().length() > 0 || tv.getHint() != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
