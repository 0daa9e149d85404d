/*
 * Draws the home list's separators around the sections that MainAdapter lays out, and only works
 * with that adapter because it casts to it. getItemOffsets reserves room below each row: a
 * divider's height for ordinary rows, and a 20dp gap below the menu cells that
 * MainAdapter.shouldPadGroup selects. onDraw paints into exactly those gaps: full dividers, white
 * fill, and an inset divider under news rows.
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

public class MainDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private Paint paint;
    private int dividerHeight;
    private int groupPadding;

    public MainDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.split_horizontal);
        dividerHeight = divider.getIntrinsicHeight();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        groupPadding = ActivityHelper.dpToPx(context, 20f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        MainAdapter adapter = (MainAdapter)parent.getAdapter();
        int position = parent.getChildLayoutPosition(view);

        if (adapter == null)
            return;

        // Every non-menu row, including the last news row, reserves divider height below it,
        // though onDraw leaves the last one blank.
        if (adapter.getItemViewType(position) != 2) {
            outRect.bottom = dividerHeight;
            return;
        }

        /* 只有一行，或非第一行的生活服务项目，下方添加空白间距 */
        if (adapter.shouldPadGroup(position))
            outRect.bottom = groupPadding;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                   @NonNull RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        int childCount = parent.getChildCount();
        MainAdapter adapter = (MainAdapter)parent.getAdapter();

        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);

            if (child == null)
                continue;

            int top = child.getBottom();
            int bottom = top + dividerHeight;
            int right = parent.getWidth();
            int position = parent.getChildLayoutPosition(child);

            if (adapter == null)
                return;

            switch (adapter.getItemViewType(position)) {
                case 0: /* 卡区域 */
                case 1: /* 生活服务标题 */
                    divider.setBounds(0, top, right, bottom);
                    break;
                case 2: { /* 生活服务项目 */
                    if (!adapter.shouldPadGroup(position))
                        continue;

                    /* canvas.drawRect(childRect) 填充颜色的区间，包含 left、top，不包含 right、bottom */
                    canvas.drawRect(0, top, child.getRight(), top + groupPadding, paint);
                    // The second rectangle fills from the cell's right edge to the list's right
                    // edge down through the gap, covering the space beside the cells of a padded
                    // row.
                    canvas.drawRect(child.getRight(), child.getTop(), right, child.getBottom() + groupPadding, paint);

                    if (!adapter.isLastMenuItem(position))
                        continue;

                    // The last menu cell's divider sits at the bottom of the padding gap, not
                    // right under the cell. With a 60px gap, a 2px divider and the cell ending at
                    // 500, it spans 558 to 560.
                    top = top + groupPadding - dividerHeight;
                    bottom = top + dividerHeight;
                    divider.setBounds(0, top, right, bottom);
                    break;
                }

                case 3: { /* 消息标题 */
                    divider.setBounds(0, top, right, bottom);
                    break;
                }

                case 4: { /* 消息项目 */
                    if (adapter.isLastPosition(position))
                        continue;

                    // News dividers start at the row's start padding, with white painted to their
                    // left so they line up with the text.
                    int startX = child.getPaddingStart();
                    canvas.drawRect(0, top, startX, bottom, paint);
                    divider.setBounds(startX, top, right, bottom);
                    break;
                }

                default:
                    continue;
            }

            divider.draw(canvas);
        }
    }
}
