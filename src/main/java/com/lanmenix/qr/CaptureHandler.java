/*
 * Runs the scan loop between the main thread and a private decode thread. The constructor starts
 * the preview and asks CameraManager for one frame addressed to the decode thread. DecodeHandler
 * tries to read a QR code from the frame's luminance and posts success or failure back here. A
 * failure requests the next frame at once; a success hands the Result to DecodeListener and stops
 * requesting until R.id.restart_preview arrives. quitSynchronously stops the preview, ends the
 * decode thread and drops queued results.
 */
package com.lanmenix.qr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.listener.DecodeListener;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码流程（主线程）：取一帧预览交给解码线程，识别出二维码后交给 DecodeListener，
 * 否则再取下一帧。识别成功后停止取帧，直到收到 R.id.restart_preview。
 */
public class CaptureHandler extends Handler {
    /**
     * Codes passed between the two handlers; a restart arrives instead as R.id.restart_preview.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final CameraManager cameraManager;
    private final DecodeListener listener;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * SUCCESS means idle after a decode, PREVIEW means a frame is requested or being decoded, and
     * DONE means stopped; restartPreviewAndDecode acts only from SUCCESS.
     */
    private State state;

    // 解码线程：把帧的亮度（Y）平面按二维码识别
    private class DecodeHandler extends Handler {
        private final QRCodeReader reader = new QRCodeReader();

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != DECODE) {
                return;
            }
            byte[] data = (byte[]) msg.obj;
            int width = msg.arg1;
            int height = msg.arg2;
            // NV21 data begins with the full-size Y plane, so a width by height crop at 0,0 covers
            // exactly the luminance bytes; false means no horizontal flip.
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            // HybridBinarizer turns the luminance into black and white using local thresholds
            // before decoding.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Result result = reader.decode(bitmap, hints);
                CaptureHandler.this.obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
            } catch (ReaderException e) {
                // ReaderException covers not-found, checksum and format errors alike, and each of
                // them just leads to another frame.
                CaptureHandler.this.sendEmptyMessage(DECODE_FAILED);
            } finally {
                // Resetting clears the reader's state so each frame is decoded fresh.
                reader.reset();
            }
        }
    }

    public CaptureHandler(String charset, CameraManager cameraManager, DecodeListener listener) {
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.listener = listener;
        // The only hint is the character set used to read the text inside the code.
        hints.put(DecodeHintType.CHARACTER_SET, charset);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper());
        // Starting in SUCCESS is what lets the restartPreviewAndDecode call below take effect.
        state = State.SUCCESS;
        // The preview must be running before a frame is requested, because requestPreviewFrame
        // does nothing otherwise.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (msg.what == DECODE_SUCCEEDED) {
            state = State.SUCCESS;
            // No new frame is requested here; the loop waits for R.id.restart_preview.
            listener.onDecode((Result) msg.obj);
        } else if (msg.what == DECODE_FAILED) {
            // 这一帧没有识别出二维码，取下一帧
            state = State.PREVIEW;
            // A failed frame keeps the loop going by asking for the next one straight away.
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        // quit stops the decode looper, and join waits at most 500 ms, so this can return while a
        // decode is still running.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops decode results already queued on the main thread; restart messages are left in
        // place.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
