package app.listener;

/**
 * Delete tap on a picture of PicGridAdapter.
 */
public interface ItemRemoveListener {
    /**
     * 删除第 position 项
     */
    void onItemRemove(int position);
}
