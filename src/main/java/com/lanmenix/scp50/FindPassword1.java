/*
 * First step of password recovery: reads an ID number and picks how to recover it. When the stored
 * GetSysParams response has IsSMSEnable "1", it asks GetAccPhoneNum for that user. Success opens
 * FindPwdBySMS, failure falls back to FindPwdByQuestion, and without SMS the question page opens
 * directly. After starting the next page it registers with ObserverHub, whose update finishes this
 * screen, and onDestroy unregisters it.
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

public class FindPassword1 extends BaseActivity implements View.OnClickListener, Observer, ActionListener {
    private EditText idInput;
    private String userId;
    private ActivityHelper requester;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.find_password1_clear) {
            idInput.setText("");
        } else  {
            String nextName = idInput.getText().toString().trim();
            if (nextName.equals("")) {
                requester.showToast(getString(R.string.please_input_user_name));
                return;
            }
            // Reads the earlier GetSysParams response held by requester; no request is sent for it
            // here.
            String smsEnable = requester.queryField("GetSysParams", "IsSMSEnable");
            if (smsEnable != null && smsEnable.equals("1")) {
                requester.showProgressDialog();
                // Kept in a field because runRequest and the callbacks read it.
                userId = nextName;
                requester.startRequestThread(this, 0);
            } else {
                Intent intent = new Intent(this, FindPwdByQuestion.class);
                intent.putExtra("IDNo", nextName);
                startActivity(intent);
                // Registered after the next page starts, so a later hub notification also closes
                // this page.
                ObserverHub.getInstance().addObserver(this);
            }
        }

    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password1);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.find_password));
        idInput = findViewById(R.id.find_password1_id);
        String name = getIntent().getStringExtra("IDNo");
        if (name != null) {
            idInput.setText(name.trim());
            idInput.setSelection(idInput.length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开时不再让通知中心留着本页
        ObserverHub.getInstance().deleteObserver(this);
    }

    @Override
    public boolean runRequest(int flag) {
        // The flag is ignored, since 0 is the only one started here.
        return requester.sendRequest("GetAccPhoneNum", RequestBuilder.buildAccPhoneNumParams(userId));
    }

    @Override
    public void onFailure(int flag) {
        requester.dismissProgressDialog();
        // The failure message is not shown; any failed lookup leads to the question page with
        // IsSMSEnable set to false.
        Intent intent = new Intent(this, FindPwdByQuestion.class);
        intent.putExtra("IDNo", userId);
        intent.putExtra("IsSMSEnable", false);
        startActivity(intent);
        ObserverHub.getInstance().addObserver(this);
    }

    @Override
    public void onSuccess(int flag) {
        requester.dismissProgressDialog();
        Intent intent = new Intent(this, FindPwdBySMS.class);
        intent.putExtra("IDNo", userId);
        startActivity(intent);
        ObserverHub.getInstance().addObserver(this);
    }
}
