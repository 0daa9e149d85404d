// Stand-in for the bank's pay SDK (com.ccb.ccbnetpay), which cannot be had: every payment answers unpaid.
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

/**
 * 微信支付（替身：总是回答未支付）
 */
public class CcbPayWechatPlatform extends Platform {
    private CcbPayWechatPlatform(Builder builder) {
        super(builder.activity, builder.listener, builder.params);
    }

    public static class Builder {
        private Activity activity;
        private CcbPayResultListener listener;
        private String params;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(String params) {
            this.params = params;
            return this;
        }

        /**
         * Unlike the real SDK, pay() on the built object starts no WeChat payment here; it only
         * reports unpaid.
         */
        public CcbPayWechatPlatform build() {
            return new CcbPayWechatPlatform(this);
        }
    }
}
