/*
 * Receives notice that the user cancelled biometric verification.
 */
package app.auth;

public interface CancelListener {
    /**
     * 生物识别被取消
     */
    void onCancel();
}
