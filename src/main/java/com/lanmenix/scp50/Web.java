/*
 * Serves as a general WebView container. It loads the "Url" extra and intercepts
 * com.lanmenix.h5call URLs the same way the controller page does, handling actions for scanning,
 * image upload, screen brightness, app version and status bar colour. Answers go back by loading
 * javascript:native.<function>(json), where json has the fields code, msg and data. Image picking
 * runs from ImagePickerPopup to onChoose, then to the camera (1001) or gallery (1002), and ends in
 * onActivityResult. From there the picture either answers a pending file-input chooser held in
 * filePathCallback, or is sent to the page as Base64 through sendImgInfo.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.ActivityHelper;
import app.core.ImageLoader;

import app.listener.FileChooserListener;
import app.listener.ImageSourceListener;

import com.lanmenix.popwindow.ImagePickerPopup;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 普通的WebView容器
 */

public class Web extends BaseActivity implements FileChooserListener,ImageSourceListener {

    private WebView webView;
    private ImagePickerPopup imagePicker;
    /**
     * Holds the URL of the page that last started loading, which lets shouldOverrideUrlLoading
     * recognise a navigation to that same URL.
     */
    private String currentUrl;
    /**
     * Holds the chooser callback for a page file input that is still waiting. It is cleared after
     * every answer so the same callback is never answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Restored by reBrightness; a window brightness of -1 means follow the system setting.
     */
    private float originalBrightness;
    /**
     * Request 1001 reads the photo location from this field rather than from the result intent.
     */
    private Uri cameraImageUri;

