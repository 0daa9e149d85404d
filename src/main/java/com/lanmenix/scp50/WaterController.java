/*
 * Hosts a web page that controls a Bluetooth device through a BluetoothBridge. The page sends
 * commands by navigating to com.lanmenix.h5call URLs whose "paramjson" query holds a JSON object.
 * The WebViewClient intercepts these URLs, flattens the JSON into a string map and dispatches on
 * its "action" key. Most actions are forwarded to the bridge picked in onCreate from the intent's
 * "Type" extra. Every answer, whether from an action, the scanner, the Bluetooth-enable prompt or
 * a permission request, goes back to the page through bleBridge.callJs as a status, data, message
 * and the name of a JS callback.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import app.bluetooth.BleNativeBridge;
import app.bluetooth.BluetoothBridge;
import app.bluetooth.ValveHandler;
import app.core.ActivityHelper;
import app.device.AppSettings;

import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控水器Web页面
 */

public class WaterController extends BaseActivity implements View.OnClickListener{

    /**
     * Loads the page from the "Url" extra and is handed to the bridge, which uses it to call back
     * into the page.
     */
    private WebView webView;
    /**
     * Assigned only in initBridge; every action except toggleNavTool, openScan and closeWin goes
     * through it.
     */
    private BluetoothBridge bleBridge;
    private ImageButton scanButton;

    //校验当前位置信息
    private void checkLocation() {
        // The AppSettings flag limits this check to the first opening, so the warning dialog
        // appears at most once.
        if(!AppSettings.hasGpsStatusPrompt()) {
            ActivityHelper activityHelper = new ActivityHelper(this);
            if (!activityHelper.isLocationEnabled()) {
                ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.location_not_enable),
                        getString(R.string.location_disable_warning), true);
                dialog.show();
            }

