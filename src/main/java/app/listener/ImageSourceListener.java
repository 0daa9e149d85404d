package app.listener;

/**
 * ImagePickerPopup closed without a choice.
 */
public interface ImageSourceListener {
    /**
     * 清空文件回调
     */
    void clearFileCallback();
}
