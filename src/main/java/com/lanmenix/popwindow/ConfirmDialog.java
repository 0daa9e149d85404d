package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 确认对话框：标题、内容、确定和取消。取消或返回键触发OnCancelListener
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * 点击确定
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    private String title;
    private String msg;
    private String confirmText;
    // 只显示确定按钮（提示信息）
    private boolean singleButton;
    private OnConfirmListener listener;

    public ConfirmDialog(Context context, String title, String msg) {
        super(context);
        this.title = title;
        this.msg = msg;
    }

    public ConfirmDialog(Context context, String title, String msg, String confirmText) {
        this(context, title, msg);
        this.confirmText = confirmText;
    }

    public ConfirmDialog(Context context, String title, String msg, boolean singleButton) {
        this(context, title, msg);
        this.singleButton = singleButton;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);

        TextView titleView = findViewById(R.id.confirm_dialog_title);
        TextView msgView = findViewById(R.id.confirm_dialog_msg);
        TextView confirmView = findViewById(R.id.confirm_dialog_confirm);
        TextView cancelView = findViewById(R.id.confirm_dialog_cancel);
        titleView.setText(title);
        // 内容为空时只显示标题
        if (msg == null || msg.equals("")) {
            msgView.setVisibility(View.GONE);
        } else {
            msgView.setText(msg);
        }
        if (confirmText != null) {
            confirmView.setText(confirmText);
        }
        if (singleButton) {
            cancelView.setVisibility(View.GONE);
            findViewById(R.id.confirm_dialog_divider).setVisibility(View.GONE);
        }
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_dialog_cancel) {
            cancel();
            return;
        }
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }
}
