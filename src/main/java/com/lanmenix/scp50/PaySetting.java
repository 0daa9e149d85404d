/*
 * Lets the user switch payment fingerprint on or off, but only after the account password is
 * checked with the server. A click confirms identity in one of two ways: a biometric prompt when
 * payment fingerprint is already enabled and link status is 1, otherwise a password dialog. Either
 * way a password goes into the password field and startRequest is called, and runRequest then
 * sends GetRandomNumber followed by CheckPassword. The checkbox has already flipped itself when
 * the click arrives, so every failure or cancel path flips it back, and only success writes its
 * new state to AppSettings.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import app.auth.AuthCallback;
import app.auth.BiometricHelper;
import app.auth.CancelListener;
import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.PasswordCallback;
import app.listener.RequestCallback;

import com.lanmenix.smartandroid.linglongjituan.R;

public class PaySetting extends BaseActivity
    implements View.OnClickListener, PasswordCallback,
    RequestCallback, AuthCallback, CancelListener, ActionListener {
  private CheckBox switchBox;
  private ActivityHelper client;
  private String password;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pay_setting);
    client = new ActivityHelper(this);
    setTitleBar(getString(R.string.pay_setting));
    switchBox = findViewById(R.id.pay_setting_switch);
    // The box shows as on only when the stored setting is on and link status is 1, so a stored
    // true with any other status appears off.
    switchBox.setChecked(AppSettings.isPayFingerPrintEnabled() && client.getLinkStatus() == 1);
    switchBox.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Link status 0 undoes the flip at once and starts no check.
    if (client.getLinkStatus() == 0) {
      client.showToast(getString(R.string.no_fingerprint));
      switchBox.setChecked(false);
      return;
    }

    if (AppSettings.isPayFingerPrintEnabled() && client.getLinkStatus() == 1) {
      BiometricHelper helper = new BiometricHelper(this, this);
      helper.setCancelListener(this);
      helper.authenticate();
    } else {
      showPasswordDialogWithCallback(this, this);
    }
  }

  /**
   * The second request is sent only if GetRandomNumber succeeded, and the random value from that
   * reply goes into the CheckPassword parameters.
   */
  private boolean verifyPassword(String password) {
    String req = RequestBuilder.buildGetRandomNumber();
    boolean isSuccess = client.sendRequest("GetRandomNumber", req);
    if (isSuccess) {
      String random = client.fetchRandomNumber();
      req = RequestBuilder.checkPasswordParams(AppSettings.getAccNum(), password, random);
      isSuccess = client.sendRequest("CheckPassword", req);
    }
    return isSuccess;
  }

  /**
   * This inverts the box rather than setting a fixed value, which undoes the flip the click made;
   * running it twice for one click would leave the box flipped.
   */
  private void toggleSwitch() {
    switchBox.setChecked(!switchBox.isChecked());
  }

  @Override
  public void onSucceeded() {
    // Biometric success checks the password AppSettings already holds, not a typed one.
    password = AppSettings.getPassword();
    client.startRequest(this);
  }

  @Override
  public void onFailed() {
  }

  @Override
  public void onRetry() {
    toggleSwitch();
  }

  @Override
  public void onCancel() {
    toggleSwitch();
  }

  /**
   * A biometric error falls back to the password dialog instead of reverting the switch.
   */
  @Override
  public void onError() {
    showPasswordDialogWithCallback(this, this);
  }

  @Override
  public void onPasswordInput(String password) {
    this.password = password;
    client.startRequest(this);
  }

  @Override
  public boolean runRequest(int requestCode) {
    return verifyPassword(password);
  }

  @Override
  public void onFailure(int requestCode) {
    dismissPopup();
    client.showLastMessage();
    toggleSwitch();
  }

  @Override
  public void onSuccess(int requestCode) {
    dismissPopup();
    // The password is saved only after the server accepts it, and the switch state recorded is the
    // one the click produced.
    AppSettings.setPassword(password);
    AppSettings.setPayFingerPrint(switchBox.isChecked());
  }
}
