// Stand-in for the bank's pay SDK (com.ccb.ccbnetpay), which cannot be had: every payment answers unpaid.
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

/**
 * 各支付渠道的共同部分。替身：pay() 不发起任何支付，总是在主线程回答未支付（onFailed）。
 */
public abstract class Platform {
    public enum PayStyle {
        APP_OR_H5_PAY
    }

    static final String UNPAID = "未支付";

    private final Activity activity;
    private final CcbPayResultListener listener;
    private final String params;

    Platform(Activity activity, CcbPayResultListener listener, String params) {
        this.activity = activity;
        this.listener = listener;
        this.params = params;
    }

    /**
     * Unlike the real SDK, this starts no payment; it only posts onFailed(UNPAID) on the UI
     * thread.
     */
    public void pay() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(UNPAID);
            }
        });
    }
}
