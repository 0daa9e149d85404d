/*
 * Plain dialog that shows one message, passed in at construction, and closes on its OK button. The
 * text is set in onCreate, so it is fixed from the first show.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 消息提示框：一条消息和确定按钮
 */
public class MessagePopup extends Dialog implements View.OnClickListener {
    private String msg;

    public MessagePopup(Context context, String msg) {
        super(context);
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_popup);
        TextView msgView = findViewById(R.id.message_popup_msg);
        msgView.setText(msg);
        findViewById(R.id.message_popup_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the OK button has this listener, so every click simply closes the dialog.
        dismiss();
    }
}
