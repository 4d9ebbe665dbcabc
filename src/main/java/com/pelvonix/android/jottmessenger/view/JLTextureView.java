/*
 * Shows a live preview from the first back-facing camera on this view's own SurfaceTexture. When
 * the surface becomes available, a worker thread opens and configures the camera and starts the
 * preview. When the surface is destroyed, another worker releases it. The UI thread and these
 * workers share the camera handle, and it is only changed while holding this view's monitor, so
 * opening and releasing never interleave. Each new open or release first interrupts the earlier
 * workers.
 */
package com.pelvonix.android.jottmessenger.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

/**
 * TextureView that shows the live back-camera preview.
 */
public class JLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private Context mContext;
    private Camera mCamera;
    private Thread mOpenCameraThread;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Keeps its previous value, 0 at first, when no back-facing camera is found, so that index is
     * opened instead.
     */
    private int mCameraId;
    private Thread mRleaseCameraThread;

    public JLTextureView(Context context) {
        super(context);
        mContext = context;
        setSurfaceHolder();
    }

    public JLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setSurfaceHolder();
    }

    /**
     * Returns the opened camera or null. Any camera already held is released first. If open
     * throws, the exception is printed and null comes back, because mCamera was already cleared.
     */
    private Camera getCameraInstance() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cnt = Camera.getNumberOfCameras();
            for (int i = 0; i < cnt; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraId = i;
                    break;
                }
            }
            mCamera = Camera.open(mCameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCamera;
    }

    /**
     * The release runs on a new thread, so the caller returns without waiting for the monitor.
     */
    public void releaseCamera() {
        if (mOpenCameraThread != null) {
            Log.d(getClass().getName(), "releaseCamera: interrup the open Camera thread");
            mOpenCameraThread.interrupt();
        }
        if (mRleaseCameraThread != null) {
            Log.d(getClass().getName(), "releaseCamera: interrup the release Camera thread");
            mRleaseCameraThread.interrupt();
        }
        Runnable releaseCamThread = new Runnable() {

            @Override
            public void run() {
                synchronized (JLTextureView.this) {
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                }
            }
        };

        mRleaseCameraThread = new Thread(releaseCamThread);
        mRleaseCameraThread.start();
    }

    private void showLiveCam(final SurfaceTexture surface) {
        if (mOpenCameraThread != null) {
            Log.d(getClass().getName(), "showLiveCam: interrup the open Camera thread");
            mOpenCameraThread.interrupt();
        }
        if (mRleaseCameraThread != null) {
            Log.d(getClass().getName(), "showLiveCam: interrup the release Camera thread");
            mRleaseCameraThread.interrupt();
        }
        Runnable openCamThread = new Runnable() {

            @Override
            public void run() {
                // An interrupt sent while this worker waits for the monitor does not wake it. The
                // flag is read once the lock is held, so a superseded open exits without touching
                // the camera.
                synchronized (JLTextureView.this) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                try {
                    mCamera = getCameraInstance();
                    if (mCamera != null) {
                        // The cast needs the view to live in an Activity context; a failed cast is
                        // caught and printed below.
                        CameraUtil.setupCameraPreview((Activity) mContext, mCamera, mCameraId,
                                ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
                        // The Camera API needs the preview texture attached before startPreview is
                        // called.
                        mCamera.setPreviewTexture(surface);
                        mCamera.startPreview();
                    } else {
                        Log.d(getClass().getName(), "can not get the camera. Try to release it.");
                        // This worker already holds the monitor, and Java monitors are reentrant,
                        // so the nested synchronized block does not deadlock.
                        releaseCamImmediately();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            }
        };

        mOpenCameraThread = new Thread(openCamThread);
        mOpenCameraThread.start();
    }

    private void setSurfaceHolder() {
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        showLiveCam(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Interrupts any pending open first, so that worker exits once it gets the lock. Then it
     * releases on the calling thread, waiting for the monitor if an open worker holds it.
     */
    public void releaseCamImmediately() {
        if (mOpenCameraThread != null) {
            mOpenCameraThread.interrupt();
        }
        synchronized (this) {
            if (mCamera != null) {
                Log.d(getClass().getName(), "releaseCamImmediately:Camera release");
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
