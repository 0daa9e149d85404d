/*
 * A ListView with a non-selectable footer that asks for more data when scrolling stops with the
 * last data row on screen. onScroll records whether the end is visible. onScrollStateChanged then
 * switches the footer to its progress state and calls the listener. The caller must end each load
 * with loadFinish or loadError to clear the loading flag; until then, including during the first
 * page, no further load is triggered.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 可加载更多的ListView：滑到底部时通知监听器加载下一页，底部显示加载状态
 */
public class LoadableListView extends ListView implements AbsListView.OnScrollListener {
    private LoadMoreListener listener;
    private View footerContent;
    private View footerProgress;
    private TextView footerText;
    // 页面创建时即开始加载第一页
    private boolean loading = true;
    // 最后一行数据是否已显示
    private boolean atEnd;

    public LoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View footer = LayoutInflater.from(context).inflate(R.layout.loadable_list_footer, this, false);
        footerContent = footer.findViewById(R.id.loadable_list_footer_content);
        footerProgress = footer.findViewById(R.id.loadable_list_footer_progress);
        footerText = footer.findViewById(R.id.loadable_list_footer_text);
        // Adding the footer with isSelectable false keeps it from being clicked as an item.
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setOnLoadingListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    // 加载结束，隐藏底部
    public void loadFinish() {
        loading = false;
        footerContent.setVisibility(View.GONE);
    }

    // 加载失败，底部显示错误信息
    public void loadError(String msg) {
        // After an error the footer stays visible with only the message, and the next stop at the
        // end tries again.
        loading = false;
        footerContent.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);
        footerText.setText(msg);
    }

    private void showLoading() {
        loading = true;
        footerContent.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.widget_loading);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 停止滑动且已到底部时加载下一页
        if (scrollState == SCROLL_STATE_IDLE && listener != null && !loading
                && atEnd) {
            showLoading();
            listener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Footers are subtracted so the footer row itself need not show. With 20 rows and one
        // footer, the total is 21, and the test passes once first + visible reaches 20, that is,
        // when the last data row is visible.
        atEnd = firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount();
    }
}
