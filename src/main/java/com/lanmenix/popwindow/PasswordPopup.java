/*
 * Bottom-sheet password prompt that shows itself as soon as it is constructed, with the soft
 * keyboard requested open. Confirm hands a non-empty password to the RequestCallback but leaves
 * the dialog up, so the caller closes it when its request ends; an empty field only shows a toast.
 * Closing without confirming goes through onCancel and calls onRetry on the PasswordCallback. That
 * callback is set after construction and is skipped while it is still null.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.listener.PasswordCallback;
import app.listener.RequestCallback;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 密码输入框：创建即显示，确定时把密码交给RequestCallback，由界面在请求结束后关闭；
 * 未输入密码关闭时通知PasswordCallback
 */
public class PasswordPopup extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private RequestCallback requestCallback;
    private PasswordCallback passwordCallback;
    private EditText input;

    public PasswordPopup(Context context, RequestCallback callback) {
        super(context);
        requestCallback = callback;
        // requestWindowFeature must come before setContentView; both run in the constructor
        // because it ends by showing the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password_popup);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // Asks for the keyboard to be visible when the window gains focus, so the user can type at
        // once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        input = findViewById(R.id.password_popup_input);
        findViewById(R.id.password_popup_confirm).setOnClickListener(this);
        findViewById(R.id.password_popup_close).setOnClickListener(this);
        setOnCancelListener(this);
        show();
    }

    public void setCallback(PasswordCallback callback) {
        passwordCallback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.password_popup_close) {
            cancel();
            return;
        }
        String password = input.getText().toString();
        // An empty field keeps the dialog open with a toast instead of sending a blank password.
        if (password.equals("")) {
            Toast.makeText(getContext(), R.string.please_input_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is not dismissed here; it stays up, with the typed text, while the caller's
        // request runs.
        requestCallback.onPasswordInput(password);
    }

    // 用户关闭（取消按钮、返回键、点击外部）
    @Override
    public void onCancel(DialogInterface dialog) {
        if (passwordCallback != null) {
            passwordCallback.onRetry();
        }
    }
}
