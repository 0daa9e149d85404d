/*
 * Owns the back-facing camera for the scanner and hands out preview frames one at a time.
 * openDriver must run first with a ready SurfaceHolder. After that, startPreview,
 * requestPreviewFrame and stopPreview act only while the camera is open, and closeDriver releases
 * it. Each requestPreviewFrame arms a one-shot callback; onPreviewFrame forwards that single frame
 * to the stored Handler and then forgets the handler, so every frame needs its own request. All
 * methods share one lock, so the handler fields and the previewing flag change together.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * 相机：打开后置摄像头并按屏幕方向预览，按请求把下一帧预览数据（NV21）交给指定的 Handler
 */
public class CameraManager implements Camera.PreviewCallback {
    private final Context context;
    private Camera camera;
    /**
     * Keeps start and stop from being repeated; closeDriver also resets it.
     */
    private boolean previewing;
    /**
     * The preview size is read once at open time and sent with every frame as its width and
     * height.
     */
    private int previewWidth;
    private int previewHeight;
    private Handler frameHandler;
    private int frameMessage;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans camera ids from 0 and stops at the first back-facing one; when none matches,
        // cameraId ends equal to the camera count.
        int cameraId = 0;
        while (cameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            cameraId++;
        }
        if (cameraId == Camera.getNumberOfCameras()) {
            throw new IOException("no back-facing camera");
        }
        Camera theCamera = Camera.open(cameraId);
        // 预览画面随屏幕方向转正
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270. With a sensor
        // orientation of 90, portrait (0) gives 90 and landscape (rotation 1) gives (90 - 90 +
        // 360) % 360 = 0; adding 360 keeps the value non-negative.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        theCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        theCamera.setPreviewDisplay(holder);
        Camera.Size size = theCamera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // camera is assigned only after every step has succeeded, so isOpen stays false if
        // setPreviewDisplay throws.
        camera = theCamera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears any armed one-shot callback so no frame arrives after the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        // Cleared even when not previewing, so a frame that is still on its way finds no handler
        // in onPreviewFrame.
        frameHandler = null;
    }

    /**
     * 下一帧以 handler 的 message 消息送出：arg1 宽，arg2 高，obj 帧数据
     */
    synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            frameHandler = handler;
            frameMessage = message;
            // A new request replaces the earlier handler and message if that frame has not arrived
            // yet.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        if (frameHandler != null) {
            // The frame array is passed as-is in obj, and the handler is dropped so that only one
            // message goes out per request.
            frameHandler.obtainMessage(frameMessage, previewWidth, previewHeight, data).sendToTarget();
            frameHandler = null;
        }
    }
}
