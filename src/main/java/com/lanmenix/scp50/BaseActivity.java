/*
 * Shared base for the app's screens. onCreate styles the window, and attachBaseContext wraps the
 * context through LocaleHelper. Subclasses get helpers for the title bar, the keyboard, a
 * fingerprint check and a password popup. The popup field is shared by showPasswordDialog,
 * showPasswordDialogWithCallback and dismissPopup, so only one popup is tracked at a time.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.auth.AuthCallback;
import app.auth.BiometricHelper;
import app.core.LocaleHelper;
import app.listener.PasswordCallback;
import app.listener.RequestCallback;

import com.lanmenix.popwindow.PasswordPopup;
import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * <p>存放公用的方法，其它Activity继承该类</p>
 */
@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity {
    /**
     * Holds the last popup shown. It stays non-null after it is dismissed, which is why every use
     * also checks isShowing.
     */
    private PasswordPopup popup;

    /**
     * <p>设置状态栏样式</p>
     */
    private void applyWindowStyle() {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. onCreate calls
        // this method, so every subclass screen gets the flag.
        Window window = getWindow();
        // 防截屏
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            // 把状态栏字体调成深色的
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M是安卓6的版本
                View decoView = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // On Android 6.0 and later, LIGHT_STATUS_BAR draws dark status bar icons so they
                // stay visible on the white bar. Android 5.x gets only the white bar.
                decoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * 包装基础上下文
     *
     * @param newBase 原属性
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before onCreate, so every resource the screen loads comes from
        // the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * <p>隐藏密码弹出框</p>
     */
    public void dismissPopup() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    /**
     * <p>隐藏键盘</p>
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyWindowStyle();
    }

    /**
     * <p>设置标题栏文字</p>
     *
     * @param title 设置的标题文字
     */
    public void setTitleBar(String title) {
        // The layout must contain title_back and title_text, so call this after setContentView.
        // The back button runs onBackPressed.
        ImageButton btnBack = findViewById(R.id.title_back);
        TextView titleText = findViewById(R.id.title_text);
        btnBack.setOnClickListener(new BackClickListener());
        titleText.setText(title);
    }

    /**
     * <p>指纹验证弹出框</p>
     *
     * @param callback 验证结束的回调
     */
    public void showFingerprintDialog(AuthCallback callback) {
        // A new helper is made for each call, and the result of authenticate reaches callback.
        BiometricHelper helper = new BiometricHelper(this, callback);
        helper.authenticate();
    }

    /**
     * <p>密码确认弹出框</p>
     *
     * @param callback 回调
     */
    public void showPasswordDialog(RequestCallback callback) {
        // If a popup is already showing, it is kept and the new callback is ignored. Otherwise a
        // fresh PasswordPopup replaces the field.
        if (popup != null && popup.isShowing()) return;
        popup = new PasswordPopup(this, callback);
    }

    /**
     * <p>密码确认弹出框 带回调监听函数</p>
     *
     * @param callback         回调
     * @param passwordCallback PasswordCallback
     */
    public void showPasswordDialogWithCallback(RequestCallback callback, PasswordCallback passwordCallback) {
        if (popup != null && popup.isShowing()) {
            return;
        }
        popup = new PasswordPopup(this, callback);
        popup.setCallback(passwordCallback);
    }

    /**
     * <p>标题栏返回点击监听</p>
     */
    private class BackClickListener implements View.OnClickListener {
        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }
}
