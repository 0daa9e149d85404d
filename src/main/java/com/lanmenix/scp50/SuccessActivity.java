/*
 * Screen that shows the result of a successful operation: a title, a message and an optional
 * prompt, unit and value block, all read from intent extras. Both on-screen back controls and the
 * system back key call ObserverHub.notifyFinish(this). Through FinishListener.onFinish this screen
 * then closes itself, while screens such as SignBankCard registered as observers close through
 * update.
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

//本类处理操作成功结果显示界面
public class SuccessActivity extends BaseActivity implements View.OnClickListener, FinishListener {
    private void showInfo(Intent intent) {
        // The key is spelled "Promt", so senders must use that spelling. Without it, the info
        // block keeps the visibility from the layout.
        String prompt = intent.getStringExtra("Promt");
        if (prompt != null) {
            this.findViewById(R.id.success_info).setVisibility(View.VISIBLE);
            String unit = intent.getStringExtra("Unit");
            String value = intent.getStringExtra("Value");
            TextView promptView = this.findViewById(R.id.success_info_promt);
            TextView msgView = this.findViewById(R.id.success_info_msg);
            TextView valueView = this.findViewById(R.id.success_info_value);
            promptView.setText(prompt);
            msgView.setText(unit);
            valueView.setText(value);
        }
    }
    /**
     * The title-bar back text uses the same click handler as the bottom back button.
     */
    public void setTitleAndMsg(String title, String msg) {
        TextView backView = findViewById(R.id.success_title_back);
        TextView titleText = findViewById(R.id.success_title);
        TextView msgView = findViewById(R.id.success_msg);
        titleText.setText(title);
        backView.setOnClickListener(this);
        msgView.setText(msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so observers are still told the result screen is
        // closing.
        ObserverHub.getInstance().notifyFinish(this);
    }

    @Override
    public void onClick(View v) {
        ObserverHub.getInstance().notifyFinish(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success);
        Button backButton = findViewById(R.id.success_back);
        Intent intent = this.getIntent();
        setTitleAndMsg(intent.getStringExtra("Title"), intent.getStringExtra("Msg"));
        backButton.setOnClickListener(this);
        showInfo(intent);
    }

    @Override
    public void onFinish() {
        finish();
    }
}
