/*
 * Changes the account password in two server steps and stores the new password locally on success.
 * onClick trims and checks the old and new passwords and compares the new one with the
 * confirmation before it starts the request. runRequest first asks GetRandomNumber for a random
 * number and only then sends ModifyAccPassword with the account, both passwords and that number.
 * On success the new password is saved through AppSettings, the activity registers with
 * ObserverHub, and update closes it when notified.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Observable;
import java.util.Observer;

public class ModifyPassword extends BaseActivity implements View.OnClickListener,
        ActionListener, Observer {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmInput;
    private ActivityHelper requester;
    /**
     * Both passwords are set by onClick and read by runRequest and onSuccess, so they must be
     * filled in before the request starts.
     */
    private String oldPassword;
    private String newPassword;

    @Override
    public void onFailure(int requestId) {
        requester.showLastMessage();
    }

    @Override
    public void onSuccess(int requestId) {
        // Stored only after the server accepted the change, so a failed request keeps the
        // previously saved password.
        AppSettings.setPassword(newPassword);
        ObserverHub hub = ObserverHub.getInstance();
        hub.addObserver(this);
        requester.startSuccessActivity(
                getString(R.string.modify_result),
                getString(R.string.modify_password_success));
    }

    @Override
    public void onClick(View view) {
        oldPassword = oldPasswordInput.getText().toString().trim();
        newPassword = newPasswordInput.getText().toString().trim();
        String confirmPwd = confirmInput.getText().toString();
        if (oldPassword.equals("")) {
            requester.showToast(getString(R.string.empty_original_pwd));
            return;
        }
        if (newPassword.equals("")) {
            requester.showToast(getString(R.string.empty_new_pwd));
            return;
        }
        if (!newPassword.equals(confirmPwd)) {
            Toast.makeText(this, getString(R.string.different_password),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // No progress dialog is shown here, and onFailure only shows the last message.
        requester.startRequest(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.modify_password));
        oldPasswordInput = findViewById(R.id.modify_password_old);
        newPasswordInput = findViewById(R.id.modify_password_new);
        confirmInput = findViewById(R.id.modify_password_confirm);
        Button completeButton = findViewById(R.id.modify_password_complete);
        completeButton.setOnClickListener(this);
    }

    @Override
    public boolean runRequest(int requestId) {
        String params = RequestBuilder.buildGetRandomNumber();
        // The random number is fetched first. If that call fails, the change is never sent and
        // false is returned.
        boolean isSuccess = requester.sendRequest("GetRandomNumber", params);
        if (isSuccess) {
            // Called only after GetRandomNumber succeeded; its result goes into the change
            // request.
            String randomNumber = requester.fetchRandomNumber();
            params = RequestBuilder.buildModifyAccPassword(AppSettings.getAccNum(),
                    oldPassword, newPassword, randomNumber);
            isSuccess = requester.sendRequest("ModifyAccPassword", params);
        }
        return isSuccess;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Runs when ObserverHub notifies after onSuccess registered this activity.
        finish();
    }

}
