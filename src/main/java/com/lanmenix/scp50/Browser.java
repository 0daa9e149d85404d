/*
 * Shows a web page in a WebView. The IDNo extra is appended to a fixed start URL; a missing extra
 * becomes the text "null". Links open inside the WebView, page titles replace the title bar text,
 * and finish steps back through the WebView history before the screen closes.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * <p>浏览器</p>
 */
public class Browser extends BaseActivity {
    private WebView webView;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Every finish call, including the default back handling, first goes back one page. The
        // screen closes only when no history is left.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser);
        setTitleBar("");

        webView = findViewById(R.id.browser_view);
        String webUrl = "http://203.0.113.9:8090/#/center?IDNo=" + getIntent().getStringExtra("IDNo");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setSavePassword(false);

        webView.loadUrl(webUrl);
        ActivityHelper.logDebug("webUrl = " + webUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loads every link in this same WebView and returns true, so no other app is asked
                // to open it.
                webView.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles that contain the start URL are skipped, so the address itself is never
                // shown as the title.
                if (!title.contains(webUrl)) {
                    setTitleBar(title);
                }
            }
        });
    }
}
