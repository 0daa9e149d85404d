package app.listener;

/**
 * Reply body of HttpRequest.send, block by block.
 */
public interface DataCallback {
    /**
     * 收到数据
     */
    void onData(byte[] buffer, int length);
}
