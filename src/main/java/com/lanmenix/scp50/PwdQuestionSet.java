/*
 * Sets a security question and answer for the account. Tapping the question field opens a picker
 * built from the question table; when that table is empty, request 2 fetches it first. Picking an
 * item stores its ID and text. The confirm button needs a chosen question and a non-empty answer,
 * then asks for the login password. Request 1 sends GetRandomNumber and then PasswordProtect with
 * the question, answer, password and random value, and on success it opens Main and closes this
 * screen. The server version read in onCreate decides which question request is used.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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

public class PwdQuestionSet extends BaseActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener,
    ActionListener, RequestCallback {
  private TextView questionView;
  private EditText answerInput;
  private SimplePopupWindow questionPopup;
  private ArrayList<HashMap<String, String>> questions;
  private String questionId;
  private ActivityHelper client;
  private String loginPassword;
  private String questionContent;
  private String questionMethod;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.password_protect_btn:
        // questionId stays null until onItemClick runs, so it marks whether a question has been
        // picked.
        if (questionId == null) {
          client.showToast(getString(R.string.choose_question));
        } else if (answerInput.getText().toString().equals("")) {
          client.showToast(getString(R.string.please_input_answer));
        } else {
          showPasswordDialog(this);
        }
        break;
      case R.id.password_protect_question:
        // Tapping the field while the picker is showing closes the picker instead of opening a
        // second one.
        if (questionPopup != null && questionPopup.isShowing()) {
          questionPopup.dismiss();
        } else {
          showQuestionPicker();
        }
        break;
      default:
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.password_protect);
    client = new ActivityHelper(this);
    setTitleBar(getString(R.string.security_setting));
    // This starts from the stored password; onPasswordInput replaces it with the typed one before
    // request 1 runs.
    loginPassword = AppSettings.getPassword();
    questionView = findViewById(R.id.password_protect_question);
    questionView.setOnClickListener(this);
    Button ok = findViewById(R.id.password_protect_btn);
    answerInput = findViewById(R.id.password_protect_answer);
    ok.setOnClickListener(this);
    String version = client.queryField("GetSysParams", "Version");
    // Servers at version 5.1.20.0115 or later use GetQuestionNew, and older servers or a missing
    // Version field use GetPasswordQuestion. The same name is later used to read the reply table.
    if (version != null && ActivityHelper.isVersionAtLeast(version, "5.1.20.0115")) {
      questionMethod = "GetQuestionNew";
    } else {
      questionMethod = "GetPasswordQuestion";
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
    // position indexes questions, the list the current popup was built from, because
    // showQuestionPicker rebuilds the popup after every reload.
    questionContent = questions.get(position).get("QuestionContent");
    questionView.setText(questionContent);
    questionId = questions.get(position).get("QuestionID");
    questionPopup.dismiss();
  }

  @Override
  public boolean runRequest(int requestCode) {
    boolean isSuccess = false;
    String req = null;
    switch (requestCode) {
      // Request 1 goes ahead only if GetRandomNumber succeeds, and the random value from that
      // reply is sent with PasswordProtect.
      case 1:
        req = RequestBuilder.buildGetRandomNumber();
        isSuccess = client.sendRequest("GetRandomNumber", req);
        if (!isSuccess) {
          return false;
        }

        String random = client.fetchRandomNumber();
        req = RequestBuilder.buildPasswordProtect(
            AppSettings.getAccNum(), questionId,
            questionContent, answerInput.getText().toString(),
            loginPassword, random);
        return client.sendRequest("PasswordProtect", req);
      case 2:
        req = RequestBuilder.buildPasswordQuestionParams();
        return client.sendRequest(questionMethod, req);
      default:
    }
    return false;
  }

  @Override
  public void onPasswordInput(String password) {
    loginPassword = password;
    client.startRequestThread(this, 1);
  }

  @Override
  public void onFailure(int requestCode) {
    dismissPopup();
    client.showLastMessage();
    client.dismissProgressDialog();
  }

  @Override
  public void onSuccess(int requestCode) {
    dismissPopup();
    client.dismissProgressDialog();
    switch (requestCode) {
      case 1:
        startActivity(new Intent(this, Main.class));
        finish();
        break;
      case 2:
        // 取到的问题表为空时不再重取 (否则请求无休止), 只提示
        loadQuestions();
        if (questions.size() > 0) {
          // showQuestionPicker reloads the table, finds it non-empty and shows the popup, so it
          // does not start request 2 again.
          showQuestionPicker();
        } else {
          client.showToast(getString(R.string.no_question));
        }
        break;
    }
  }

  private void loadQuestions() {
    // A new list is made on each load, so rows from an earlier reply never remain.
    questions = new ArrayList<>();
    client.queryTable(questionMethod, questions);
  }

  private void showQuestionPicker() {
    loadQuestions();
    if (questions.size() > 0) {
      questionPopup = new SimplePopupWindow(
          this, getString(R.string.choose_question), R.layout.question_item,
          questions, new String[]{"QuestionContent"},
          new int[]{R.id.pop_window_item_text}, this);
      questionPopup.show();
    } else {
      // With an empty table, request 2 fetches the questions, and onSuccess comes back here once
      // rows have arrived.
      client.startRequestThread(this, 2);
    }
  }
}
