/*
 * Separates the rows of a RecyclerView, treating view type 2 as the start of a group. Such rows
 * get a full-width divider above them, and rows inside a group are split by a divider inset 20dp
 * from each side. getItemOffsets reserves a divider's height above type 2 rows and below every
 * row, and onDraw paints into those gaps.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

public class SplitDecoration extends RecyclerView.ItemDecoration {
    private Context context;
    private Drawable divider;
    private int dividerHeight;
    private Paint paint;

    public SplitDecoration(Context context) {
        this.context = context;

        divider = context.getResources().getDrawable(R.drawable.split_horizontal);
        dividerHeight = divider.getIntrinsicHeight();
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null)
            return;

        if (adapter.getItemViewType(position) == 2)
            outRect.top = dividerHeight;

        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                   @NonNull RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        int childCount = parent.getChildCount();
        RecyclerView.Adapter adapter = parent.getAdapter();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (child == null)
                continue;

            if (adapter == null)
                return;

            int position = parent.getChildLayoutPosition(child);
            if (adapter.getItemViewType(position) == 2) {
                int top = child.getTop() - dividerHeight;
                int right = parent.getWidth();
                int bottom = child.getTop();

                divider.setBounds(0, top, right, bottom);
                divider.draw(canvas);
            }

            int top = child.getBottom();
            int bottom = child.getBottom() + dividerHeight;

            // The last visible child, and any row followed by a type 2 row, gets a full-width
            // divider, so the end of a group is drawn edge to edge.
            if (i == childCount - 1 || adapter.getItemViewType(position + 1) == 2) {
                int right = parent.getWidth();
                divider.setBounds(0, top, right, bottom);
                divider.draw(canvas);
                continue;
            }

            /* 下一项同组：两侧 20dp 填白，中间画分隔线 */
            int right = ActivityHelper.dpToPx(context, 20f);
            canvas.drawRect(0, top, right, bottom, paint);

            int left = right;
            right = parent.getWidth() - right;
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);

            left = parent.getWidth() - left;
            right = parent.getWidth();
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
