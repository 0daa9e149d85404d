package app.auth;

import android.os.CancellationSignal;

public abstract class AuthenticatorBase {
    /**
     * One signal per instance. Once cancelled it stays cancelled for any later authenticate call.
     */
    private CancellationSignal cancellationSignal;

    AuthenticatorBase() {
        cancellationSignal = new CancellationSignal();
    }

    void cancel()                         { cancellationSignal.cancel(); }

    CancellationSignal getCancellationSignal() { return cancellationSignal; }
}
