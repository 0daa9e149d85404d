/*
 * Runs the real app inside Robolectric from the splash screen to the main screen and prints the
 * visible text of each screen it reaches. run points AppSettings at the server given by the server
 * property, builds StartPage, and lets real and looper time pass so the splash can start its next
 * screen. next then builds whatever screen the previous one started, and the login form is filled
 * from the user and password properties. show walks the window's view tree through collect and
 * prints one line per screen.
 */
package com.lanmenix.scp50;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * 启动器：在宿主 Robolectric 里运行真实的应用 (SCP50Application 与 StartPage)，服务器地址指向命令行给的替身服务器，
 * 等启动页结束，用种子账户登录，打印每个界面显示的内容，停在主界面的三个标签上。
 * mvn -q test -Dtest=Launcher -Dserver=http://127.0.0.1:PORT/app [-Duser=zhangsan -Dpassword=123456]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class Launcher {

    @Test
    public void run() throws Exception {
        // The address must be set before StartPage is built, because the splash's first requests
        // go to it; without -Dserver the local default is used.
        AppSettings.setServerAddress(System.getProperty("server", "http://127.0.0.1:8080/app"));
        Activity screen = Robolectric.buildActivity(StartPage.class).setup().get();
        show(screen);
        // The real sleep gives background request threads time to answer. idleFor then advances
        // the paused main looper by 3 seconds, so messages the splash posted with a delay can run.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen = next(screen);
        show(screen);

        ((TextView) screen.findViewById(R.id.login_usr_name)).setText(System.getProperty("user", "zhangsan"));
        ((TextView) screen.findViewById(R.id.login_password)).setText(System.getProperty("password", "123456"));
        screen.findViewById(R.id.login_bt).performClick();
        // Polls at most 1000 times at 10 ms each, about 10 seconds. Every pass runs queued
        // main-thread messages so the login reply's callback can fire, and the loop stops once the
        // login screen finishes. If it never finishes, next is still called.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen = next(screen);
        shadowOf(Looper.getMainLooper()).idle();
        show(screen);
    }

    private static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded by name from the started intent, so any screen type works;
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the intent lets the new screen read the extras its predecessor put in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        // Prints one line such as "== Login: text one | text two", listing the texts in tree
        // order.
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first and parent before children. Empty texts are dropped, and buttons count
        // because Button extends TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
