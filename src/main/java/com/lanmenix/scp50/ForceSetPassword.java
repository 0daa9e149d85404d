/*
 * Makes the user replace the stored password. Once the two fields match, a background request
 * fetches a server random number and sends ModifyAccPassword with the saved old password, the new
 * one and that number. On success the new password is saved and the user is marked logged in. The
 * next screen depends on whether security questions are set, and update() finishes the screen when
 * notified.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Observable;
import java.util.Observer;

public class ForceSetPassword extends BaseActivity implements View.OnClickListener, ActionListener, Observer {

    private ActivityHelper request;
    private EditText newPasswordEdit, confirmPasswordEdit;
    private String oldPassword;
    private String newPassword;

    @Override
    public boolean runRequest(int requestCode) {
        boolean success = false;
        String paramData = RequestBuilder.buildGetRandomNumber();
        // The random number is fetched first because ModifyAccPassword is built with it. A failure
        // here returns before any change is sent.
        if (!request.sendRequest("GetRandomNumber", paramData)) {
            return false;
        }

        String randomNumber = request.fetchRandomNumber();
        // Assigning the field means onSuccess stores exactly the value that was sent.
        newPassword = newPasswordEdit.getText().toString().trim();
        paramData = RequestBuilder.buildModifyAccPassword(AppSettings.getAccNum(), oldPassword, newPassword, randomNumber);
        success = request.sendRequest("ModifyAccPassword", paramData);

        return success;
    }

    @Override
    public void onFailure(int requestCode) {
        request.showLastMessage();
    }

    @Override
    public void onSuccess(int requestCode) {
        AppSettings.setPassword(newPassword);
        AppSettings.setLoggedIn(true);
        Intent intent;
        // QuestionSetted from the held AccountLogin result picks the destination: "1" goes to
        // Main, and anything else goes to PwdQuestionSet.
        if (request.queryField("AccountLogin", "QuestionSetted").equals("1"))
            intent = new Intent(this, Main.class);
        else
            intent = new Intent(this, PwdQuestionSet.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // This local shadows the field and is used only for the comparison. Two empty fields count
        // as matching.
        String newPassword = newPasswordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, R.string.different_password, Toast.LENGTH_SHORT).show();
            return;
        }
        request.startRequest(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_acc_password);

        request = new ActivityHelper(this);
        // The old password is read from AppSettings, where Login.saveLoginInfo stores it.
        oldPassword = AppSettings.getPassword();

        setTitleBar(getResources().getString(R.string.modify_password));

        newPasswordEdit = findViewById(R.id.reset_password_new);
        confirmPasswordEdit = findViewById(R.id.reset_password_confirm);
        Button ok = findViewById(R.id.reset_password_commit);
        ok.setOnClickListener(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }
}
