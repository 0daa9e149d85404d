/*
 * Runs the SMS branch of password recovery. It shows the account's masked phone number, asks the
 * server to text a code, and forwards the typed code with the ID number to FindPassword3. A send
 * click starts a background request through ActivityHelper, and the result arrives in onSuccess or
 * onFailure. Success disables the send button, shows the sent prompt and starts a countdown that
 * re-enables the button when it ends. Confirming registers this screen with ObserverHub, and
 * update() finishes it when notified.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Observable;
import java.util.Observer;

public class FindPwdBySMS extends BaseActivity implements View.OnClickListener, Observer, ActionListener {

    private EditText codeEdit;
    private Button sendButton;
    private LinearLayout sentPrompt;

    private ActivityHelper request;
    private String phoneNumber;
    private String idNumber;

    private FindPwdBySmsTimer countDownTimer;

    /**
     * Counts down the resend lock. onTick writes the whole remaining seconds onto the send button,
     * and onFinish restores the button through setCodeButtonState(false).
     */
    private class FindPwdBySmsTimer extends CountDownTimer {
        private FindPwdBySmsTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setCodeButtonState(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59999 ms left shows as 59s.
            long seconds = millisUntilFinished / 1000;
            String buttonText = String.valueOf(seconds) + "s";
            sendButton.setText(buttonText);
        }
    }

    /**
     * true locks the button and greys its text while a code is pending. false unlocks it, colours
     * it blue and puts back the label that onTick overwrote.
     */
    private void setCodeButtonState(boolean isSending) {
        if (isSending) {
            sendButton.setEnabled(false);
            sendButton.setTextColor(getResources().getColor(R.color.hint_color));
        } else {
            sendButton.setEnabled(true);
            sendButton.setTextColor(getResources().getColor(R.color.blue_normal));
            sendButton.setText(getString(R.string.get_verification_code));
        }
    }

    @Override
    public boolean runRequest(int requestCode) {
        boolean success;
        // requestCode is ignored, so every request started here sends a code to the phone number
        // loaded in onCreate.
        String paramData = RequestBuilder.buildSendMsgCode(phoneNumber);
        success = request.sendRequest("SendMsgCode", paramData);

        return success;
    }

    @Override
    public void onFailure(int requestCode) {
        request.dismissProgressDialog();
        request.showLastMessage();
    }

    @Override
    public void onSuccess(int requestCode) {
        request.dismissProgressDialog();
        setCodeButtonState(true);
        sentPrompt.setVisibility(View.VISIBLE);
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_pwd_by_sms_change:
                Intent intent = new Intent(this, FindPwdByQuestion.class);
                intent.putExtra("IDNo", idNumber);
                startActivity(intent);
                finish();
                break;
            case R.id.find_pwd_by_sms_send:
                request.showProgressDialog();
                request.startRequestThread(this, 1);
                // The prompt stays hidden while the request runs and is shown again only from
                // onSuccess.
                sentPrompt.setVisibility(View.INVISIBLE);
                break;
            case R.id.find_pwd_by_sms_confirm:
                String msgCode = codeEdit.getText().toString().trim();
                if (msgCode.equals("")) {
                    request.showToast(getResources().getString(R.string.input_msg_code));
                    return;
                }
                // Registers before opening the next screen so that a later ObserverHub
                // notification reaches update() and closes this one. This activity stays open in
                // the meantime.
                ObserverHub.getInstance().addObserver(this);
                Intent intent1 = new Intent(this, FindPassword3.class);
                intent1.putExtra("IDNo", idNumber);
                intent1.putExtra("MsgCode", msgCode);
                intent1.putExtra("Type", 1);
                startActivity(intent1);
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_pwd_by_sms);

        request = new ActivityHelper(this);
        setTitleBar(getString(R.string.get_verification_code));

        codeEdit = findViewById(R.id.find_pwd_by_sms_code);
        TextView phoneNumView = findViewById(R.id.find_pwd_by_sms_phone_num);
        sendButton = findViewById(R.id.find_pwd_by_sms_send);
        sentPrompt = findViewById(R.id.find_pwd_by_sms_sent_prompt);

        // The phone number comes from the GetAccPhoneNum result that ActivityHelper holds, not
        // from a request made on this screen.
        phoneNumber = request.queryField("GetAccPhoneNum", "Phone");
        // Keeps the first three and last three characters with five asterisks between them. An
        // 11-digit number becomes three digits, *****, three digits.
        String phoneNumNotice = phoneNumber.substring(0, 3) + "*****" + phoneNumber.substring(phoneNumber.length() - 3);
        phoneNumView.setText(phoneNumNotice);
        idNumber = getIntent().getStringExtra("IDNo");

        // Runs for 60100 ms in 1000 ms steps. The extra 100 ms keeps the first tick at 60s even
        // after the few milliseconds that pass before it runs.
        countDownTimer = new FindPwdBySmsTimer(60100, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so no tick touches sendButton after the activity is gone.
        countDownTimer.cancel();
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }
}
