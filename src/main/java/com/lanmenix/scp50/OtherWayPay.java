package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.listener.FinishListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Observable;
import java.util.Observer;

public class OtherWayPay extends BaseActivity implements View.OnClickListener,
        Observer, FinishListener {

    private WebView webView;
    private ActivityHelper requester;
    /**
     * Set from a redirect_url parameter. While it is set, navigation to exactly this address is
     * blocked; onResume loads it once and then clears it.
     */
    private String redirectUrl;

    private void unregisterObserver() {
        ObserverHub.getInstance().unregister(this);
    }

    private void handlePayResult(String url) {
        ObserverHub hub = ObserverHub.getInstance();
        // Registered before the result screen starts, so a later ObserverHub notification reaches
        // update and closes this page without stepping back through its history.
        hub.addObserver(this);
        Uri uri = Uri.parse(url);
        String tradeStatus = uri.getQueryParameter("trade_status");
        // Only the exact status TRADE_SUCCESS counts as success; any other value or a missing
        // parameter shows the failure screen.
        if (tradeStatus != null && tradeStatus.equals("TRADE_SUCCESS"))
            requester.startSuccessActivity(
                    getString(R.string.recharge_result),
                    getString(R.string.recharge_success));
        else
            requester.startFailedActivity(
                    getString(R.string.recharge_result),
                    getString(R.string.recharge_failed));
    }

    // 网页可回退时先回退，否则关闭界面
    @Override
    public void finish() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    @Override
    public void onClick(View v) {
        // A click only removes this activity from ObserverHub.
        unregisterObserver();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.recharge));

        webView = (WebView) findViewById(R.id.other_way_pay_web);
        requester.showProgressDialog();
        // The payment URL comes from the earlier lanmenixPayByOtherType response.
        String url = requester.queryField("lanmenixPayByOtherType", "Url");
        webView.loadUrl(url);

        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false); // 禁止访问文件系统

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                requester.dismissProgressDialog();
                String title = webView.getTitle();
                // Titles that appear inside the URL, such as a page whose title is just its
                // address, are not shown, and the current title bar stays.
                if (title != null && !url.contains(title)) {
                    setTitleBar(title);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,
                String url) {
                ActivityHelper.logDebug("url = " + url); // 输出请求地址
                Intent intent;

                // 处理支付结果回调
                if (url.startsWith("callback://lanmenixPayCallBack")) {
                    handlePayResult(url);
                    return true;
                }

                // 记录redirect_url后的跳转地址
                if (url.contains("&redirect_url=")) {
                    // Example: "a?x=1&redirect_url=b" splits into "a?x=1" and "b", and "b" is
                    // remembered. A second occurrence gives three parts, and nothing is stored.
                    String[] splits = url.split("&redirect_url=");
                    if (splits.length == 2)
                        // 取&redirect_url=后的链接
                        redirectUrl = splits[1];
                }
                // A later navigation to the remembered address is stopped here; onResume loads it
                // instead once the user comes back from the payment app.
                if (url.equals(redirectUrl)) return true; // 屏蔽redirect请求

                // 处理支付宝请求
                if (url.startsWith("alipays") || url.startsWith("alipay")) {
                    try {
                        // The URL is handed to whichever installed app handles its scheme.
                        // Returning true keeps the WebView from loading it even when no app is
                        // found.
                        intent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception) {
                        requester.showToast("未安装支付宝");
                    }
                    return true;
                }

                // 处理微信支付请求
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        intent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception) {
                        requester.showToast("未安装微信");
                    }
                    return true;
                }

                // 让WebView加载其他请求
                return false;
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 加载记录的跳转地址
        if (redirectUrl != null) {
            // Cleared after loading, so each captured redirect runs only once.
            webView.loadUrl(redirectUrl);
            redirectUrl = null;
        }
    }

    @Override
    public void onFinish() {
        // Closes directly and skips the history step-back in the overridden finish.
        super.finish();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.finish();   // 通知时关闭界面, 不做网页回退
    }

}
