/*
 * Drives the app lock through Robolectric: a user logs in, turns on the fingerprint and gesture
 * switches on the unlock settings screen, sets a gesture, then leaves the app and returns to see
 * which lock screen is started. Steps must run in this order: log in, set the switches, then
 * simulate Home and return. Each return reads the lock screen's intent from the application's
 * queue of started activities.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// 应用的锁: 登录后离开应用再回来, 先验证手势或指纹
public class AppLockTest extends ScreenTestBase {

    // 登录后停在解锁设置页 (已 finish 的登录页由这里走完生命周期)
    private ActivityController<UnlockSetting> loggedInAtUnlockSetting() {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        type(login.get(), R.id.login_usr_name, "zhangsan");
        type(login.get(), R.id.login_password, "123456");
        click(login.get(), R.id.login_bt);
        waitForRequests();
        // The login screen has already finished after logging in; running it through pause, stop
        // and destroy completes its lifecycle before the settings screen is built.
        login.pause().stop().destroy();
        return Robolectric.buildActivity(UnlockSetting.class).setup();
    }

    // 按 Home 离开, 再回到应用; 返回应用这时打开的锁屏
    private static Intent leaveAndComeBack(ActivityController<?> screen) {
        screen.pause().stop();
        screen.restart().resume();
        waitForRequests();
        // Taking the next started activity removes it from the queue, so a later call sees only
        // the lock screen opened by that later return.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // 在手势板上依次划过这些点
    private static void draw(View pad, int... points) {
        // The 3x3 grid is a square on the pad's shorter side, centred; for a 300 by 600 pad, cell
        // is 100, left 0 and top 150, so point 5 (column 2, row 1) is touched at 250, 300.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        float left = (pad.getWidth() - 3 * cell) / 2;
        float top = (pad.getHeight() - 3 * cell) / 2;
        // Runs points.length + 1 times: DOWN on the first point, MOVE on each later point, and a
        // final UP on the last point, whose index is clamped by Math.min.
        for (int i = 0; i <= points.length; i++) {
            int p = points[Math.min(i, points.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + cell * (p % 3 + 0.5f), top + cell * (p / 3 + 0.5f), 0));
        }
    }

    // 回到应用: 手势优先, 其次指纹; 在指纹验证页按返回关闭应用的每个页面
    @Test
    public void comingBackOpensTheLockScreenAndBackThereClosesTheApp() {
        ActivityController<UnlockSetting> unlock = loggedInAtUnlockSetting();
        click(unlock.get(), R.id.unlock_setting_finger_switch);
        click(unlock.get(), R.id.unlock_setting_shape_switch);
        ActivityController<ShapeLocker> set =
                Robolectric.buildActivity(ShapeLocker.class, shadowOf(unlock.get()).getNextStartedActivity()).setup();
        // The same pattern, top row then the middle right point, is drawn twice before the setting
        // screen is destroyed.
        draw(set.get().findViewById(R.id.shape_locker_view), 0, 1, 2, 5);
        draw(set.get().findViewById(R.id.shape_locker_view), 0, 1, 2, 5);
        set.pause().stop().destroy();
        Intent lock = leaveAndComeBack(unlock);
        assertEquals(ShapeLocker.class.getName(), lock.getComponent().getClassName());
        assertEquals(3, lock.getIntExtra("isModify", 0));

        // Turning the gesture off leaves only the fingerprint switch on, so the next return opens
        // the fingerprint check instead.
        click(unlock.get(), R.id.unlock_setting_shape_switch);
        lock = leaveAndComeBack(unlock);
        assertEquals(FingerprintVerify.class.getName(), lock.getComponent().getClassName());
        Activity verify = Robolectric.buildActivity(FingerprintVerify.class, lock).setup().get();
        verify.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();    // 广播经主线程送达
        // Back on the verify screen must finish the settings screen as well as itself.
        assertTrue(verify.isFinishing() && unlock.get().isFinishing());
    }
}