    //清空文件回调
    @Override
    public void clearFileCallback() {
        if(filePathCallback != null) {
            // Answering null tells the WebView the choice was cancelled, so the page can open the
            // chooser again.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    //根据选择的来源拍照或打开相册
    @Override
    public void onChoose(int source) {
        // Source 1 means the camera; any other value opens the gallery. Without the camera
        // permission, the photo is taken later in onRequestPermissionsResult.
        if(source == 1) {
            if(checkCameraPermission())
                cameraImageUri = ImageLoader.takePhoto(Web.this);
        } else
            ImageLoader.selectPhoto(Web.this);
    }

    //网页可以后退时优先后退
    @Override
    public void finish() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    //选择图片或者拍照之后处理回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            switch(requestCode) {
                // Request code 1 comes from startScan, and its result bypasses the image handling
                // below.
                case 1:
                    sendScanResult(data);
                    return;
                case 1002:
                    uri = data.getData();
                    break;
                case 1001:
                    uri = cameraImageUri;
                    break;
            }

            // A page file input that is waiting gets the Uri directly. Otherwise the picture came
            // from the openUploadImg action, so it is wrapped in an intent of that action and sent
            // as Base64.
            if (uri != null && filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
                filePathCallback = null;
            } else {
                Intent imageIntent = new Intent("openUploadImg");
                imageIntent.putExtra("data",uri);
                handleIntent(imageIntent);
            }
        } else {
            // A cancelled or failed pick still has to release a waiting file input, with null.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    //初始化界面控件
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        //Save the original light brightness of the current interface.
        originalBrightness = getWindow().getAttributes().screenBrightness;

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();

        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("Url");
        setTitleBar("");
        ActivityHelper.logDebug("url = " + url);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL of each page that starts loading, for the same-URL check below.
                currentUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ActivityHelper.logDebug("loading = " + url);

                if (url.startsWith("com.lanmenix.h5call://?")) {
                    handleH5Url(url);
                } else {
                    // A URL different from the current one is left to the default handling, so the
                    // WebView loads it itself. The same URL is loaded again explicitly, and the
                    // method returns true.
                    if(null == currentUrl || !currentUrl.equals(url)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        view.loadUrl(url);
                    }
                }

                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Without a Url extra there is nothing to compare the title against, so the title
                // bar stays blank.
                if (url == null)
                    return;

                if (!url.contains(title))
                    setTitleBar(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Stores the callback for later answering; returning true promises the WebView
                // that the app will call onReceiveValue.
                Web.this.filePathCallback = filePathCallback;
                imagePicker.show();
                return true;
            }
        });

        imagePicker = new ImagePickerPopup(Web.this, Web.this);
        imagePicker.setListener(this);
    }

    //销毁前清空文件回调
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a waiting file input so the WebView is not left holding an unanswered chooser.
        if(filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity is handled like the ones built
        // internally, by its openScan or openUploadImg action.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any granted first permission takes a photo. A denial
        // is reported to sendImgInfo with status "2".
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraImageUri = ImageLoader.takePhoto(Web.this);
        } else {
            callJsCallback("2","", getString(R.string.camera_permission), "sendImgInfo");
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if(action == null)
            return;

        switch(action) {
            case "openScan":
                sendScanResult(intent);
                break;
            case "openUploadImg":
                sendPickedImage(intent);
                break;
        }
    }

    //获取本地的图片并传给H5界面
    private void sendPickedImage(Intent intent) {
        Uri uri = intent.getParcelableExtra("data");

        Bitmap bitmap =
                ImageLoader.loadBitmap(this, uri);
        // A Uri that cannot be decoded into a bitmap is reported with status "2".
        if(bitmap == null)
            callJsCallback("2","", getString(R.string.get_pic_failed),"sendImgInfo");
        else {
            byte[] data = ImageLoader.bitmapToBytes(bitmap);
            // With Base64.DEFAULT, line breaks are inserted every 76 characters; the breaks are
            // escaped when the string is placed in the JSON.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            callJsCallback("1",base64,getString(R.string.get_pic_success),"sendImgInfo");
        }
    }

    //获取扫描的条形码并传给H5界面
    private void sendScanResult(Intent intent) {
        String code = intent.getStringExtra("data");
        // The code is always "1". When the "data" extra is null, JSONObject.put drops the key, so
        // the page receives no data field.
        String resultJson = buildResultJson("1", code, getString(R.string.scan_success));
        if(resultJson != null)
            webView.loadUrl("javascript:native.sendScanInfo(" + resultJson + ")");
    }

    //检查相机权限
    private boolean checkCameraPermission() {
        if(Build.VERSION.SDK_INT < 23)
            return true;

        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
            return false;
        }

        return true;
    }

    /**
     * The returned text is a JSON object literal, so pasting it into a javascript: URL passes it
     * to the page as an object argument. The method returns null only on a JSONException.
     */
    private String buildResultJson(String code, String result, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("code",code);
            json.put("msg",msg);
            json.put("data",result);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //解析H5界面传递的消息，并作出相应的处理
    private void handleAction(HashMap<String,String> params) {
        String action = params.get("action");
        if(action == null)
            return;

        switch(action) {
            case "closeWin":
                // Calls super.finish to close at once, bypassing the back-navigation in the
                // overridden finish.
                super.finish();
                break;
            case "openScan":
                startScan();
                break;
            case "openUploadImg":
                imagePicker.show();
                break;
            case "upBrightness":
                // Brightness 0.8 is 80% of full brightness for this window only.
                setScreenBrightness(0.8f);
                break;
            case "reBrightness":
                setScreenBrightness(originalBrightness);
                break;
            case "getAppVersion":
                sendAppVersion();
                break;
            case "setNativeHeadColor": {
                //状态栏背景色，不带#的十六进制颜色值
                String colorBg = params.get("colorBg");
                //为1时状态栏使用深色字体
                String colorTx = params.get("colorText");
                setStatusBarColor(colorBg, colorTx);
                break;
            }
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
            // getString coerces non-string values, so numbers arrive in the map as their text.
            String value = json.getString(key);
            params.put(key, value);
        }

        return params;
    }

    private void callJsCallback(String code, String data, String msg, String functionName) {
        // For functionName "sendImgInfo" this loads javascript:native.sendImgInfo({...}), which
        // fails quietly if the page defines no native object.
        String resultJson = buildResultJson(code, data, msg);
        if(resultJson != null)
            webView.loadUrl("javascript:native." + functionName +"(" + resultJson + ")");
    }

    //发送客户端版本号
    private void sendAppVersion() {
        // The version is a fixed literal and is not read from the installed package.
        String version = "5.1.20.0930";
        //调用JS方法返回结果
        callJsCallback("1", version, getString(R.string.get_version_success), "sendAppVersion");
    }

    //设置屏幕亮度
    private void setScreenBrightness(float brightness) {
        Window window = getWindow();
        // Keep-screen-on is added on every call, and reBrightness does not clear it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    //启动扫码
    private void startScan() {
        Intent intent = new Intent(Web.this, Scan.class);
        intent.putExtra("data", 1);
        // Request code 1 routes the result to case 1 of onActivityResult and then to
        // sendScanResult.
        startActivityForResult(intent, 1);
    }

    public void setStatusBarColor(String colorBg,String colorText){
        // setStatusBarColor exists only from API 21; older systems ignore the whole request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            //设置状态栏背景颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            try {
                // A colorBg of "FF0000" becomes "#FF0000", which is red. A missing value becomes
                // "#null", which parseColor rejects, and the catch leaves the colour unchanged.
                window.setStatusBarColor(Color.parseColor("#"+colorBg));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();    //没有或无效的颜色值: 背景色不变
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                View decorView = window.getDecorView();
                //设置状态栏字体颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // "1" sets the light status bar flag, which gives dark icons. Any other value
                // replaces all system UI flags with 0, clearing that flag.
                decorView.setSystemUiVisibility(
                        "1".equals(colorText) ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

}
