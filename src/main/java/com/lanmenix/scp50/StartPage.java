/*
 * Splash screen that runs a single 3-second timer while it fetches system parameters and, for a
 * user already logged in, silently logs in again, then opens Main, Login or a failure dialog.
 * onCreate starts the timer and request 2. runRequest(2) fetches GetSysParams and, when needLogin
 * is set, checkAccountType may mark a failure and start request 1, which runs tryLogin. onSuccess
 * and onFailure call onLoginDone. If the timer already ended while waiting, onLoginDone replays
 * onFinish. The flags needLogin, loginFailed, loginDone and splashOver together decide where the
 * user goes.
 */
package com.lanmenix.scp50;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import app.listener.ActionListener;
import app.core.RequestBuilder;
import app.core.Crypto;
import app.core.ActivityHelper;
import app.device.AppSettings;

import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

//本类是启动页面，启动倒计时，之后
//判断需不需要登陆并显示登陆界面/主界面。
public class StartPage extends BaseActivity implements ActionListener {
    private ActivityHelper presenter;
    private boolean needLogin = false, loginFailed = false;
    // 倒计时结束时静默登录还没有结果 (网络慢): 等结果到了再决定去向
    private boolean loginDone = false, splashOver = false;
    /**
     * Kept in a field so onLoginDone can run onFinish again and onDestroy can cancel it.
     */
    private CountDownTimer countDown;

    //启动倒计时和对话框接口
    private class SplashCountDown extends CountDownTimer implements ConfirmDialog.OnConfirmListener, DialogInterface.OnCancelListener {

        //countDown类的构造函数
        private SplashCountDown(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // With a login still pending, the destination is left open; onLoginDone later calls
            // onFinish again once loginDone is true.
            if (needLogin && !loginDone) {
                splashOver = true;
                return;
            }
            if (needLogin) {
                if (loginFailed) {
                    // Confirming goes to Login, while cancelling logs the user out and closes the
                    // splash screen.
                    ConfirmDialog ad = new ConfirmDialog(StartPage.this, getString(R.string.login_failed),
                            getString(R.string.login_failed_prompt));
                    ad.setOnConfirmListener(this);
                    ad.setOnCancelListener(this);
                    ad.show();
                } else {
                    Intent intent = new Intent(StartPage.this, Main.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                goToLogin();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            AppSettings.setLoggedIn(false);
            finish();
        }

        @Override
        public void onConfirm() {
            goToLogin();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    //尝试登陆
    private boolean tryLogin() {
        String password = AppSettings.getPassword();
        String accNo = AppSettings.getLoginNum();
        String getRandomNumberRequest = RequestBuilder.buildGetRandomNumber();
        if (!presenter.sendRequest("GetRandomNumber", getRandomNumberRequest))
            return false;
        // The login password is DES-encrypted with this server random value before being sent.
        String random = presenter.queryField("GetRandomNumber", "Random");
        password = Crypto.encryptDes(password, random);
        String machineType = presenter.getDeviceModel();
        String networkType = presenter.getNetworkType();
        String osVersion = ActivityHelper.getOsVersion();
        String androidId = presenter.getAndroidId();
        String loginRequest = RequestBuilder.buildAccountLogin(accNo, "1", password, "-1", machineType, "5.1.20.0930", networkType, osVersion, androidId);
        boolean result = presenter.sendRequest("AccountLogin", loginRequest);
        String getAccRequest = RequestBuilder.buildGetAccInfo(AppSettings.getAccNum());
        // Account info is requested after login, and its result does not affect the return value,
        // which reflects only AccountLogin.
        presenter.sendRequest("GetAccInfo", getAccRequest);

        return result;
    }

    //判断登陆类型
    private void checkAccountType(boolean isSCP) {
        String type = AppSettings.getLoginType();
        if (isSCP) {
            // When the parameter fetch succeeded, the stored login type must be "3" if the message
            // code was verified and "1" otherwise; any mismatch marks the login as failed.
            String property = AppSettings.isMsgCodeVerified() ? "3" : "1";
            if (!type.equals(property))
                loginFailed = true;

        }
        // Only login type "1" runs the silent login, request 1. For other types, onSuccess(2)
        // counts as the login result.
        if(type.equals("1"))
            presenter.startRequestThread(this,1);
    }

    //获取系统参数
    private boolean syncSysParams() {
        String getSysParamsRequest = RequestBuilder.buildSysParamsRequest();
        boolean result = presenter.sendRequest("GetSysParams", getSysParamsRequest);
        if (result) {
            // The three GetSysParams fields are saved only when the request succeeded.
            AppSettings.saveLoginInfo(presenter.queryField("GetSysParams", "OnlyPhoneNum"),
                    presenter.queryField("GetSysParams", "MsgCode"),
                    presenter.queryField("GetSysParams", "LoginStatusTime"));
        }
        return result;
    }

    //转到登陆页面
    private void goToLogin() {
        AppSettings.setLoggedIn(false);
        Intent intent = new Intent(StartPage.this, Login.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailure(int requestCode) {
        // Only the silent login sets flags here. A failure is marked only when the stored login
        // code is "0"; with any other code, onLoginDone leads to Main.
        if (requestCode != 1)
            return;
        if (AppSettings.getLoginCode().equals("0"))
            loginFailed = true;
        onLoginDone();
    }

    @Override
    public void onSuccess(int requestCode) {
        if (requestCode == 1) {
            // The raw AccountLogin response is saved before the destination is decided.
            String responseText = AppSettings.loadRequestResult("AccountLogin");
            AppSettings.setLoginResult(responseText);
        }
        // 登录类型不是 1 时没有静默登录, 系统参数到了就算有了结果
        if (requestCode == 1 || !"1".equals(AppSettings.getLoginType()))
            onLoginDone();
    }

    //登录有了结果; 倒计时已结束 (页面还在) 时现在决定去向
    private void onLoginDone() {
        loginDone = true;
        // isFinishing() keeps a screen that is already closing from opening another one.
        if (splashOver && !isFinishing())
            countDown.onFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_page);
        presenter = new ActivityHelper(this);
        // The interval equals the duration, so the timer acts as a single 3-second delay.
        countDown = new SplashCountDown(3000, 3000);
        countDown.start();
        // Set before request 2 starts, because runRequest(2) reads it.
        needLogin = AppSettings.isLoggedIn();
        presenter.startRequestThread(this, 2);
    }

    @Override
    public boolean runRequest(int requestCode) {
        boolean result;
        if (requestCode == 1)
            return tryLogin();
        else {
            result = syncSysParams();
            if (needLogin) {
                checkAccountType(result);
            }
        }
        // Request 2 reports success even when the parameter fetch failed.
        return true;
    }

    @Override
    protected void onDestroy() {
        // 返回或销毁时停下倒计时, 不再从已关闭的页面打开别的页面
        countDown.cancel();
        super.onDestroy();
    }
}
