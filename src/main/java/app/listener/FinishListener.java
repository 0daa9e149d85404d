package app.listener;

/**
 * A screen that closes when its flow is finished.
 */
public interface FinishListener {
    /**
     * 结束
     */
    void onFinish();
}