            // Set whether or not the dialog was shown, so a device that had location on at first
            // opening is never warned later.
            AppSettings.setGpsStatusPrompt();
        }
    }
    //检查相机权限
    private boolean checkCameraPermission() {
        // Runtime permissions exist only from API 23; on older systems the camera permission is
        // granted at install.
        if(Build.VERSION.SDK_INT < 23)
            return true;

        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 lands in the else branch of onRequestPermissionsResult, which starts
            // the scanner once the permission is granted.
            this.requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
            return false;
        }

        return true;
    }

    //处理h5页面传过来的消息
    private void handleAction(HashMap<String,String> params) {
        String action = params.get("action");
        if(action == null)
            return;

        String status,msg;
        switch(action) {
            case "toggleNavTool": {
                String value = params.get("Type");
                // Only the exact string "1" shows the button; any other value or a missing Type
                // hides it, and INVISIBLE keeps its layout space.
                scanButton.setVisibility((value != null && value.equals("1")) ? View.VISIBLE : View.INVISIBLE);
                break;
            }
            case "getDeviceStatus":
                // Adds the stored account number to the page's parameters, replacing any AccNum
                // the page sent.
                params.put("AccNum",AppSettings.getAccNum());
                bleBridge.queryDeviceStatus(params);
                break;
            case "openScan":
                openScan();
                break;
            case "checkBluetooth":
                if(bleBridge.isBluetoothEnabled()) {
                    status = "1";
                    msg = getString(R.string.ble_enabled);
                } else {
                    status = "0";
                    msg = getString(R.string.ble_not_enable);
                }
                bleBridge.callJs(status, "", msg, "checkBluetoothCB");
                break;
            case "connectBluetooth": {
                String value = params.get("Type");
                // Any Type other than "1" means disconnect, so the page can drop the link by
                // sending Type "0".
                if(value == null || !value.equals("1")) {
                    bleBridge.close();
                    break;
                }

                String bleId = params.get("BleID");
                // The id must be exactly 12 characters long; any other length is answered with
                // status "0" on sendBleResult.
                if(bleId == null || bleId.length() != 12) {
                    bleBridge.callJs("0", "", getString(R.string.bluetooth_id_error), "sendBleResult");
                    break;
                }

                // Reconnecting to the device that is already connected only reports success; a
                // different id closes the current link first so init starts from a closed bridge.
                if(bleBridge.isConnected()) {
                    String addr = bleBridge.getDeviceId();
                    if(bleId.equals(addr)) {
                        bleBridge.callJs("1", "", getString(R.string.ble_connected), "sendBleResult");
                        break;
                    }

                    bleBridge.close();
                }

                bleBridge.init(WaterController.this, bleId);
                break;
            }
            case "fetchConnectState":
                if(bleBridge.isConnected()) {
                    status = "1";
                    msg = getString(R.string.bluetooth_connected);
                } else {
                    // Disconnected is status "2" here, while checkBluetooth uses "0" for its
                    // negative answer.
                    status = "2";
                    msg = getString(R.string.bluetooth_disconnected);
                }
                bleBridge.callJs(status, "", msg, "connectStateCallback");
                break;

            case "hintBluetooth":
                // onActivityResult treats every request code other than 1 as the answer to this
                // prompt and reports it on hintBluetoothCB.
                bleBridge.requestEnable(this);
                break;
            case "waterWithBluetooth":
                bleBridge.startValve(params);
                break;
            case "fetchTranscationFlow":
                bleBridge.fetchTransactionFlow(params);
                break;
            case "closeWin":
                // Calls super.finish directly, because the overridden finish would only step back
                // in the web history.
                super.finish();
                break;
        }
    }

    //解析h5call消息
    private void handleH5Url(String url) {
        Uri uri = Uri.parse(url);
        String query = uri.getQueryParameter("paramjson");
        try {
            HashMap<String,String> params = parseParams(query);
            handleAction(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //解析param参数
    private HashMap<String,String> parseParams(String args) throws JSONException {
        JSONObject json = new JSONObject(args);
        @SuppressWarnings("unchecked") Iterator<String> keys = json.keys();
        HashMap<String,String> params = new HashMap<>();
        while(keys.hasNext()) {
            String key = keys.next();
            // getString coerces non-string values, so {"Type":1} and {"Type":"1"} both store "1"
            // and pass the equals("1") checks above.
            String value = json.getString(key);
            params.put(key, value);
        }

        return params;
    }

    //打开条码扫描程序
    private void openScan() {
        // When the permission is missing, the scan starts later from onRequestPermissionsResult
        // instead of here.
        if(checkCameraPermission())
            startScanActivity();
    }

    //初始化蓝牙控制类
    private void initBridge(int type) {
        // A "Type" extra matching neither case leaves bleBridge unassigned.
        switch(type) {
            case 100001:
                bleBridge = new BleNativeBridge(webView);
                break;
            case 100002:
                bleBridge = new ValveHandler(webView);
                break;
        }
    }

    //打开条码扫描
    private void startScanActivity() {
        Intent intent = new Intent(WaterController.this, Scan.class);
        // Request code 1 routes the scanner's result to the scan branch of onActivityResult.
        intent.putExtra("data", 1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void finish() {
        // Back presses and finish calls step back through the page history first, and close the
        // activity only when no history is left.
        if(webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanned code comes back in the "data" extra; a null code is reported to sendScanInfo
        // with status "0".
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                String code = data.getStringExtra("data");
                if(code == null)
                    bleBridge.callJs("0", "", getString(R.string.scan_failed), "sendScanInfo");
                else
                    bleBridge.callJs("1", code, getString(R.string.scan_success), "sendScanInfo");
            }
        } else {
            if(resultCode == Activity.RESULT_OK)
                bleBridge.callJs("1", "", getString(R.string.ble_enabled), "hintBluetoothCB");
            else {
                bleBridge.callJs("0", "", getString(R.string.user_refuse_open_ble), "hintBluetoothCB");
            }
        }
    }

    /**
     * Any click handled here opens the scanner, the same path the openScan action takes.
     */
    @Override
    public void onClick(View v) {
        openScan();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_controller);
        setTitleBar("");

        webView = findViewById(R.id.water_controller_web);
        scanButton = findViewById(R.id.title_scan);

        Intent intent = getIntent();
        // Without a "Type" extra, 100001 is used, which selects BleNativeBridge.
        int clientType = intent.getIntExtra("Type", 100001);
        initBridge(clientType);
        final String url = intent.getStringExtra("Url");
        // Without a Url, the bridge exists but the WebView is neither configured nor loaded, and
        // the location check is skipped.
        if(url == null)
            return;
        ActivityHelper.logDebug(url);

        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // JavaScript is required because the page sends commands by navigation and native code
        // answers by calling its functions.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ActivityHelper.logDebug("loading = " + url);
                // Returning true stops the WebView from trying to load the command URL; returning
                // false lets every other URL load normally.
                if (url.startsWith("com.lanmenix.h5call://?")) {
                    handleH5Url(url);
                    return true;
                }

                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title is compared with the URL first given in the intent. A reported title
                // that is part of that URL, as happens for a page without its own title, leaves
                // the title bar unchanged.
                if (!url.contains(title))
                    setTitleBar(title);
            }
        });

        webView.loadUrl(url);
        checkLocation();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the page the link is gone with status "2" before closing the bridge.
        bleBridge.callJs("2", "", getString(R.string.bluetooth_disconnected), "sendBleResult");
        bleBridge.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1006 is forwarded to the bridge; every other code is treated as the camera
        // request made by checkCameraPermission.
        if(requestCode == 1006) {
            bleBridge.onPermissionResult(grantResults);
        } else {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanActivity();
            } else {
                // A denied camera permission is reported to sendScanInfo with status "2".
                bleBridge.callJs("2","", getString(R.string.camera_permission),"sendScanInfo");
            }
        }
    }
}
