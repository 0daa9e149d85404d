/*
 * A RecyclerView that calls its load-more listener whenever scrolling settles and the list cannot
 * move further down. No loading flag is kept here, so each such stop fires again.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.LoadMoreListener;

/**
 * 可加载更多的RecyclerView：停止滑动且已到底部时通知监听器，底部状态由Adapter显示
 */
public class LoadableRecyclerView extends RecyclerView {
    private LoadMoreListener listener;

    public LoadableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadingListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // canScrollVertically(1) is false both at the bottom edge and when all content already
        // fits in the view.
        if (state == SCROLL_STATE_IDLE && listener != null && !canScrollVertically(1)) {
            listener.onLoadMore();
        }
    }
}
