/*
 * Bottom-sheet menu of actions on a card. The constructor stores the Listener and whether the card
 * is not the default one. onCreate hides the set-as-default row when the card is already the
 * default. onClick closes the dialog and then forwards a replace or delete click to the Listener,
 * while cancel matches neither branch and only closes.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 卡片操作菜单：设为默认卡（非默认卡时显示）、删除卡、取消
 */
public class OptionPopup extends Dialog implements View.OnClickListener {

    /**
     * Each callback runs after the menu has already been dismissed.
     */
    public interface Listener {
        void onReplaceClick();

        void onDeleteClick();
    }

    private Listener listener;
    /**
     * True when the card is not the default; only then does the set-as-default row stay visible.
     */
    private boolean isOtherCard;

    public OptionPopup(Context context, Listener listener, boolean isOtherCard) {
        super(context);
        this.listener = listener;
        this.isOtherCard = isOtherCard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option_popup);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        View replace = findViewById(R.id.option_popup_replace);
        // 已是默认卡时不显示"设为默认卡"
        if (!isOtherCard) {
            replace.setVisibility(View.GONE);
        }
        // A GONE view receives no clicks, so attaching the listener unconditionally still lets
        // onReplaceClick fire only when the row is shown.
        replace.setOnClickListener(this);
        findViewById(R.id.option_popup_delete).setOnClickListener(this);
        findViewById(R.id.option_popup_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // dismiss runs for every button first, so the cancel button needs no branch of its own.
        dismiss();
        int id = v.getId();
        if (id == R.id.option_popup_replace) {
            listener.onReplaceClick();
        } else if (id == R.id.option_popup_delete) {
            listener.onDeleteClick();
        }
    }
}
