/*
 * Handles sign-in with a password, or with a password plus a texted code when SMS verification is
 * on. Click handlers validate input and start numbered requests through ActivityHelper. runRequest
 * does the network work for code 1 (login), 2 (send code) and 3 (version check), and onSuccess or
 * onFailure handle the outcome. A successful login runs a chain of server calls whose results are
 * kept by ActivityHelper and AppSettings for later screens. It then saves the login details and
 * hands routing to ActivityHelper.
 */
package com.lanmenix.scp50;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.core.Crypto;
import app.core.ImageLoader;
import app.core.RequestBuilder;
import app.core.UpdateChecker;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;

public class Login extends BaseActivity implements View.OnClickListener, ActionListener {

    /**
     * This dialog is used only for the login request; the send-code request uses ActivityHelper's
     * own dialog instead.
     */
    private ProgressDialog progressDialog;

    private CircleImage avatar;
    private Button forgetPasswordButton, sendCodeButton;
    private EditText userNameEdit, passwordEdit, msgCodeEdit;

    private ActivityHelper request;
    private String userName, password, msgCode;
    /**
     * "1" is a password-only login and "3" adds the SMS code. initViews resets this value from
     * AppSettings.
     */
    private String loginType = "1";
    private LoginCodeTimer codeTimer;

    /**
     * Locks sendCodeButton for the countdown. onTick shows whole seconds, and onFinish restores
     * the label, colour and enabled state that onSuccess changed.
     */
    private class LoginCodeTimer extends CountDownTimer {
        private LoginCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.get_verification_code);
            sendCodeButton.setTextColor(getResources().getColor(R.color.blue_normal));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String buttonText = String.valueOf(millisUntilFinished / 1000) + "s";
            sendCodeButton.setText(buttonText);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A failed card package request fails the whole login, but a missing card picture does not.
     * The picture is saved only when GetCardPic succeeds, and true is returned either way.
     */
    private boolean loadCardPackages() {
        String paramData = RequestBuilder.buildGetCardPackageInfo(AppSettings.getAccNum());
        if (!request.sendRequest("GetCardPackageInfo", paramData)) {
            return false;
        }
        ArrayList<HashMap<String, String>> cardPackages = new ArrayList<>();
        request.queryTable("GetCardPackageInfo", cardPackages);
        AppSettings.saveCardPackages(cardPackages);

        String defaultCardNumber = AppSettings.getDefaultCard();
        String queryString = RequestBuilder.buildGetCardPic(AppSettings.getAccNum(), defaultCardNumber);
        if (request.sendRequest("GetCardPic", queryString)) {
            String cardPic = request.queryField("GetCardPic", "Pic");
            String picVersion = request.queryField("GetCardPic", "PicVersion");
            AppSettings.saveCardPic(defaultCardNumber, cardPic, picVersion);
        }
        return true;
    }

    private void initViews() {
        avatar = findViewById(R.id.login_picture);
        forgetPasswordButton = findViewById(R.id.login_forget_password);
        userNameEdit = findViewById(R.id.login_usr_name);
        passwordEdit = findViewById(R.id.login_password);
        msgCodeEdit = findViewById(R.id.login_msg_code);
        sendCodeButton = findViewById(R.id.login_send_code);
        LinearLayout msgCodeArea = findViewById(R.id.login_msg_code_area);
        ImageButton serverSettings = findViewById(R.id.login_server_setting);

        // One setting both shows the code field and picks loginType, so the field is visible
        // exactly when attemptLogin requires a code.
        boolean verifyMsg = AppSettings.isMsgCodeVerified();
        msgCodeArea.setVisibility(verifyMsg ? View.VISIBLE : View.GONE);
        loginType = verifyMsg ? "3" : "1";
        if (AppSettings.isOnlyPhoneNum())
            userNameEdit.setHint(getString(R.string.phone));
        userName = AppSettings.getLoginNum();
        // A stored login number is prefilled with the cursor at its end. An empty one is still set
        // as the text, but setSelection is skipped.
        if (userName != null) {
            userNameEdit.setText(userName);
            if (!userName.equals(""))
                userNameEdit.setSelection(userName.length());
        }
        // Shows the photo from whatever GetAccPhoto result ActivityHelper already holds.
        loadAvatar();
        String serverAddress = AppSettings.getServerAddress();
        // Falls back to the built-in server address when the server settings button is hidden or
        // no address is stored. A custom address is kept only when the button is visible and an
        // address is saved.
        if (serverSettings.getVisibility() != View.VISIBLE || serverAddress == null) {
            AppSettings.setServerAddress("http://203.0.113.10:21011/app");
        }
        // Starts the version check (request 3) as soon as the views are set up.
        request.startRequestThread(this, 3);
    }

