// Stand-in for the bank's pay SDK (com.ccb.ccbnetpay), which cannot be had: every payment answers unpaid.
package com.ccb.ccbnetpay.message;

import java.util.Map;

/**
 * 支付结果回调（主线程）
 */
public interface CcbPayResultListener {
    void onSuccess(Map<String, String> result);

    void onFailed(String message);
}
