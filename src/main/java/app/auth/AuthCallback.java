package app.auth;

/**
 * onFailed is a single mismatch; onError ends the attempt.
 */
public interface AuthCallback {
    /**
     * 生物识别失败
     */
    void onFailed();

    /**
     * 生物识别认证成功时的调用
     */
    void onSucceeded();

    /**
     * 认证错误的回调
     */
    void onError();
}
