/*
 * Sets the account's security question and answer after the user confirms with the login password.
 * Tapping the question field loads the question list once, as request id 2, through the method
 * that onCreate chose from the server version, and then shows the list in a popup; picking an item
 * stores its ID and text. The submit button requires a chosen question and a non-empty answer,
 * then opens the password dialog, and onPasswordInput starts request id 1. That request fetches a
 * random number and sends PasswordProtect with the account, question, answer, login password and
 * random number. Success shows the result screen and closes this one.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.RequestCallback;

import com.lanmenix.popwindow.SimplePopupWindow;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PasswordProtect extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        ActionListener, RequestCallback {

    private TextView questionView;
    private EditText answerInput;
    private ArrayList<HashMap<String, String>> questions;
    private SimplePopupWindow questionPopup;
    private ActivityHelper requester;
    private String questionMethod;
    /**
     * Null until a question is picked in onItemClick; the submit button checks it.
     */
    private String questionId;
    private String questionContent;
    private String answer;
    private String loginPassword;

    private void showQuestionPicker() {
        questionPopup = new SimplePopupWindow(this,
                getString(R.string.choose_question), R.layout.question_item,
                questions, new String[] {"QuestionContent"},
                new int[] {R.id.pop_window_item_text}, this);
        questionPopup.show();
    }

    @Override
    public void onPasswordInput(String loginPwd) {
        // Held for runRequest, which sends it with request id 1.
        loginPassword = loginPwd;
        requester.startRequestThread(this, 1);
    }

    // 请求失败
    @Override
    public void onFailure(int requestId) {
        requester.dismissProgressDialog();
        requester.showLastMessage();
        // A failure of either request also calls dismissPopup.
        dismissPopup();
    }

    // 请求成功
    @Override
    public void onSuccess(int requestId) {
        requester.dismissProgressDialog();
        switch (requestId) {
            case 1:
                dismissPopup();
                requester.startSuccessActivity(
                        getString(R.string.security_setting),
                        getString(R.string.security_setting_success));
                finish();
                break;
            case 2:
                // The response table is read under the same name that the request used, so
                // questionMethod must not change between the send and the read.
                requester.queryTable(questionMethod, questions);
                showQuestionPicker();
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.password_protect_question:
                // The list is fetched only while it is empty; later taps reuse it without a
                // request.
                if (questions.size() == 0) {
                    requester.showProgressDialog();
                    requester.startRequestThread(this, 2);
                } else {
                    showQuestionPicker();
                }
                break;
            case R.id.password_protect_btn:
                // A question must be chosen before the answer is read.
                if (questionId == null) {
                    requester.showToast(getString(R.string.choose_question));
                    return;
                }
                answer = answerInput.getText().toString().trim();
                if (answer.equals("")) {
                    requester.showToast(getString(R.string.please_input_answer));
                    return;
                }
                showPasswordDialog(this); // 输入登录密码弹窗
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_protect);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.security_setting));
        questionView = findViewById(R.id.password_protect_question);
        answerInput = findViewById(R.id.password_protect_answer);
        questions = new ArrayList<>();

        // 按服务端版本选择获取密保问题的接口
        String version = requester.queryField("GetSysParams", "Version");
        // The version is compared part by part as numbers. A missing version selects
        // GetPasswordQuestion. The chosen name is used both as the request and as
        // the response table key.
        questionMethod = version != null
                && ActivityHelper.isVersionAtLeast(version, "5.1.20.0115")
                ? "GetQuestionNew" : "GetPasswordQuestion";
    }

    // 密保问题弹窗项点击
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {
        // position indexes questions directly, which is the same list the popup was built from.
        HashMap<String, String> element = questions.get(position);
        questionContent = element.get("QuestionContent");
        questionId = element.get("QuestionID");
        questionView.setText(questionContent);
        questionPopup.dismiss();
    }

    @Override
    public boolean runRequest(int requestId) {
        String params;
        boolean isSuccess;

        switch (requestId) {
            case 1:
                params = RequestBuilder.buildGetRandomNumber();
                isSuccess = requester.sendRequest("GetRandomNumber", params);
                // If the random number cannot be fetched, PasswordProtect is never sent.
                if (!isSuccess) return isSuccess;
                // fetchRandomNumber supplies the value that goes with this request, right after
                // GetRandomNumber succeeded.
                params = RequestBuilder.buildPasswordProtect(AppSettings.getAccNum(), questionId,
                        questionContent, answer, loginPassword,
                        requester.fetchRandomNumber());
                isSuccess = requester.sendRequest("PasswordProtect", params);
                return isSuccess;
            case 2:
                params = RequestBuilder.buildPasswordQuestionParams();
                // Sends whichever question request onCreate chose; an empty parameter set is built
                // for both.
                isSuccess = requester.sendRequest(questionMethod, params);
                return isSuccess;
            default:
                // Any other id reports failure.
                return false;
        }
    }

}
