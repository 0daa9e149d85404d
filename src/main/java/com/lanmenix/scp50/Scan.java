/*
 * Runs a camera QR scanner and sends each decoded code on to a follow-up screen. The preview
 * surface's lifecycle drives openCamera, and decoded text arrives in onDecode. onDecode either
 * hands the text back to the caller or checks it with verifyQrCode, which stores the code's
 * comma-separated fields in qrEvent. dispatchByType picks a request type from qrEvent[1],
 * runRequest makes the server calls for that type, and onSuccess opens the transfer, pay or result
 * screen. Every rejection or failure calls restartPreview so scanning resumes.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.core.ActivityHelper;
import app.core.CodeUtil;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.DecodeListener;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.lanmenix.popwindow.MessagePopup;
import com.lanmenix.qr.BeepManager;
import com.lanmenix.qr.CameraManager;
import com.lanmenix.qr.CaptureHandler;
import com.lanmenix.qr.ViewfinderView;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 二维码扫描
 */

public class Scan extends BaseActivity implements
        SurfaceHolder.Callback, DecodeListener, ActionListener, Observer {

    /**
     * Helper for dialogs, toasts, server requests and lookups of stored response fields; one
     * instance per activity.
     */
    private ActivityHelper service;
    /**
     * Exists only while the camera is open: onPause quits and nulls it and openCamera builds it
     * again, so restartPreview posts nothing while it is null.
     */
    private CaptureHandler captureHandler;
    private BeepManager beepManager;
    /**
     * Replaced by a new manager on every onResume, after onPause has closed the previous driver.
     */
    private CameraManager camera;
    private ViewfinderView viewfinderView;

    /**
     * Comma-separated fields of the last verified code; index 1 is the type read by
     * dispatchByType, and the whole array is passed to ScanTransfer and ScanPay.
     */
    private String qrEvent[];
    /**
     * Read from the "data" extra, -1 when absent; value 1 makes onDecode return the text to the
     * caller instead of processing it.
     */
    private int scanMode;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume can open the
     * camera at once or must wait for the surface callback.
     */
    private boolean surfaceReady;

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    /**
     * Opens the driver on the given surface once; a call while it is open returns at once, and a
     * handler is built only if none exists, so repeated calls never stack handlers. Any exception
     * shows a popup and leaves captureHandler unset.
     */
    private void openCamera(SurfaceHolder holder) {
        if (camera.isOpen())
            return;
        try {
            camera.openDriver(holder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler("UTF-8", camera, this);
            }
        }
        catch (Exception e) {
            MessagePopup popup = new MessagePopup(this, getString(R.string.open_camera_failed));
            popup.show();
        }
    }

    /**
     * Dismisses any progress dialog, then asks the handler to resume preview 1000 ms later; with
     * no handler only the dialog is dismissed.
     */
    public void restartPreview() {
        service.dismissProgressDialog();
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.scan);

        scanMode = getIntent().getIntExtra("data", -1);
        service = new ActivityHelper(this);

        setTitleBar(getString(R.string.scan));
        // The surface does not exist yet, so onResume registers for surfaceCreated instead of
        // opening the camera.
        surfaceReady = false;
        beepManager = new BeepManager(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewfinderView != null) {
            viewfinderView.close();
        }
        // Clears the shared hub's observer list as a whole, not only this activity's entry.
        ObserverHub.getInstance().deleteObservers();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The handler is quit before the driver closes and is nulled so openCamera builds a new
        // one after resume.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        beepManager.close();
        camera.closeDriver();
        // The callback is removed only while the surface is gone; onResume adds it again in that
        // case, so registrations do not pile up across pause and resume.
        if (!surfaceReady) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        camera = new CameraManager(getApplication());
        SurfaceView scanPreview = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(camera);
        SurfaceHolder surfaceHolder = scanPreview.getHolder();
        // When the surface survived the pause, surfaceCreated will not fire again, so the camera
        // is opened directly; otherwise opening waits for surfaceCreated.
        if (surfaceReady) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        // A restart is posted only if openCamera above already created the handler; on first
        // launch this just dismisses the dialog.
        restartPreview();
    }

    @Override
    public void onDecode(Result value) {
        beepManager.playBeepSoundAndVibrate();
        // ZXing classifies the raw result, and getDisplayResult gives its readable text, which is
        // trimmed before any check.
        ParsedResult result = ResultParser.parseResult(value);
        String resultString = result.getDisplayResult();
        resultString = resultString.trim();
        ActivityHelper.logDebug("resultString = " + resultString);
        // Example: started with data=1, a scan of " abc " returns "abc" under "data" with
        // RESULT_OK and closes the scanner.
        if (scanMode == 1) {    // 二维码扫描作为相机，直接返回结果
            Intent intent = new Intent();
            intent.putExtra("data", resultString);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        if (verifyQrCode(resultString)) {   // 业务功能按照二维码类型进行分类
            dispatchByType();
        }
    }


    /**
     * Accepts "<anything>?code=<payload>,<check>" or plain "<payload>,<check>"; the greedy regex
     * removes everything through the last "?code=". It needs exactly two comma parts: "P,17"
     * passes that test, but "P," splits into one part and "A,B,C" into three, and both are
     * rejected. The check must equal CodeUtil.checksum of the payload. The payload is then decoded
     * with values derived from the login ClientID and must give at least five comma fields, which
     * are kept in qrEvent.
     */
    private boolean verifyQrCode(String string) {
        string = string.replaceAll(".+\\?code=", "");
        String codeSplit[] = string.split(",");
        if ((codeSplit.length == 2)) {
            int checksum = CodeUtil.checksum(codeSplit[0].getBytes(), codeSplit[0].length());
            try {
                // A non-numeric check value throws NumberFormatException, which the catch below
                // treats as an invalid code.
                int code = Integer.parseInt(codeSplit[1]);
                if (checksum != code) {  // 校验码错误
                    service.showToast(getString(R.string.expire_qr_code));
                    restartPreview();
                    return false;
                }
                // ClientID comes from the stored AccountLogin response; a missing or non-numeric
                // value also ends in the catch.
                int id = Integer.parseInt(service.queryField("AccountLogin", "ClientID"));
                // Shift binds tighter than the mask, so bits 8-23 give areaId and bits 0-7 give
                // subId: id 0x012345 (74565) gives areaId 0x0123 (291) and subId 0x45 (69).
                int areaId = id >> 8 & 0xFFFF;
                int subId = id & 0xFF;
                // A null decode falls through to the shared rejection at the end.
                if ((string = CodeUtil.decode(areaId, subId, codeSplit[0])) != null) {
                    string = string.trim();
                    ActivityHelper.logDebug("二维码 = " + string);
                    qrEvent = string.split(",");
                    // Later code reads at least indexes 1 and 4, so shorter results are rejected
                    // here.
                    if (qrEvent.length < 5) {
                        service.showToast(getString(R.string.expire_qr_code));
                        restartPreview();
                        return false;
                    }
                    return true;
                }
            } catch (Exception e) {  // 格式错误按无效二维码处理
            }
        }
        // Reached for a wrong part count, a null decode or any caught exception; all show the same
        // expired-code message.
        service.showToast(getString(R.string.expire_qr_code));
        restartPreview();
        return false;
    }


    /**
     * Maps the type field to a request: 1 gives 1, 2 and 3 give 3, and 4 and 5 pass through
     * unchanged; any other type is rejected. The progress dialog shown here is dismissed by
     * onSuccess, or by restartPreview on failure and in the default case.
     */
    private void dispatchByType() {
        if (qrEvent == null) {
            service.showToast(getString(R.string.expire_qr_code));
            restartPreview();
            return;
        }
        // The type field must be an integer string; verifyQrCode only ensures the field exists.
        int type = Integer.parseInt(qrEvent[1]);
        service.showProgressDialog();
        switch (type) {
            case 1:   // 钱包转账二维码
            {
                service.startRequestThread(this, 1);
                break;
            }
            case 2:   // 支付二维码
            case 3:
            {
                service.startRequestThread(this, 3);
                break;
            }
            case 4: // 二维码事件
            case 5:  // 远程开门二维码
            {
                service.startRequestThread(this, type);
                break;
            }
            default:  // 未知的二维码类型
            {
                service.showToast(getString(R.string.expire_qr_code));
                restartPreview();
                break;
            }
        }
    }

    @Override
    public boolean runRequest(int requestType) {
        boolean success = false;
        String request;
        switch (requestType) {
            case 1:   // 钱包转账二维码
            {
                // Field 4 keys a cached photo that ScanTransfer later loads with the same index; a
                // failed photo request is ignored and does not affect success.
                String walletOwner = qrEvent[4];
                request = RequestBuilder.buildGetAccPhoto(walletOwner);
                if(service.sendRequest("GetAccPhoto", request))
                {
                    AppSettings.setUserPhoto(walletOwner, service.queryField("GetAccPhoto", "Photo"));
                }
                String epId = service.queryField("AccountLogin", "EPID");
                request = RequestBuilder.buildGetQrTransferWallet(AppSettings.getAccNum(), epId);
                // ScanTransfer reads its wallet list from this response when it is created.
                success = service.sendRequest("GetQRTransferWallet", request);
                break;
            }
            case 3:  // 支付二维码
            {
                // Card info comes first because every payment branch needs the first card's
                // CardAccNum, and ScanPay builds its card list from this table.
                request = RequestBuilder.buildGetAccCardInfo(AppSettings.getAccNum());
                success = service.sendRequest("GetAccCardInfo", request);
                if(success)
                {
                    ArrayList<HashMap<String,String>> list = new ArrayList<>();
                    service.queryTable("GetAccCardInfo", list);
                    String accNum = list.get(0).get("CardAccNum");

                    // Type 3 with mode field "0" queries the device with fields 9 and 5; type 3
                    // with any other mode uses field 4 as the order number; type 2 queries the
                    // device with fields 4 and 6. ScanPay.runRequest repeats this index choice
                    // when the card changes.
                    if (qrEvent[1].equals("3")) {
                        String businessMode = qrEvent[4];
                        if (businessMode.equals("0")) {
                            String tradeLimit = qrEvent[9];
                            String deviceNum = qrEvent[5];
                            request = RequestBuilder.buildGetDeviceInfo(AppSettings.getAccNum(), "" + deviceNum, tradeLimit, accNum);
                            success = service.sendRequest("GetDeviceInfo", request);
                        } else {
                            String orderNum = qrEvent[4];
                            request = RequestBuilder.buildGetOrderByNum(AppSettings.getAccNum(), orderNum, accNum);
                            success = service.sendRequest("GetOrderByNum", request);
                        }
                    } else {
                        String tradeLimit = qrEvent[4];
                        String deviceNum = qrEvent[6];
                        request = RequestBuilder.buildGetDeviceInfo(AppSettings.getAccNum(), deviceNum, tradeLimit, accNum);
                        success = service.sendRequest("GetDeviceInfo", request);
                    }
                }
                break;
            }
            case 4:    // 二维码事件
            case 5:    // 远程开门二维码
            {
                // Both requests must succeed; submitQrEvent reads CardNo from this GetQRCode
                // response.
                request = RequestBuilder.buildGetQRCode(AppSettings.getAccNum(), service.getCardAccNum());
                success = service.sendRequest("GetQRCode", request);
                if(success) {
                    success = submitQrEvent();
                }
                break;
            }
        }
        return success;
    }

    @Override
    public void onFailure(int requestType) {
        // restartPreview dismisses the progress dialog before the stored server message is shown.
        restartPreview();
        service.showLastMessage();
    }

    @Override
    public void onSuccess(int requestType) {
        service.dismissProgressDialog();
        switch (requestType) {
            case 1: {   // 钱包转账二维码
                Intent intent = new Intent(this, ScanTransfer.class);
                intent.putExtra("Msg", qrEvent);
                // Registering before startActivity lets a notification from the hub close this
                // scanner along with the follow-up screen.
                ObserverHub.getInstance().addObserver(this);
                startActivity(intent);
                break;
            }
            case 3:  // 支付二维码
                openPayPage();
                break;
            case 4:    // 二维码事件
                ObserverHub.getInstance().addObserver(this);
                service.startSuccessActivity(getString(R.string.event_result), getString(R.string.event_success));
                break;
            case 5:    // 远程开门二维码
                ObserverHub.getInstance().addObserver(this);
                service.startSuccessActivity(getString(R.string.open_door_result), getString(R.string.open_request_sent));
                break;
        }
    }

    /**
     * Sends the account, the type field, CardNo from the preceding GetQRCode response, and qrEvent
     * fields 4, 5 and 6.
     */
    private boolean submitQrEvent() {
        String cardNo = service.queryField("GetQRCode", "CardNo");
        String type = qrEvent[1];
        String country = qrEvent[4];
        String province = qrEvent[5];
        String city = qrEvent[6];
        String request = RequestBuilder.buildQrEvent(AppSettings.getAccNum(), type, cardNo,
                country, province, city);
        return service.sendRequest("QREvent", request);
    }

    private void openPayPage() {
        Intent intent = new Intent(Scan.this, ScanPay.class);
        // The fields travel under the key "CategoryID", which ScanPay reads as a string array.
        intent.putExtra("CategoryID", qrEvent);
        ObserverHub.getInstance().addObserver(this);
        startActivity(intent);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The flag keeps a repeated callback from opening the camera a second time.
        if (!surfaceReady) {
            surfaceReady = true;
            openCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Tells onResume and onPause that the holder can no longer be used directly.
        surfaceReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }
}
