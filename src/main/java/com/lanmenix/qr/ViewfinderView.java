/*
 * Custom view that paints the scanner overlay, centred in itself, on every draw. The frame is a
 * square of 5/8 of the shorter side. The area outside it is masked, its corners get L-shaped
 * marks, and a line steps down inside it while the attached CameraManager reports open. onDraw
 * schedules a redraw of the frame area every 20 ms until close() is called.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景框：框外半透明遮罩、四角标记，相机打开时框内有上下移动的扫描线
 */
public class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 20L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFF1E90FF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    /**
     * Distance of the scan line below the frame top; it is kept between draws and wrapped so it
     * stays inside the frame.
     */
    private int scanLineOffset;
    /**
     * Once false, onDraw stops scheduling the next redraw, and nothing here sets it back to true.
     */
    private boolean running = true;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * 停止扫描线动画
     */
    public void close() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A 1080 x 1920 view gives side 675, left 202, top 622, right 877 and bottom 1297.
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        int right = left + side;
        int bottom = top + side;
        float density = getResources().getDisplayMetrics().density;
        // Corner marks are 4 dp thick and one tenth of the side long.
        int thickness = (int) (4 * density);
        int corner = side / 10;

        paint.setColor(MASK_COLOR);
        // Four rectangles cover the areas above, left of, right of and below the frame, so the
        // frame itself stays unmasked.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        paint.setColor(FRAME_COLOR);
        // Each corner is two rectangles, one horizontal and one vertical, that meet at the frame
        // corner.
        canvas.drawRect(left, top, left + corner, top + thickness, paint);
        canvas.drawRect(left, top, left + thickness, top + corner, paint);
        canvas.drawRect(right - corner, top, right, top + thickness, paint);
        canvas.drawRect(right - thickness, top, right, top + corner, paint);
        canvas.drawRect(left, bottom - thickness, left + corner, bottom, paint);
        canvas.drawRect(left, bottom - corner, left + thickness, bottom, paint);
        canvas.drawRect(right - corner, bottom - thickness, right, bottom, paint);
        canvas.drawRect(right - thickness, bottom - corner, right, bottom, paint);

        if (cameraManager != null && cameraManager.isOpen() && side > 0) {
            // The line moves 2 dp per draw and wraps at side; the side > 0 test keeps the modulo
            // from dividing by zero before the view has a size.
            scanLineOffset = (scanLineOffset + (int) (2 * density)) % side;
            int lineTop = top + scanLineOffset;
            // The line reuses the frame colour, is inset by the corner thickness and is 2 dp tall.
            canvas.drawRect(left + thickness, lineTop, right - thickness, lineTop + density * 2, paint);
        }
        if (running) {
            // Only the frame bounds are invalidated, so the mask is not redrawn on each tick.
            postInvalidateDelayed(ANIMATION_DELAY, left, top, right, bottom);
        }
    }
}
