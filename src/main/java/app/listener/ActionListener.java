package app.listener;

/**
 * Request work for ActivityHelper.startRequest / startRequestThread.
 */
public interface ActionListener {
    /**
     * 在工作线程中执行请求，返回是否成功
     */
    boolean runRequest(int id);

    /**
     * 请求成功（主线程）
     */
    void onSuccess(int id);

    /**
     * 请求失败（主线程）
     */
    void onFailure(int id);
}
