package app.auth;

import android.os.CancellationSignal;

public abstract class AuthenticatorBase {
    /**
     * One signal per attempt: cancel() ends the current attempt and leaves a fresh signal for the
     * next authenticate call.
     */
    private CancellationSignal cancellationSignal;

    AuthenticatorBase() {
        cancellationSignal = new CancellationSignal();
    }

    void cancel()                         { cancellationSignal.cancel(); cancellationSignal = new CancellationSignal(); }

    CancellationSignal getCancellationSignal() { return cancellationSignal; }
}
