/*
 * Gives every screen test a fresh database session and a newly started stub server, points the
 * app's server address at it, and stops the server after the test. Screens run on Robolectric's
 * main looper, while requests run on ActivityHelper$CallbackThread threads that post their answers
 * back to it. waitUntil, settle and waitForRequests idle the looper and poll for those threads, so
 * a test reads results only after they have been handled. The other helpers start screens, follow
 * the intents one screen started, type, click, read toasts and collect visible texts, and the
 * login helpers chain these into shared flows.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.AppSettings;
import app.device.DatabaseHolder;

import com.google.android.material.tabs.TabLayout;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * 界面测试的公共部分：每个测试一个新的替身服务器和新的数据库，应用的服务器地址指向它。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // 每个测试有新的应用目录：丢掉上一个测试留下的静态数据库会话
        Field session = DatabaseHolder.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        // A null target makes Field.set write the static field, and clearing it before init means
        // init works on an empty field instead of the previous test's session.
        session.set(null, null);
        DatabaseHolder.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        AppSettings.setServerAddress(server.address());
    }

    @After
    public void stopServer() {
        settle();   // 不让本测试的请求结果落到下一个测试
        server.stop();
    }

    /** Runs the main looper until the condition holds (the worker threads' answers arrive there). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time because the worker threads answer in real time;
        // on timeout, fail throws an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs the tasks already queued on the main looper without moving its clock, so
            // answers the threads posted are handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // Requests started while the awaited answer was handled also run to the end, so
                // they cannot change state after the caller continues.
                settle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets the request threads still running hand their answers to the main looper. */
    private static void settle() {
        // This uses the same 15 s deadline as waitUntil, but running out of it does not fail; the
        // method just returns.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The sample is taken before idling: a thread already ended here has queued its
            // answer, so the idle that follows handles it, and the second check catches requests
            // those handled answers started.
            boolean running = requestRunning();
            shadowOf(Looper.getMainLooper()).idle();   // 已结束的线程的结果已在队列里
            if (!running && !requestRunning()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean requestRunning() {
        // Threads are matched by their class name as a string, so renaming that class would make
        // this always false and make every wait return at once.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().equals("app.core.ActivityHelper$CallbackThread"));
    }

    /** Lets the main looper's clock run on (splash and count-down timers). */
    protected static void runFor(long millis) {
        // idleFor moves the looper's simulated clock forward and runs every task due by then, so
        // delayed timers fire without any real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views exist when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Starts the screen that this one started last. */
    protected static Activity follow(Activity from) {
        // This removes the intent from the recorded list, unlike the peek used in startedScreen.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail(from.getClass().getSimpleName() + " started no screen");
        }
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String startedScreen(Activity from) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        // The regex drops everything up to the last dot, so both '.Main' and
        // 'com.lanmenix.scp50.Main' give 'Main'.
        return next == null ? null : next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    protected static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick runs the listener at once; any requests it starts still need
        // waitForRequests or waitUntil.
        view.performClick();
    }

    /** Idles the main looper until every ActivityHelper request thread has ended and its answer was handled. */
    protected static void waitForRequests() {
        waitUntil(() -> !requestRunning());   // answers may start further requests: waitUntil lets them end too
    }

    /** Logs in on a new Login screen and waits for the answer; returns that screen. */
    protected static Login logIn(String user, String password) {
        Login login = start(Login.class);
        type(login, R.id.login_usr_name, user);
        type(login, R.id.login_password, password);
        click(login, R.id.login_bt);
        waitForRequests();
        return login;
    }

    /** A person opens the app: the splash runs out, then zhangsan logs in; returns Login once it has finished. */
    protected static Login logInFromSplash() {
        StartPage startPage = start(StartPage.class);
        waitForRequests();
        runFor(3000);
        Login login = (Login) follow(startPage);
        type(login, R.id.login_usr_name, "zhangsan");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_bt);
        // This polls isFinishing instead of waiting for requests, so the helper returns only once
        // Login has started closing.
        waitUntil(login::isFinishing);
        return login;
    }

    /** zhangsan logs in and taps this row of Main's me tab; returns what the row started. */
    protected static Intent startedFromMeTab(int row) {
        Activity main = follow(logIn("zhangsan", "123456"));
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        // The looper clock moves 100 ms so that work queued by the tab selection has run before
        // the row is clicked.
        runFor(100);
        click(main, row);
        return shadowOf(main).getNextStartedActivity();
    }

    /** How many requests of this API the server has answered. */
    protected long served(String api) {
        return server.calls().stream().filter(c -> c.api.equals(api)).count();
    }

    /** The texts shown under root, in order. */
    protected static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        // Visibility is checked only on TextViews, so a hidden TextView is skipped while the
        // children of a hidden ViewGroup are still collected; the walk is depth-first, so 'A'
        // followed by a group holding 'B' and 'C' yields A, B, C.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }
}
