/*
 * Picks an authentication front end by API level when built: the system biometric prompt on
 * Android 9 and later, the custom fingerprint dialog on 6.0 to 8.1, and nothing below 6.0. Each
 * public method branches on the same version checks, so on releases below 6.0 the calls do nothing
 * and getAuthType reports -1. Results reach the caller's AuthCallback, and cancels reach the
 * CancelListener.
 */
package app.auth;

import android.content.Context;
import android.os.Build;

public class BiometricHelper {
    private BiometricVerifier verifier;
    private FingerprintDialog fingerprintDialog;
    private AuthCallback       callback;

    public BiometricHelper(Context context, AuthCallback callback) {
        this.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            verifier = new BiometricVerifier(context);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintDialog = new FingerprintDialog(context, callback);
    }

    /**
     * 获取设备验证方式
     *
     * @return 1: 可使用指纹识别（Android 9 及以上总是 1）
     * 0: 未录入指纹
     * -1: 无指纹模块或系统版本过低
     */
    public int getAuthType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return 1;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return fingerprintDialog.getFingerprintState();
        else return -1;
    }

    /**
     * Both front ends read the listener only at the moment a cancel happens, so it must be set
     * before the user can cancel.
     */
    public void setCancelListener(CancelListener cancelListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            verifier.setCancelListener(cancelListener);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintDialog.setCancelListener(cancelListener);
    }

    public void authenticate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            verifier.authenticate(callback);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintDialog.show();
    }
}
