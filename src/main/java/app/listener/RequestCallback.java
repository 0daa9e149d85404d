package app.listener;

/**
 * Called by the password popup with the password the user typed.
 */
public interface RequestCallback {
    /**
     * 密码输入完成
     */
    void onPasswordInput(String password);
}
