/*
 * Draws a horizontal divider above each bank, other-group and other-child row of a RecyclerView
 * whose adapter must be a RechargeAdapter. getItemOffsets reserves the divider's intrinsic height
 * above those rows, and onDraw paints into that gap: first a white strip over the leftmost 20 dp,
 * then the divider drawable to the right edge. Both methods look up each child's view type through
 * the adapter.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 自定义RecyclerView的分割线装饰
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Paint    dividerPaint;
    private Drawable divider;
    private int      leftOffset;
    private int      dividerHeight;

    public DividerDecoration(Context context) {
        Resources res = context.getResources();
        divider       = res.getDrawable(R.drawable.split_horizontal);
        dividerHeight = divider.getIntrinsicHeight();

        dividerPaint = new Paint();
        dividerPaint.setColor(Color.WHITE);
        leftOffset = ActivityHelper.dpToPx(context, 20.0F);
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // View types 2, 3 and 4 get the gap, and every other type gets none. With no adapter, the
        // offsets stay as given.
        RechargeAdapter adapter  = (RechargeAdapter) parent.getAdapter();
        int             position = parent.getChildLayoutPosition(view);
        if (adapter == null) return;
        int type = adapter.getItemViewType(position);
        if (type == 2 || type == 3 || type == 4)
            outRect.top = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int count = parent.getChildCount();

        RechargeAdapter adapter = (RechargeAdapter) parent.getAdapter();
        int             position;
        int             width, top, bottom;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child == null) continue;
            // The divider fills exactly the reserved gap. For example, a child whose top is at 100
            // with a 2 px divider gets a divider spanning 98 to 100.
            top      = child.getTop() - dividerHeight;
            bottom   = top + dividerHeight;
            width    = parent.getWidth();
            position = parent.getChildLayoutPosition(child);
            if (adapter == null) return;
            int type = adapter.getItemViewType(position);
            if (type == 2 || type == 3 || type == 4) {
                c.drawRect(0, top, leftOffset, bottom, dividerPaint);
                divider.setBounds(leftOffset, top, width, bottom);
                divider.draw(c);
            }
        }
    }
}
