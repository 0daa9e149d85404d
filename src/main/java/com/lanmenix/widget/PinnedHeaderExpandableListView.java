/*
 * An ExpandableListView that draws a group header, supplied by the caller, pinned over its top,
 * plus a load-more footer that works as in LoadableListView. The header view comes from
 * OnHeaderUpdateListener and is measured and laid out with the list. refreshHeader refills and
 * positions it after every layout and scroll, and it is drawn after the rows so it covers them. A
 * tap on the header becomes a click on the group it shows. Load more runs when scrolling stops at
 * the end and no load is pending; loadFinish or loadError must end each load.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 组头悬浮在顶部的ExpandableListView，滑到底部时加载更多
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * 悬浮头部的提供与刷新
     */
    public interface OnHeaderUpdateListener {
        View getPinnedHeader();

        void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
    }

    private OnHeaderUpdateListener headerListener;
    private View headerView;
    /**
     * Measured in onMeasure, then reused in refreshHeader to measure the header again at exactly
     * this size.
     */
    private int headerWidth, headerHeight;
    private boolean headerVisible = true;
    // 按下的位置在悬浮头部上
    private boolean headerTouched;
    /**
     * Y of the down event, used to tell a tap on the header from a drag that started there.
     */
    private float downY;
    private final int touchSlop;

    private LoadMoreListener listener;
    private View footerContent;
    private View footerProgress;
    private TextView footerText;
    /**
     * True until the first loadFinish or loadError, so no load-more fires while the first page is
     * still loading.
     */
    private boolean loading = true;
    private boolean atEnd;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View footer = LayoutInflater.from(context).inflate(R.layout.loadable_list_footer, this, false);
        footerContent = footer.findViewById(R.id.loadable_list_footer_content);
        footerProgress = footer.findViewById(R.id.loadable_list_footer_progress);
        footerText = footer.findViewById(R.id.loadable_list_footer_text);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerListener = listener;
        // headerView and headerListener are always set together; refreshHeader relies on this when
        // it calls the listener.
        headerView = listener == null ? null : listener.getPinnedHeader();
        requestLayout();
    }

    public void setHeaderVisibility(boolean visible) {
        headerVisible = visible;
        invalidate();
    }

    public void setOnLoadingListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    // 重新加载时显示底部的加载中
    public void showFooterView() {
        loading = true;
        footerContent.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.widget_loading);
    }

    public void loadFinish() {
        loading = false;
        footerContent.setVisibility(View.GONE);
    }

    public void loadError(String msg) {
        loading = false;
        footerContent.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);
        footerText.setText(msg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView == null) {
            return;
        }
        // Using the list's own specs gives the header its natural size. The size stays 0 until the
        // first measure after a listener is set.
        measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView == null) {
            return;
        }
        // The header is first placed at the top-left; refreshHeader may then move it up.
        headerView.layout(0, 0, headerWidth, headerHeight);
        refreshHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView != null && headerVisible) {
            // Hiding the header only skips drawing it here; dispatchTouchEvent also checks
            // headerVisible, so touches then reach the rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    // 刷新头部内容；下一组到达顶部时把头部向上推
    private void refreshHeader() {
        int firstVisiblePos = getFirstVisiblePosition();
        // Maps the flat position of the top row to its group. When that row is neither a group nor
        // a child, the group is negative and the header is left as it is.
        int firstGroup = getPackedPositionGroup(getExpandableListPosition(firstVisiblePos));
        if (firstGroup < 0) {
            return;
        }
        headerListener.updatePinnedHeader(headerView, firstGroup);
        // The row below the top one belongs to the next group only when it is that group's header
        // row. getChildAt(1) is that row, because child 0 is the first visible position.
        int nextGroup = getPackedPositionGroup(getExpandableListPosition(firstVisiblePos + 1));
        int offset = 0;
        View next = getChildAt(1);
        if (nextGroup == firstGroup + 1 && next != null && next.getTop() < headerHeight) {
            // Pushes the pinned header up by the overlap: with header height 60 and the next
            // group's top at 40, the offset is -20 and the header spans -20 to 40.
            offset = next.getTop() - headerHeight;
        }
        // Measured again at exact size, since updatePinnedHeader may have changed its contents.
        headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        headerView.layout(0, offset, headerWidth, headerHeight + offset);
        invalidate();
    }

    // 点击悬浮头部等同点击它所在的组
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (headerView == null || !headerVisible) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Compared with the header's current bottom, which is smaller while the header is
            // pushed up.
            headerTouched = ev.getY() <= headerView.getBottom();
            downY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
            // 拖动时照常滑动列表
            headerTouched = false;
        }
        if (headerTouched && action == MotionEvent.ACTION_UP) {
            headerTouched = false;
            // 取消下面一行的点击
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // The down and any moves have already reached the row below. Swallowing the up alone
            // would leave that row pressed, so it gets this cancel copy instead.
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // The group of the top row, the same one refreshHeader shows in the header.
            int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
            if (group >= 0) {
                int flatPos = getFlatListPosition(getPackedPositionForGroup(group));
                // Clicks the group's own flat position, so the list handles it as a click on that
                // group row.
                performItemClick(headerView, flatPos, getItemIdAtPosition(flatPos));
            }
            // The up is consumed, so the list never receives it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && listener != null && !loading && atEnd) {
            showFooterView();
            listener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same end test as in LoadableListView; the header is also repositioned on every scroll
        // step.
        atEnd = firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount();
        if (headerView != null) {
            refreshHeader();
        }
    }
}
