/*
 * Shows the shape and fingerprint unlock switches and saves each choice to AppSettings. The shape
 * switch's checked state drives whether the shape setting entry is shown, through
 * onCheckedChanged. Clicks save the new state, except when the shape switch is turned on with no
 * stored shape key: ShapeLocker is opened instead to create one. A receiver, registered in
 * onCreate and removed in onDestroy, listens for "actionShapeBack" and unchecks the switch if
 * still no key is stored.
 */
package com.lanmenix.scp50;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.device.AppSettings;
import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

public class UnlockSetting extends BaseActivity
implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private CheckBox shapeSwitch;
    private TextView shapeSettingView;
    private ShapeBackReceiver shapeBackReceiver;
    private ActivityHelper fingerprintHelper;

    /**
     * GONE rather than INVISIBLE, so the setting entry takes no layout space while shape unlock is
     * off.
     */
    private void setShapeSettingVisible(boolean visible) {
        shapeSettingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setShapeSettingVisible(isChecked);
    }

    @Override
    public void onClick(View v) {
        Intent shapeSettingIntent;
        switch (v.getId()) {
            case R.id.unlock_setting_shape_switch:
                CheckBox checkBox = (CheckBox) v;
                String shapeKey = AppSettings.getShapeKey();
                boolean shapeMode = checkBox.isChecked();
                // This branch does not save the setting; the switch stays checked until
                // ShapeBackReceiver sees that no key was stored. Turning the switch off always
                // saves false, even with a key stored.
                if (shapeMode && (shapeKey == null || shapeKey.equals(""))) {
                    shapeSettingIntent = new Intent(this, ShapeLocker.class);
                    shapeSettingIntent.putExtra("isModify", 2);
                    startActivity(shapeSettingIntent);
                } else {
                    AppSettings.setUnlockShape(shapeMode);
                }
                break;
            case R.id.unlock_setting_shape_setting:
                shapeSettingIntent = new Intent(this, ShapeLocker.class);
                // isModify 1 opens ShapeLocker from the setting entry; the switch branch above
                // uses 2 when no key exists yet.
                shapeSettingIntent.putExtra("isModify", 1);
                startActivity(shapeSettingIntent);
                break;
            case R.id.unlock_setting_finger_switch:
                CheckBox c = (CheckBox) v;
                // A status of 0 reverts the box and returns before saving, so the stored
                // fingerprint setting is left unchanged.
                if (fingerprintHelper.getLinkStatus() == 0) {
                    fingerprintHelper.showToast(getString(R.string.no_fingerprint));
                    c.setChecked(false);
                    return;
                }
                AppSettings.setUnlockFingerPrint(c.isChecked());
                break;
        }
    }

    class ShapeBackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("actionShapeBack")) {
                String shapeKey = AppSettings.getShapeKey();
                if (shapeKey == null || shapeKey.equals("")) {
                    shapeSwitch.setChecked(false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock_setting);
        fingerprintHelper = new ActivityHelper(this);
        setTitleBar(getString(R.string.unlock_setting));
        CheckBox fingerSwitch = findViewById(R.id.unlock_setting_finger_switch);
        shapeSettingView = findViewById(R.id.unlock_setting_shape_setting);
        fingerSwitch.setOnClickListener(this);
        // A status of -1 hides the switch entirely; for 0 it stays visible but is rejected on
        // click.
        if (fingerprintHelper.getLinkStatus() == -1) {
            fingerSwitch.setVisibility(View.GONE);
        }
        // Shown checked only when the saved setting is on and the status is exactly 1.
        fingerSwitch.setChecked(AppSettings.isUnlockFingerPrintEnabled() && fingerprintHelper.getLinkStatus() == 1);
        shapeSwitch = findViewById(R.id.unlock_setting_shape_switch);
        // The listener is attached before setChecked so that the initial state reaches
        // onCheckedChanged. The explicit call below covers an unchanged state, because
        // setChecked(false) on an unchecked box fires no callback.
        shapeSwitch.setOnCheckedChangeListener(this);
        shapeSwitch.setChecked(AppSettings.isUnlockShapeEnabled());
        setShapeSettingVisible(shapeSwitch.isChecked());
        shapeBackReceiver = new ShapeBackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("actionShapeBack");
        // With a permission argument, only senders holding that permission can deliver this
        // broadcast.
        registerReceiver(shapeBackReceiver, filter, "com.lanmenix.scp5x.permission", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(shapeBackReceiver);
    }
}
