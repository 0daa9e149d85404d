/*
 * Drives a FingerprintManager scan on Android 6.0 to 8.1 and reports the outcome to one
 * AuthCallback. getFingerprintState checks the hardware and enrolment. authenticate starts a scan
 * with no crypto object, no flags and no handler, tied to the base class's cancellation signal so
 * that cancel stops it. FingerprintCallback forwards mismatches, success and every error except a
 * cancel.
 */
package app.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * 仅指纹的认证器
 */
public class FingerprintAuthenticator extends AuthenticatorBase {

    private FingerprintManager fingerprintManager;
    private AuthCallback       callback;
    private Context            context;

    FingerprintAuthenticator(Context context) {
        this.context = context;
        fingerprintManager = (FingerprintManager) context.getSystemService(
                Context.FINGERPRINT_SERVICE);
    }

    /**
     * 获取指纹状态
     *
     * @return 0: 有指纹模块但未录入指纹
     * 1: 有指纹模块且已录入指纹
     * -1: 无指纹模块或系统版本低于 Android 6.0
     */
    int getFingerprintState() {
        // Checks run in order: no service or no sensor gives -1 before enrolment is asked about,
        // so 0 always means a sensor with no enrolled fingerprint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return -1;
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(
                Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null)
            return -1;
        else if (!fingerprintManager.isHardwareDetected())
            return -1;
        else if (!fingerprintManager.hasEnrolledFingerprints())
            return 0;
        else return 1;
    }

    /**
     * Each call replaces the stored callback, and all later results of this scan go to it.
     */
    public void authenticate(AuthCallback callback) {
        this.callback = callback;
        fingerprintManager.authenticate(null, getCancellationSignal(), 0,
                                        new FingerprintCallback(), null);
    }

    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // A cancel through the dialog's cancel view was already reported as a cancel there.
            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                callback.onError();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            callback.onFailed();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            callback.onSucceeded();
        }
    }
}
