/*
 * A 3×3 gesture pad that turns a finger stroke into a string of dot indices and decides the
 * outcome against a stored pattern or a first entry. onSizeChanged fixes the dot centres and
 * sizes. onTouchEvent feeds touch points to addPoint, which grows the shared selected list, and
 * when the finger lifts, finishGesture builds the string, picks a result code from
 * validationStatus and reports it to the listener. onDraw paints the lines and dots from the same
 * list, in red when the last result was an error. A delayed clearTask wipes the trail half a
 * second later, unless a new touch resets the pad first.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3手势密码盘
 * 状态: 1001 设置手势(第一次), 1002 设置手势(再次输入), 1003 验证原手势
 * 结果: 1002 请再次输入, 1004 验证通过, 1005 验证失败, 1006 点数不足,
 *      1007 两次不一致, 1008 设置完成
 */
public class GesturePwdView extends View {

    public interface OnGestureFinishListener {
        void OnGestureFinish(int action, String gesture, List<Integer> positions);
    }

    // 最少连接的点数
    private static final int MIN_POINTS = 4;

    private OnGestureFinishListener listener;
    /**
     * The pad starts in verify mode. Setting 1001 before the first gesture makes finishGesture
     * store that entry and switch the status to 1002 by itself.
     */
    private int validationStatus = 1003;
    /**
     * It is compared as a digit string such as "0125". While it is null, every gesture long enough
     * in verify mode fails.
     */
    private String originalPwd;
    private String firstPwd;

    /**
     * Dot indices 0–8 in the order they were touched, counted row by row. Each index appears at
     * most once, because addPoint skips dots already selected.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    private float dotRadius;
    private float touchX, touchY;
    private boolean drawing;
    private boolean error;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 结束后稍候清除轨迹
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public GesturePwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnGestureFinishListener(OnGestureFinishListener listener) {
        this.listener = listener;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(int validationStatus) {
        this.validationStatus = validationStatus;
    }

    public void setOriginalPwd(String originalPwd) {
        this.originalPwd = originalPwd;
    }

    // 清除已画的轨迹
    public void reset() {
        // Cancels a pending clear, so it cannot wipe a new gesture started within the 500 ms
        // delay.
        removeCallbacks(clearTask);
        selected.clear();
        drawing = false;
        error = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is a square centred in the view. For 300×450: side 300, cell 100, left 0, top
        // 75. Dot 4 then sits at (150, 225), dotRadius is about 16.7 and the line width about 5.6.
        float side = Math.min(w, h);
        float cell = side / 3;
        float left = (w - side) / 2;
        float top = (h - side) / 2;
        for (int i = 0; i < 9; i++) {
            centerX[i] = left + cell * (i % 3) + cell / 2;
            centerY[i] = top + cell * (i / 3) + cell / 2;
        }
        dotRadius = cell / 6;
        linePaint.setStrokeWidth(dotRadius / 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = error ? Color.rgb(0xF2, 0x4B, 0x4B) : Color.rgb(0x2E, 0x8B, 0xF0);
        linePaint.setColor(color);
        // Each segment joins two consecutive selected dots; with fewer than two dots nothing is
        // drawn here.
        for (int i = 1; i < selected.size(); i++) {
            int from = selected.get(i - 1);
            int to = selected.get(i);
            canvas.drawLine(centerX[from], centerY[from], centerX[to], centerY[to], linePaint);
        }
        // While the finger is down, a loose line follows it from the last dot reached.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX[last], centerY[last], touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            if (selected.contains(i)) {
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(color);
            } else {
                dotPaint.setStyle(Paint.Style.STROKE);
                dotPaint.setStrokeWidth(dotRadius / 6);
                dotPaint.setColor(Color.rgb(0xBB, 0xBB, 0xBB));
            }
            canvas.drawCircle(centerX[i], centerY[i], dotRadius, dotPaint);
        }
    }

    // 手指经过的点加入手势
    private void addPoint(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX[i];
            float dy = y - centerY[i];
            // A dot counts when the finger is within twice its drawn radius (squared distances are
            // compared against 4·r²). Only the first new dot found is added per event, and dots
            // already in the gesture are ignored.
            if (dx * dx + dy * dy <= dotRadius * dotRadius * 4 && !selected.contains(i)) {
                selected.add(i);
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the previous trail and any pending clear before tracking
                // starts.
                reset();
                drawing = true;
                addPoint(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A tap that hit no dot ends without reporting anything.
                if (!selected.isEmpty()) {
                    finishGesture();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        // Redraws after every event, so the loose line tracks each move of touchX and touchY.
        invalidate();
        return true;
    }

    private void finishGesture() {
        // Each dot index becomes one digit: dots 0, 1, 2, 5 give "0125".
        StringBuilder builder = new StringBuilder();
        for (Integer pos : selected) {
            builder.append(pos);
        }
        String gesture = builder.toString();
        // The listener gets its own copy, because clearTask empties selected later.
        List<Integer> positions = new ArrayList<>(selected);

        int action;
        // Too few dots is checked first and changes neither validationStatus nor firstPwd, so the
        // user retries the same step.
        if (selected.size() < MIN_POINTS) {
            action = 1006;
        } else if (validationStatus == 1003) {
            action = gesture.equals(originalPwd) ? 1004 : 1005;
        } else if (validationStatus == 1001) {
            firstPwd = gesture;
            validationStatus = 1002;
            action = 1002;
        } else if (gesture.equals(firstPwd)) {
            action = 1008;
        } else {
            action = 1007;
        }

        // Set before onTouchEvent's invalidate, so the trail is painted red until it is cleared.
        error = action == 1005 || action == 1006 || action == 1007;
        postDelayed(clearTask, 500);
        if (listener != null) {
            listener.OnGestureFinish(action, gesture, positions);
        }
    }
}
