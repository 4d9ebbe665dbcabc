/*
 * SurfaceView that shows a camera's preview. It registers itself as its holder's callback, starts
 * the preview when the surface is created, and restarts it after each size or format change, so
 * the camera must be open before the view is attached.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Shows the preview of an opened camera; the owner releases the camera. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The running preview is stopped before its display is set again.
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Failures are only logged, so the view stays empty instead of the error reaching the
            // caller.
            Log.d("CameraPreview", "could not start the preview: " + e.getMessage());
        }
    }
}
