/*
 * Renders a string as a QR code bitmap sized from the screen. The constructor fixes the side
 * length once. encodeAsBitmap asks QRCodeWriter for a square BitMatrix of that size and copies it,
 * pixel by pixel, into an opaque black-and-white ARGB bitmap.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 把文本生成二维码图片，边长为屏幕较短边的 7/8
 */
public class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final String contents;
    private final int dimension;

    public QRCodeEncoder(Context context, String contents) {
        this.contents = contents;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 x 1920 screen gives 1080 * 7 / 8 = 945 pixels; multiplying before dividing keeps
        // the integer result exact.
        dimension = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 8;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension);
        // The size is read back from the matrix rather than assumed equal to dimension.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major layout: pixel (x, y) sits at y * width + x, which matches setPixels with a
            // stride of width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
