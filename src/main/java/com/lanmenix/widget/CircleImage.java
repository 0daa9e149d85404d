/*
 * Shows the picture clipped to a circle: each onDraw rebuilds one reused path as a circle centred
 * in the view and runs the normal image drawing inside that clip.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁剪成圆形显示
 */
public class CircleImage extends ImageView {
    private final Path circle = new Path();

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Radius is half the shorter side, so a 200×100 view gets a circle of radius 50 centred at
        // (100, 50), and everything outside it stays blank.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
