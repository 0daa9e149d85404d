/*
 * Runs one system BiometricPrompt attempt and turns its outcomes into AuthCallback and
 * CancelListener calls. The verifier is its own Executor and also the click listener for the
 * prompt's negative button. authenticate stores the callback before starting the prompt with the
 * base class's cancellation signal. PromptCallback then forwards a mismatch as onFailed, success
 * as onSucceeded, and each error as either a cancel or onError.
 */
package app.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.concurrent.Executor;

public class BiometricVerifier extends AuthenticatorBase
        implements Executor, DialogInterface.OnClickListener {
    private BiometricPrompt prompt;
    private AuthCallback    callback;
    private CancelListener  cancelListener;

    BiometricVerifier(Context context) {
        prompt = new BiometricPrompt.Builder(context)
                .setTitle(context.getResources().getString(R.string.verify_fingerprint))
                .setNegativeButton(context.getResources().getString(R.string.cancel)
                        , this, this)
                .build();
    }

    void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Runs each prompt callback synchronously on whichever thread the framework delivers it on,
     * with no posting to another thread.
     */
    @Override
    public void execute(Runnable command) {
        command.run();
    }

    public void authenticate(AuthCallback callback) {
        this.callback = callback;
        prompt.authenticate(getCancellationSignal(), this,
                            new PromptCallback());
    }

    /**
     * The negative button only reports a cancel, and nothing happens if no listener is set.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (cancelListener != null)
            cancelListener.onCancel();
    }

    private class PromptCallback extends BiometricPrompt.AuthenticationCallback {

        /**
         * Any other error code ends the attempt through onError. callback is set by authenticate
         * before the prompt starts.
         */
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // 用户取消或未录入生物特征时按取消处理
            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS)
            { if (cancelListener != null) cancelListener.onCancel(); }
            else
                callback.onError();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            callback.onFailed();
        }

        /**
         * Help messages are not forwarded anywhere.
         */
        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            callback.onSucceeded();
        }
    }
}
