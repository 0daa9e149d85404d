package app.listener;

/**
 * Called by the loadable list views when the user scrolls to the end.
 */
public interface LoadMoreListener {
    /**
     * 加载更多
     */
    void onLoadMore();
}
