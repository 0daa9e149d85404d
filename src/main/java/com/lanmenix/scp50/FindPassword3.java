/*
 * Last step of password reset: checks that both new-password inputs are filled and equal, then
 * resets the password. runRequest first fetches a random number from GetRandomNumber and sends it
 * with the reset. The reset goes through ResetPasswordBySMS with MsgCode when Type is 1, or
 * through ResetAccPassword with QuestionID and Answer otherwise. On success it registers with
 * ObserverHub and opens the success screen, and a later hub update finishes this page.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.listener.ActionListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Observable;
import java.util.Observer;

public class FindPassword3 extends BaseActivity implements ActionListener, View.OnClickListener, Observer {
    private String userId;
    private EditText newPwdInput;
    private EditText againPwdInput;
    private String answer;
    private ActivityHelper requester;
    private String confirmPwd;
    private String questionId;
    private int resetType;
    private String msgCode;

    @Override
    public void onClick(View view) {
        String password = newPwdInput.getText().toString().trim();
        // Stored in a field because runRequest builds the reset parameters from it.
        confirmPwd = againPwdInput.getText().toString().trim();
        // Only trimmed values are compared and sent, so surrounding spaces never reach the
        // password.
        if (password.equals("")) {
            requester.showToast(getString(R.string.empty_new_pwd));
            return;
        } else if (confirmPwd.equals("")) {
            requester.showToast(getString(R.string.input_new_pwd_again));
            return;
        } else if (!password.equals(confirmPwd)) {
            requester.showToast(getString(R.string.different_password));
            return;
        }
        requester.startRequest(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
        // Unregisters itself so the hub no longer holds the finished page.
        observable.deleteObserver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password3);
        newPwdInput = findViewById(R.id.find_password3_new);
        againPwdInput = findViewById(R.id.find_password3_again);
        Intent intent = getIntent();
        requester = new ActivityHelper(this);
        setTitleBar(getResources().getString(R.string.set_password));
        userId = intent.getStringExtra("IDNo");
        //1为短信验证码重置，其余为密保问题重置
        resetType = intent.getIntExtra("Type", 2);
        if (resetType == 1) {
            msgCode = intent.getStringExtra("MsgCode");
        } else {
            questionId = intent.getStringExtra("QuestionID");
            answer = intent.getStringExtra("Answer");
        }
    }

    @Override
    public boolean runRequest(int flag) {
        // The reset is sent only when the random-number request succeeds; a failure of either
        // request returns false.
        boolean result = requester.sendRequest("GetRandomNumber", RequestBuilder.buildGetRandomNumber());
        if (result) {
            // fetchRandomNumber reads the value from the GetRandomNumber response, so it must
            // follow a successful sendRequest.
            String random = requester.fetchRandomNumber();
            String params;
            String method;
            if (resetType == 1) {
                params = RequestBuilder.buildResetBySmsParams(userId, confirmPwd, msgCode, random);
                method = "ResetPasswordBySMS";
            } else {
                params = RequestBuilder.buildResetByAnswerParams(userId, confirmPwd, questionId,
                        answer, random);
                method = "ResetAccPassword";
            }
            result = requester.sendRequest(method, params);
        }
        return result;
    }

    @Override
    public void onFailure(int flag) {
        requester.showLastMessage();
    }

    @Override
    public void onSuccess(int flag) {
        // Registered before the success screen starts, so the hub's later update reaches this
        // page.
        ObserverHub.getInstance().addObserver(this);
        requester.startSuccessActivity(getString(R.string.set_password),
                getString(R.string.set_pwd_success));
    }
}
