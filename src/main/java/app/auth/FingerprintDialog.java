/*
 * Shows a fingerprint prompt dialog on Android 6.0 to 8.1 and sits between
 * FingerprintAuthenticator and the caller's AuthCallback. onCreate builds the views and registers
 * the show listener, and the scan starts only once the dialog is shown, with the dialog itself as
 * callback. A mismatch stays inside the dialog as a retry message with a shake, while success and
 * errors go to the caller and close the dialog. The cancel view stops the scan, reports a cancel
 * and dismisses the dialog; back presses and outside touches cannot close it.
 */
package app.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

public class FingerprintDialog extends AlertDialog
        implements View.OnClickListener, AuthCallback, DialogInterface.OnShowListener {
    private FingerprintAuthenticator fingerprintAuthenticator;
    private TextView                 messageView;
    private Animation                shakeAnimation;
    private AuthCallback             callback;
    private CancelListener           cancelListener;
    private Context                  context;

    FingerprintDialog(Context context, AuthCallback callback) {
        super(context);
        this.context                = context;
        this.callback               = callback;
        this.fingerprintAuthenticator = new FingerprintAuthenticator(context);
    }

    /**
     * messageView and shakeAnimation are set in onCreate, which runs before onShow starts the
     * scan, so both exist whenever a mismatch arrives.
     */
    @Override
    public void onFailed() {
        messageView.setText(R.string.try_again);
        messageView.startAnimation(shakeAnimation);
    }

    @Override
    public void onSucceeded() {
        callback.onSucceeded();
        dismiss();
    }

    int getFingerprintState() {
        return fingerprintAuthenticator.getFingerprintState();
    }

    void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * The scan is cancelled first, which also leaves a fresh signal for the next show. The error
     * that follows carries the canceled code, so it is not reported again as onError.
     */
    @Override
    public void onClick(View view) {
        fingerprintAuthenticator.cancel();
        if (cancelListener != null)
            cancelListener.onCancel();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_alert);
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width      = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity    = Gravity.CENTER;
        window.setAttributes(windowParams);

        TextView cancelView = findViewById(R.id.fingerprint_alert_cancel);
        messageView    = findViewById(R.id.fingerprint_alert_msg);
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        cancelView.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        fingerprintAuthenticator.authenticate(this);
    }

    @Override
    public void onError() {
        callback.onError();
        dismiss();
    }
}
