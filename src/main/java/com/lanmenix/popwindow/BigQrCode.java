package com.lanmenix.popwindow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 放大显示的二维码，盖在整个界面上，点击关闭。
 * bounds: left(=right) 为二维码左右的边距，top 为上边的位置，bottom 为下边到屏幕底部的距离
 */
public class BigQrCode extends View implements View.OnClickListener {
    private Activity activity;
    private ImageView anchor;
    private Rect bounds;
    private Bitmap qrBitmap;
    private final Rect dst = new Rect();
    private final Paint paint = new Paint();

    public BigQrCode(Activity activity, ImageView anchor, Rect origin) {
        super(activity);
        this.activity = activity;
        this.anchor = anchor;
        this.bounds = new Rect(origin);
        setOnClickListener(this);
    }

    public void setQrBitmap(Bitmap bitmap) {
        qrBitmap = bitmap;
        invalidate();
    }

    public void setBounds(Rect rect) {
        bounds = new Rect(rect);
        invalidate();
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    // 盖在界面上显示，显示期间隐藏小二维码
    public void show() {
        if (isShowing()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        anchor.setVisibility(View.INVISIBLE);
    }

    public void dismiss() {
        if (isShowing()) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor.setVisibility(View.VISIBLE);
    }

    // 界面销毁时移除并释放图片
    public void release() {
        dismiss();
        qrBitmap = null;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (qrBitmap == null) {
            return;
        }
        // 在可用区域内居中的正方形
        int width = getWidth() - bounds.left - bounds.right;
        int height = getHeight() - bounds.top - bounds.bottom;
        int side = Math.min(width, height);
        int left = bounds.left + (width - side) / 2;
        int top = bounds.top + (height - side) / 2;
        dst.set(left, top, left + side, top + side);
        canvas.drawBitmap(qrBitmap, null, dst, paint);
    }
}
