package app.listener;

/**
 * Picture source chosen in ImagePickerPopup.
 */
public interface FileChooserListener {
    /**
     * 1 拍照，其他 相册
     */
    void onChoose(int which);
}
