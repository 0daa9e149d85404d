/*
 * Holds the app behind a biometric check. onCreate opens the prompt at once and a click reopens
 * it. Success dismisses the dialog and closes this screen, while an error clears the logged-in
 * flag and sends the user to Login.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.auth.AuthCallback;
import app.auth.BiometricHelper;
import app.auth.CancelListener;
import app.device.AppSettings;
import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

public class FingerprintVerify extends BaseActivity implements AuthCallback, CancelListener, View.OnClickListener {
    ActivityHelper request;


    /**
     * 解锁成功后的回调
     */
    @Override
    public void onSucceeded() {
        request.dismissProgressDialog();
        finish();
    }

    @Override
    public void onFailed() {

    }

    /**
     * 取消验证: 留在解锁页 (点击图标再次验证, 返回键退出应用), 指纹解锁仍开着
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onError() {
        request.dismissProgressDialog();
        AppSettings.setLoggedIn(false);
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void showFingerprintDialog(AuthCallback callback) {
        // Each call builds a new BiometricHelper bound to the given callback, with this activity
        // as its cancel listener.
        BiometricHelper fingerPrintHelper = new BiometricHelper(this, callback);
        fingerPrintHelper.setCancelListener(this);
        fingerPrintHelper.authenticate();
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public void onBackPressed() {
        // Back never just finishes this screen; it sends ActivityHelper's exit broadcast instead.
        request.sendExitBroadcast();
    }

    @Override
    public void onClick(View v) {
        showFingerprintDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fingerprint_verify);
        request = new ActivityHelper(this);
        setTitleBar(getString(R.string.unlock));

        showFingerprintDialog(this);
    }
}
