/*
 * Password recovery by security question: the user picks a question from a popup, types the
 * answer, and the server checks it before moving on. Questions come from GetPasswordQuestion on
 * the first tap and are cached in questions. CheckPwdAnswer verifies the pair, and success opens
 * FindPassword3 with the ID, question and answer. When the stored GetSysParams response has
 * IsSMSEnable "1", a switch area lets the user look up the phone number and go to FindPwdBySMS
 * instead. Each request shows a progress dialog that both callbacks dismiss.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.listener.ActionListener;

import com.lanmenix.popwindow.SimplePopupWindow;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FindPwdByQuestion extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, Observer, ActionListener {
    private TextView questionView;
    private EditText answerInput;
    private SimplePopupWindow questionPopup;
    private String answer;
    private ArrayList<HashMap<String, String>> questions;
    private ActivityHelper requester;
    /**
     * Null until a question is chosen in onItemClick; submitting without one only shows a toast.
     */
    private String questionId;
    private String userId;

    //请求标识：1校验答案，2获取密保问题，3切换到短信验证
    @Override
    public void onClick(View v) {
        int id = v.getId();
        int request;
        switch (id) {
            case R.id.password_protect_btn:
                if (questionId == null) {
                    requester.showToast(getString(R.string.choose_question));
                    return;
                } else {
                    // An answer of only spaces counts as empty after trim.
                    answer = answerInput.getText().toString().trim();
                    if (answer.equals("")) {
                        requester.showToast(getString(R.string.please_input_answer));
                        return;
                    }
                    requester.showProgressDialog();
                    request = 1;
                }
                break;
            case R.id.password_protect_change:
                requester.showProgressDialog();
                request = 3;
                break;
            case R.id.password_protect_question:
                // The list is fetched only while it is empty; once loaded, later taps reopen the
                // popup without a request. An empty response leaves it empty, so the next tap asks
                // again.
                if (questions.size() != 0) {
                    showQuestionPopup();
                    return;
                } else {
                    requester.showProgressDialog();
                    request = 2;
                }
                break;
            default:
                return;
        }
        // The flag chosen above is handed back to runRequest and to the callbacks.
        requester.startRequestThread(this, request);
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_protect);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.security_question));
        questionView = findViewById(R.id.password_protect_question);
        answerInput = findViewById(R.id.password_protect_answer);
        questions = new ArrayList<>();
        Intent intent = getIntent();
        // The ID from the previous step is sent with the answer check and with the phone-number
        // lookup.
        userId = intent.getStringExtra("IDNo");
        //通过系统参数GetSysParams中的IsSMSEnable判断是否能够使用手机短信获得验证码，如果能够，则显示切换到手机验证码功能。
        String smsEnable = requester.queryField("GetSysParams", "IsSMSEnable");
        if (smsEnable != null && smsEnable.equals("1")) {
            LinearLayout changeArea = findViewById(R.id.password_protect_change_area);
            changeArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean runRequest(int flag) {
        switch (flag) {
            case 1:
                return requester.sendRequest("CheckPwdAnswer",
                        RequestBuilder.buildCheckAnswerParams(userId, questionId, answer));
            case 2:
                return requester.sendRequest("GetPasswordQuestion", RequestBuilder.buildPasswordQuestionParams());
            case 3:
                return requester.sendRequest("GetAccPhoneNum", RequestBuilder.buildAccPhoneNumParams(userId));
            default:
                return false;
        }
    }

    @Override
    public void onFailure(int flag) {
        requester.dismissProgressDialog();
        requester.showLastMessage();
    }

    @Override
    public void onSuccess(int flag) {
        requester.dismissProgressDialog();
        switch (flag) {
            case 1:
                ObserverHub.getInstance().addObserver(this);
                Intent intent = new Intent(this, FindPassword3.class);
                intent.putExtra("IDNo", userId);
                intent.putExtra("QuestionID", questionId);
                intent.putExtra("Answer", answer);
                startActivity(intent);
                break;
            case 2:
                // Fills the cached list from the response before the popup is built from it.
                requester.queryTable("GetPasswordQuestion", questions);
                showQuestionPopup();
                break;
            case 3:
                // intent is declared in case 1, but its scope is the whole switch block, so case 3
                // assigns it.
                intent = new Intent(this, FindPwdBySMS.class);
                intent.putExtra("IDNo", userId);
                startActivity(intent);
                // This page finishes itself when moving to SMS, unlike case 1, which waits for a
                // hub update.
                finish();
                break;
        }
    }

    private void showQuestionPopup() {
        String title = getString(R.string.choose_question);
        // A new popup is built on each call over the current questions list, showing each
        // QuestionContent.
        questionPopup = new SimplePopupWindow(this, title,
                R.layout.question_item, questions, new String[]{"QuestionContent"},
                new int[]{R.id.pop_window_item_text}, this);
        questionPopup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes questions, the list the popup shows, so the chosen row's QuestionID is kept
        // for CheckPwdAnswer.
        String questionContent = questions.get(i).get("QuestionContent");
        questionId = questions.get(i).get("QuestionID");
        questionView.setText(questionContent);
        questionPopup.dismiss();
    }
}
