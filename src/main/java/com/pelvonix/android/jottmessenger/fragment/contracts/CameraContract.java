/*
 * Declares paired listener and view interfaces for a camera preview and its recording variant.
 * Each Camcorder interface extends its Camera counterpart, so a recording view must also provide
 * every preview, focus, capture and shutdown method.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import android.hardware.Camera;
import android.view.MotionEvent;

import com.pelvonix.android.jottmessenger.view.JLCameraTextureView;

public class CameraContract {

    public interface CameraPresenterListener{
        void onPreviewStarted(boolean success);
    }

    /**
     * Adds a recording outcome alongside the inherited preview outcome, and both are reported as a
     * boolean success flag rather than an exception.
     */
    public interface CamcorderPresenterListener extends CameraPresenterListener{
        void onRecordingStarted(boolean success);
    }


    public interface CameraView{
        boolean isFrontCamera();
        void switchCamera(boolean fromService);

        void takePicture(Camera.ShutterCallback shutter,
                         Camera.PictureCallback raw,
                         Camera.PictureCallback jpeg);
        void startPreview();
        void stopPreview();
        void restartPreview();
        void setAutoFocusMode(String focusMode);

        Camera getCamera();
        int getCameraId();
        void setPresenterListener(CameraPresenterListener presenterListener);
        void focusOnTouch(MotionEvent event, Camera.AutoFocusCallback autoFocusCallback, boolean setFocusModeBack);

        void shutDown();

        boolean isPreviewActive();

        void setSurfaceTextureListener(JLCameraTextureView.SurfaceTextureListener listener);

        void setFaceDetection(boolean useFaceDetection);
    }

    /**
     * Recording takes its output as a file path String. stopVideoRecord takes no argument, so the
     * view itself must keep track of the active recording between the two calls.
     */
    public interface CamcorderView extends CameraView{
        void startVideoRecord(String outputFile);
        void stopVideoRecord();
    }


}
