/*
 * Bottom sheet that asks whether the image should come from the camera or the album. onCreate
 * connects the three buttons to onClick and makes the dialog its own cancel listener. Any close
 * without a choice (cancel button, back key or a touch outside) therefore ends in onCancel, which
 * clears the pending file callback on the optional ImageSourceListener. A choice dismisses the
 * dialog and reports 1 or 2 to the FileChooserListener given at construction. dismiss does not
 * fire onCancel, so clearFileCallback is not called on that path.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.listener.FileChooserListener;
import app.listener.ImageSourceListener;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 图片来源选择：拍照(1)或相册(2)；未选择就关闭时通知ImageSourceListener
 */
public class ImagePickerPopup extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private FileChooserListener chooser;
    private ImageSourceListener listener;

    public ImagePickerPopup(Context context, FileChooserListener chooser) {
        super(context);
        this.chooser = chooser;
    }

    public void setListener(ImageSourceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_picker_popup);
        Window window = getWindow();
        // The transparent background, full width and bottom gravity make the layout show as a
        // sheet along the screen's bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        findViewById(R.id.image_picker_popup_camera).setOnClickListener(this);
        findViewById(R.id.image_picker_popup_album).setOnClickListener(this);
        findViewById(R.id.image_picker_popup_cancel).setOnClickListener(this);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_picker_popup_cancel) {
            // cancel() is used rather than dismiss() so that onCancel runs and the listener learns
            // nothing was picked.
            cancel();
            return;
        }
        dismiss();
        // Only the camera and album buttons reach this point; the camera sends 1 and any other id
        // sends 2.
        chooser.onChoose(id == R.id.image_picker_popup_camera ? 1 : 2);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.clearFileCallback();
        }
    }
}
