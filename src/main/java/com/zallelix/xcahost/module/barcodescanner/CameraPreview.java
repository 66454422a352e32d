/*
 * A SurfaceView that shows the camera preview for scanning. It registers itself as its holder's
 * callback. Each time the surface reports a size, it restarts the preview with the holder, the
 * preview callback and a 90° display, then starts autofocus. The create and destroy callbacks do
 * nothing.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview, and starts its preview callback and autofocus once the surface is there.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        // The new camera is only used on the next surfaceChanged; a preview already running is
        // left as it is.
        mCamera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing can be set up without both a camera and a surface; the next surfaceChanged tries
        // again.
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped before the display and orientation are reconfigured. Stopping
            // a camera that is not previewing has no effect.
            mCamera.stopPreview();
            // Rotates the preview 90° clockwise, to suit a portrait screen.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            // A failure is only logged, so the preview simply stays blank.
            Log.d("BarcodeScanner", "camera preview error: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
