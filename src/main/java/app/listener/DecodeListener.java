package app.listener;

import com.google.zxing.Result;

/**
 * Decoded camera frame from CaptureHandler.
 */
public interface DecodeListener {
    /**
     * 扫码结果
     */
    void onDecode(Result result);
}