    /**
     * Called from runRequest(1). Returns false at the first required step that fails, which leads
     * to onFailure(1). AccountLogin comes first, and every later call is keyed by
     * AppSettings.getAccNum(). Card packages and GetAccInfo must also succeed, while the photo and
     * notice fetches are optional.
     */
    private boolean doLogin() {
        String paramData = RequestBuilder.buildGetRandomNumber();
        if (!request.sendRequest("GetRandomNumber", paramData)) {
            return false;
        }

        String random = request.queryField("GetRandomNumber", "Random");
        // Encrypts the password with the fresh random number from the step above.
        String encrypted = Crypto.encryptDes(password, random);

        String phoneModel, strMsgCode, networkType, osVersion, androidId;
        if (loginType.equals("1")) {
            // With loginType "1" the code parameter is sent as "-1"; only type "3" sends the typed
            // code.
            strMsgCode = "-1";
            phoneModel = request.getDeviceModel();
            networkType = request.getNetworkType();
            osVersion = ActivityHelper.getOsVersion();
            androidId = request.getAndroidId();
        } else {
            strMsgCode = msgCode;
            phoneModel = request.getDeviceModel();
            networkType = request.getNetworkType();
            osVersion = ActivityHelper.getOsVersion();
            androidId = request.getAndroidId();
        }
        String version = "5.1.20.0930";
        paramData = RequestBuilder.buildAccountLogin(userName, loginType, encrypted, strMsgCode, phoneModel, version, networkType, osVersion, androidId);
        if (!request.sendRequest("AccountLogin", paramData)) {
            return false;
        }


        if (!loadCardPackages()) {
            return false;
        }

        String queryString = RequestBuilder.buildGetAccInfo(AppSettings.getAccNum());
        if (!request.sendRequest("GetAccInfo", queryString)) {
            return false;
        }

        queryString = RequestBuilder.buildGetAccPhoto(AppSettings.getAccNum());
        if (request.sendRequest("GetAccPhoto", queryString)) {
            String photo = request.queryField("GetAccPhoto", "Photo");
            AppSettings.setUserPhoto(AppSettings.getAccNum(), photo);
        }

        queryString = RequestBuilder.buildGetNotice(AppSettings.getAccNum(), "1", "5");
        // The notice result is never checked, so a failure here does not fail the login.
        request.sendRequest("GetNotice", queryString);
        return true;
    }

    /**
     * Login details are saved before routing. The logged-in flag is set only when routeAfterLogin
     * returns true, but the screen finishes either way.
     */
    private void onLoginSuccess() {
        saveLoginInfo();
        if (request.routeAfterLogin())
            AppSettings.setLoggedIn(true);
        finish();
    }

    /**
     * Checks the user name, then the password, then the code (only for loginType "3"). The first
     * empty field shows its toast and nothing is sent. The trimmed values go into the fields that
     * doLogin reads later.
     */
    private void attemptLogin() {
        userName = userNameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        msgCode = msgCodeEdit.getText().toString().trim();
        if (userName.equals("")) {
            request.showToast(getString(R.string.please_input_user_name));
            return;
        }
        if (password.equals("")) {
            request.showToast(getString(R.string.please_input_password));
            return;
        }
        if (loginType.equals("3") && msgCode.equals("")) {
            request.showToast(getString(R.string.input_msg_code));
            return;
        }
        hideKeyboard();
        showProgress();
        request.startRequestThread(this, 1);
    }

