/*
 * Shows a failure title and message taken from the Title and Msg extras. When the title-bar back
 * text, the OK button or the Back key is used, it notifies ObserverHub's finish listeners, and
 * onFinish closes this screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.ObserverHub;
import app.listener.FinishListener;

import com.lanmenix.smartandroid.linglongjituan.R;

public class FailedActivity extends BaseActivity implements View.OnClickListener, FinishListener {

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onClick(View view) {
        ObserverHub.getInstance().notifyFinish(this);
    }

    public void showContent(String title, String msg) {
        TextView backView = findViewById(R.id.failed_title_back);
        TextView titleView = findViewById(R.id.failed_title);
        TextView msgView = findViewById(R.id.failed_msg);
        titleView.setText(title);
        backView.setOnClickListener(this);
        msgView.setText(msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super already finishes this screen; the hub is still notified so other listeners close
        // too.
        ObserverHub.getInstance().notifyFinish(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed);
        Button okBtn = findViewById(R.id.failed_back);
        Intent intent = getIntent();
        showContent(intent.getStringExtra("Title"), intent.getStringExtra("Msg"));
        okBtn.setOnClickListener(this);
    }
}
