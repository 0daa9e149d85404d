package app.listener;

/**
 * Called by the password popup when it closes without a password.
 */
public interface PasswordCallback {
    /**
     * 未输入密码关闭
     */
    void onRetry();
}