    /**
     * Keeps the raw AccountLogin result together with the login number and type. The password is
     * stored for both current types, and ForceSetPassword later reads it as the old password.
     */
    private void saveLoginInfo() {
        String result = AppSettings.loadRequestResult("AccountLogin");
        AppSettings.setLoginResult(result);
        AppSettings.setLoginNum(userName);
        AppSettings.setLoginType(loginType);
        if (loginType.equals("1") || loginType.equals("3"))
            AppSettings.setPassword(password);
    }

    private void loadAvatar() {
        String photo = request.queryField("GetAccPhoto", "Photo");
        if (photo == null || photo.equals("")) {
            avatar.setImageResource(R.drawable.login_photo);
            return;
        }
        // A photo that fails to decode falls back to a different default image than the no-photo
        // case.
        try {
            Bitmap bitmap = ImageLoader.base64ToBitmap(photo);
            avatar.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            avatar.setImageResource(R.drawable.user_pic);
        }
    }

    /**
     * Creates the dialog once, as indeterminate and cancelable, and reuses it on later attempts.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.login),
                    getString(R.string.waiting), true, true);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public boolean runRequest(int requestCode) {
        boolean success;
        String paramData;
        switch (requestCode) {
            case 1:
                success = doLogin();
                break;
            // Sends the code to userName, which the send-code click has just read from the name
            // field, so the name is used as the phone number.
            case 2:
                paramData = RequestBuilder.buildSendMsgCode(userName);
                success = request.sendRequest("SendMsgCode", paramData);
                break;
            case 3:
                paramData = RequestBuilder.buildGetVersionInfo();
                success = request.sendRequest("GetVersionInfo", paramData);
                break;
            default:
                success = false;
        }
        return success;
    }

    @Override
    public void onFailure(int requestCode) {
        // A failed version check (request 3) has no case here and is ignored.
        switch (requestCode) {
            case 1:
                request.showLastMessage();
                dismissProgress();
                break;
            case 2:
                request.dismissProgressDialog();

                request.showLastMessage();
                break;
        }
    }

    @Override
    public void onSuccess(int requestCode) {
        switch (requestCode) {
            case 1:
                // The dialog is dismissed after onLoginSuccess runs, and onDestroy dismisses it
                // again if it is still showing.
                onLoginSuccess();
                dismissProgress();
                break;
            case 2:
                request.dismissProgressDialog();

                request.showToast(getString(R.string.code_sent));
                // Locks the send button before starting the countdown. LoginCodeTimer.onFinish
                // undoes these two changes and restores the label.
                sendCodeButton.setEnabled(false);
                sendCodeButton.setTextColor(getResources().getColor(R.color.hint_color));
                codeTimer.start();
                break;
            case 3:
                // UpdateChecker runs only after a successful version request.
                UpdateChecker checker = new UpdateChecker(this);
                checker.checkUpdate();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the exit broadcast instead of returning to an earlier screen.
        request.sendExitBroadcast();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.login_bt:
                attemptLogin();
                break;
            case R.id.login_forget_password:
                userName = userNameEdit.getText().toString().trim();
                intent = new Intent(this, FindPassword1.class);
                // The typed name is passed as IDNo, so recovery starts with whatever is in the
                // field, even an empty string.
                intent.putExtra("IDNo", userName);
                startActivity(intent);
                break;
            case R.id.login_send_code:
                userName = userNameEdit.getText().toString().trim();
                if (userName.equals("")) {
                    request.showToast(getString(R.string.input_phone_num));
                    return;
                }
                request.showProgressDialog();
                request.startRequestThread(this, 2);
                break;
            case R.id.login_server_setting:
                intent = new Intent(this, ServerSetting.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        request = new ActivityHelper(this);
        initViews();
        forgetPasswordButton.setOnClickListener(this);

        // Runs for 60000 ms in 1000 ms steps. The first tick can already read 59s, because a few
        // milliseconds pass before it runs.
        codeTimer = new LoginCodeTimer(60000, 1000);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and the timer cancelled before super.onDestroy(), so neither
        // outlives the window or touches the views afterwards.
        dismissProgress();
        codeTimer.cancel();
        super.onDestroy();
    }
}
