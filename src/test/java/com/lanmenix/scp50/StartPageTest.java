/*
 * Checks the splash screen's handling of a saved login. With a saved login, it logs in again
 * unprompted, stores the new answer and opens Main. A failed silent login, even one answered after
 * the count-down, shows a ConfirmDialog whose confirm opens Login and leaves the app logged out. A
 * splash closed by Back opens nothing later. Each test first logs in through the helper so that a
 * login is saved, then changes the server's account.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import app.core.ActivityHelper;
import app.device.AppSettings;

import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartPageTest extends ScreenTestBase {

    /**
     * The helper's login counts as one, so 2 means the splash sent exactly one login of its own.
     */
    private long logins() {
        return server.calls().stream().filter(c -> c.api.equals("AccountLogin")).count();
    }

    // 保存着登录: 启动页静默重新登录, 存下新的登录结果, 进入主页
    @Test
    public void storedLoginLogsInAgainSilentlyAndOpensMain() {
        logIn("zhangsan", "123456");
        server.state().account("10001").set("AccName", "张三丰");
        StartPage startPage = start(StartPage.class);
        waitForRequests();
        runFor(3000);
        assertEquals(2, logins());
        // The value is read back from what the app stored, so it shows that the silent login's
        // answer replaced the first login's.
        assertEquals("张三丰", new ActivityHelper(startPage).queryField("AccountLogin", "AccName"));
        assertEquals("Main", startedScreen(startPage));
        assertTrue(startPage.isFinishing());
    }

    // 保存的登录失败 (密码已在别处修改): 提示登录失败, 确认后去登录页
    @Test
    public void storedLoginThatFailsAsksToLogInAgain() {
        logIn("zhangsan", "123456");
        server.state().account("10001").set("Password", "654321");
        StartPage startPage = start(StartPage.class);
        waitForRequests();
        runFor(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertEquals(2, logins());
        dialog.findViewById(R.id.confirm_dialog_confirm).performClick();
        assertEquals("Login", startedScreen(startPage));
        assertFalse(AppSettings.isLoggedIn());
    }

    // 网络慢: 倒计时到点时静默登录还没有结果, 等失败的结果到了再提示, 不进主页
    @Test
    public void storedLoginThatFailsAfterTheSplashEndsStillAsksToLogInAgain() {
        logIn("zhangsan", "123456");
        server.state().account("10001").set("Password", "654321");
        StartPage startPage;
        // While this lock on the server state is held, the server cannot answer, so the 3000 ms
        // count-down ends before the login result arrives.
        synchronized (server.state()) {     // 服务器这时还答不了
            startPage = start(StartPage.class);
            runFor(3000);
        }
        waitForRequests();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertFalse(startPage.isFinishing());
    }

    // 倒计时中按返回: 启动页关闭, 倒计时不再打开登录页
    @Test
    public void backDuringTheSplashOpensNothingLater() {
        ActivityController<StartPage> splash = Robolectric.buildActivity(StartPage.class).setup();
        waitForRequests();
        splash.get().onBackPressed();
        // The screen is destroyed before the clock runs on, so the check covers a timer outliving
        // its screen.
        splash.pause().stop().destroy();
        runFor(3000);
        assertNull(startedScreen(splash.get()));
    }
}
