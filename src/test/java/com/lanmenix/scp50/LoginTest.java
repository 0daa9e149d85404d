package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;

public class LoginTest extends ScreenTestBase {

    private Login loginWith(String user, String password) {
        Login login = start(Login.class);
        type(login, R.id.login_usr_name, user);
        type(login, R.id.login_password, password);
        click(login, R.id.login_bt);
        return login;
    }

    @Test
    public void splashWithoutStoredLoginGoesToLoginAndLoginOpensMain() {
        StartPage startPage = start(StartPage.class);
        waitUntil(() -> server.calls().stream().anyMatch(c -> c.api.equals("GetSysParams")));
        runFor(3000);
        assertEquals("Login", startedScreen(startPage));
        assertTrue(startPage.isFinishing());

        Login login = (Login) follow(startPage);
        type(login, R.id.login_usr_name, "zhangsan");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_bt);
        waitUntil(login::isFinishing);
        assertEquals("Main", startedScreen(login));
        assertEquals("10001", AppSettings.getAccNum());
        assertTrue(AppSettings.isLoggedIn());
        assertEquals("123456", AppSettings.getPassword());
        Activity main = follow(login);
        assertEquals(Main.class, main.getClass());
    }
}
