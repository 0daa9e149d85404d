/*
 * Edits the server address stored in AppSettings, fills in a default when none is saved, and
 * normalizes the input on save.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.core.ActivityHelper;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 服务器地址设置
 */

public class ServerSetting extends BaseActivity implements View.OnClickListener {

    private EditText addressEdit;
    private ActivityHelper service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);

        service = new ActivityHelper(this);

        setTitleBar("设置");
        addressEdit = findViewById(R.id.server_setting_address);
        Button saveSetting = findViewById(R.id.server_setting_confirm);

        String serverAddress = AppSettings.getServerAddress();
        if (serverAddress == null || serverAddress.equals("")) {
            addressEdit.setText("http://203.0.113.10:21011/app");
        } else {
            addressEdit.setText(serverAddress);
        }
        // Puts the cursor after the prefilled text.
        addressEdit.setSelection(addressEdit.getText().length());
        saveSetting.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        StringBuilder address = new StringBuilder();
        address.append(addressEdit.getText().toString());
        if (address.toString().equals("")) {
            service.showToast("请输入服务地址");
            return;
        }
        if (!address.toString().startsWith("http://") && !address.toString().startsWith("https://")) {
            address.insert(0, "http://");
        }

        if(address.charAt(address.length()-1) == '/')   // 去除地址尾部的斜杠
        {
            address.deleteCharAt(address.length() - 1);
        }
        AppSettings.setServerAddress(address.toString());
        finish();
    }
}
