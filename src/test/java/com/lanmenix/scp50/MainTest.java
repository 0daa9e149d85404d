/*
 * Tests the main screen: the three tabs and their icons, the toast for an account that expires
 * soon, quitting with a second back press, being sent back to Login after the same account logs in
 * elsewhere, and the update checks Main makes when it starts. Most tests reach Main through
 * openMain, which logs in the first seed account and follows the screen Login started. A test that
 * changes server data must do so before Main is built, because Main reads it in its startup
 * requests.
 */
package com.lanmenix.scp50;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import app.core.Crypto;
import app.core.RequestBuilder;
import app.device.AppSettings;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

public class MainTest extends ScreenTestBase {

    private Main openMain() {
        return (Main) follow(logIn("zhangsan", "123456"));
    }

    /**
     * Reads the drawable resource id the tab icon was created from, via the drawable's shadow;
     * that is how selected and normal icons are told apart.
     */
    private static int icon(TabLayout tabs, int position) {
        return shadowOf(tabs.getTabAt(position).getIcon()).getCreatedFromResId();
    }

    @Test
    public void threeTabsSwitchTheirIconsOnSelection() {
        TabLayout tabs = openMain().findViewById(R.id.main_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(R.drawable.tab_home_selected, icon(tabs, 0));
        assertEquals(R.drawable.tab_bill_normal, icon(tabs, 1));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // Selecting a tab swaps icons: the old tab goes back to its normal drawable and the new
        // one shows its selected drawable.
        assertEquals(R.drawable.tab_home_normal, icon(tabs, 0));
        assertEquals(R.drawable.tab_my_selected, icon(tabs, 2));
    }

    @Test
    public void accountExpiringWithin30DaysIsToldAtStart() {
        // An expiry 10 days from today is inside the 30-day window, so Main's start toast reads
        // the prefix, then 10, then the suffix.
        server.state().account("10001").set("DisableDate", LocalDate.now().plusDays(10).toString());
        Main main = openMain();
        assertEquals(main.getString(R.string.your_account_has) + 10 + main.getString(R.string.day_to_expire), lastToast());
    }

    @Test
    public void secondBackWithinTwoAndAHalfSecondsQuits() {
        Main main = openMain();
        // Both presses show the same toast. The first press only arms the quit; the second one,
        // sent without advancing the clock, finishes Main.
        for (int i = 0; i < 2; i++) {
            assertFalse(main.isFinishing());
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(main.getString(R.string.quit_by_click_again), lastToast());
        }
        assertTrue(main.isFinishing());
    }

    // 同一账户在另一部手机登录后, 主页查到的登录状态不是 1: 回登录页
    @Test
    public void loginEndedElsewhereReturnsToLogin() throws IOException {
        // Set before the splash so the app has loaded LoginStatusTime by the time Main checks its
        // login status.
        server.state().sys().set("LoginStatusTime", "5");
        start(StartPage.class);
        Login login = logIn("zhangsan", "123456");
        // Holds the other phone's session cookie. It is a one-element array so post can replace it
        // between calls.
        String[] cookie = {""};
        // Asks for a random number in the other phone's own session. The regex keeps only the
        // Random element's text, and (?s) lets the dots match across line breaks.
        String random = post("GetRandomNumber", "", cookie).replaceAll("(?s).*<Random>(.*)</Random>.*", "$1");
        // Logs the same account in from another device, with the password DES-encrypted by that
        // random number; this ends the app's session on the server.
        post("AccountLogin", RequestBuilder.buildAccountLogin("zhangsan", "1", Crypto.encryptDes("123456", random),
                "-1", "phone", "5.1.20.0930", "5", "14", "another"), cookie);
        // Main is built only now, so its status query sees the login made elsewhere.
        Main main = (Main) follow(login);
        waitForRequests();
        assertEquals("Login", startedScreen(main));
        assertTrue(main.isFinishing());
        assertFalse(AppSettings.isLoggedIn());
    }

    // 另一部手机的请求, 用它自己的会话
    private String post(String api, String body, String[] cookie) throws IOException {
        // Each call opens a new connection, so these requests never share the app's session.
        HttpURLConnection http = (HttpURLConnection) new URL(server.address() + "/" + api).openConnection();
        http.setDoOutput(true);
        // The first call sends an empty Cookie header, and the server answers with a new session.
        http.setRequestProperty("Cookie", cookie[0]);
        http.getOutputStream().write(body.getBytes(UTF_8));
        // Keeps only the name=value part of Set-Cookie so the next call continues the same
        // session.
        cookie[0] = http.getHeaderField("Set-Cookie").split(";")[0];
        return new String(http.getInputStream().readAllBytes(), UTF_8);
    }

    // 版本查询的回复没有版本号: 不提示升级, 主页照常
    @Test
    public void versionReplyWithoutVersionOffersNoUpdate() {
        // An empty AppVersion means the version reply carries no version number.
        server.state().sys().set("AppVersion", "");
        Main main = openMain();
        waitForRequests();
        // The check also passes when there is no dialog at all, because instanceof is false for
        // null.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertFalse(main.isFinishing());
    }

    @Test
    public void declinedForcedUpdateClosesMain() {
        Login login = logIn("zhangsan", "123456");
        // Set after login but before Main is built, so only Main's version query sees a forced
        // version.
        server.state().sys().set("AppVersion", "5.1.21.0101").set("ForceVersion", "5.1.21.0101");
        Main main = (Main) follow(login);
        waitForRequests();
        // Declining an update that is forced must close Main.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();    // 取消的回调经主线程消息送达
        assertTrue(main.isFinishing());
    }
}
