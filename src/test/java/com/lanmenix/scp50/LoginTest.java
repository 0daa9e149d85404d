/*
 * Tests the login path: the splash moving on to Login, logging in, the special first screens for a
 * default password or a missing security question, input errors, SMS code login, the
 * forgot-password and server-setting entries, and the update download. Accounts and system
 * parameters come from the stub server, and a test changes them through server.state() before
 * starting the screen that reads them. Results are checked through which screen was started, the
 * last toast, and the values stored in AppSettings.
 */
package com.lanmenix.scp50;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.device.AppSettings;

import com.lanmenix.popwindow.DownloadDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class LoginTest extends ScreenTestBase {

    @Test
    public void splashWithoutStoredLoginGoesToLoginAndLoginOpensMain() {
        StartPage startPage = start(StartPage.class);
        // Waits until the splash has actually asked for GetSysParams, so the 3 seconds below run
        // after the parameters request.
        waitUntil(() -> server.calls().stream().anyMatch(c -> c.api.equals("GetSysParams")));
        runFor(3000);
        assertEquals("Login", startedScreen(startPage));
        // The splash closes itself after starting Login, so back does not return to it.
        assertTrue(startPage.isFinishing());

        Login login = (Login) follow(startPage);
        type(login, R.id.login_usr_name, "zhangsan");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_bt);
        waitUntil(login::isFinishing);
        assertEquals("Main", startedScreen(login));
        // A successful login stores the account number from the reply, the logged-in flag and the
        // plain password in AppSettings. The fingerprint payment in QrCodeTest pays with that
        // stored password.
        assertEquals("10001", AppSettings.getAccNum());
        assertTrue(AppSettings.isLoggedIn());
        assertEquals("123456", AppSettings.getPassword());
        Activity main = follow(login);
        assertEquals(Main.class, main.getClass());
    }

    // 默认密码先去改密码 (还不算登录); 没设密保先去设密保
    @Test
    public void defaultPasswordAndMissingQuestionGoToTheirScreensFirst() {
        Login login = logIn("lisi", "888888");
        assertEquals("ForceSetPassword", startedScreen(login));
        // The screen did get the AccountLogin reply with account 10002, even though the flag below
        // shows the login is not yet counted.
        assertEquals("10002", new ActivityHelper(login).queryField("AccountLogin", "AccNum"));
        assertFalse(AppSettings.isLoggedIn());
        // The second account has a non-default password but no security question, so it counts as
        // logged in before the question screen.
        assertEquals("PwdQuestionSet", startedScreen(logIn("wangwu", "666666")));
        assertTrue(AppSettings.isLoggedIn());
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirMessageAndStay() {
        // With an empty user name the password is not looked at; the user name message comes
        // first.
        Login login = logIn("", "123456");
        assertEquals(login.getString(R.string.please_input_user_name), lastToast());
        type(login, R.id.login_usr_name, "zhangsan");
        // Checks go user name, then password, and only then is a request sent.
        type(login, R.id.login_password, "");
        click(login, R.id.login_bt);
        assertEquals(login.getString(R.string.please_input_password), lastToast());
        type(login, R.id.login_password, "000000");
        click(login, R.id.login_bt);
        // Only the wrong password reaches the server, so only this case waits for requests; the
        // toast shows the server's message text.
        waitForRequests();
        assertEquals("用户名或密码错误", lastToast());
        assertFalse(login.isFinishing());
        // A null result means no screen was started, so the login screen stays.
        assertNull(startedScreen(login));
    }

    // 服务器要短信验证码: 发码后按钮倒计时 60 秒, 用收到的码登录
    @Test
    public void smsCodeLoginSendsTheCodeAndCountsDown() {
        // Setting MsgCode to "1" before StartPage starts means the splash loads the parameter that
        // turns on the SMS code field.
        server.state().sys().set("MsgCode", "1");
        StartPage startPage = start(StartPage.class);
        waitForRequests();
        runFor(3000);
        Login login = (Login) follow(startPage);
        type(login, R.id.login_usr_name, "zhangsan");
        // Sending the code needs only the user name.
        click(login, R.id.login_send_code);
        waitForRequests();
        assertEquals(login.getString(R.string.code_sent), lastToast());
        TextView send = login.findViewById(R.id.login_send_code);
        runFor(1000);
        // One second after sending, the button is disabled and counting down; the pattern accepts
        // anything from "50s" to "59s".
        assertTrue(!send.isEnabled() && send.getText().toString().matches("5\\ds"));
        runFor(60000);
        // After another 60 seconds the countdown is over and the button can be pressed again.
        assertTrue(send.isEnabled());
        type(login, R.id.login_password, "123456");
        // The code the stub server issued is read back from account 10001's record.
        type(login, R.id.login_msg_code, server.state().account("10001").s("MsgCode"));
        click(login, R.id.login_bt);
        waitForRequests();
        assertEquals("Main", startedScreen(login));
    }

    // 忘记密码带上用户名; 服务器设置: 空地址有提示, 保存时补 http:// 去掉末尾的 /
    @Test
    public void forgotPasswordAndServerSettingEntries() {
        // Started directly without the splash, so no system parameters were loaded first.
        Login login = start(Login.class);
        type(login, R.id.login_usr_name, "zhangsan");
        click(login, R.id.login_forget_password);
        // The forgot-password screen receives the typed user name in the "IDNo" extra.
        assertEquals("zhangsan", follow(login).getIntent().getStringExtra("IDNo"));
        click(login, R.id.login_server_setting);
        ServerSetting setting = (ServerSetting) follow(login);
        type(setting, R.id.server_setting_address, "");
        // An empty address shows a toast and leaves the setting screen open.
        click(setting, R.id.server_setting_confirm);
        assertEquals("请输入服务地址", lastToast());
        type(setting, R.id.server_setting_address, "127.0.0.1:" + server.port() + "/app/");
        click(setting, R.id.server_setting_confirm);
        // The saved address is still the stub server, so later requests in this test keep working.
        assertTrue(setting.isFinishing());
        assertEquals("http://127.0.0.1:" + server.port() + "/app", AppSettings.getServerAddress());
    }

    // 有新版本: 确认后下载服务器给出的安装包, 再打开安装界面
    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // With this AppVersion in the version reply, Login shows a confirm dialog offering the
        // update.
        server.state().sys().set("AppVersion", "5.1.21.0101");
        Login login = start(Login.class);
        waitForRequests();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_confirm).performClick();
        // Confirming replaces the confirm dialog with a DownloadDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        waitForRequests();
        // Once the download ends, the app starts an install intent with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(login).getNextStartedActivity().getType());
        String apk = new String(Files.readAllBytes(new File(login.getCacheDir(), "update.apk").toPath()), UTF_8);
        // The file is saved as update.apk in the cache dir. Its text starts with the name and
        // version line the stub serves and is longer than 10000 characters, which shows the whole
        // body was written.
        assertTrue(apk.startsWith("scp50 5.1.21.0101\n") && apk.length() > 10000);
    }
}
