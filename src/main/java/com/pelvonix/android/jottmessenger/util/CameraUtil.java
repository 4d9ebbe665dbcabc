package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import org.droidparts.util.ResourceUtils;

public class CameraUtil {

    public static int dpToPx(Context context, int dp) {
        return ResourceUtils.dpToPx(context, dp);
    }

    public static int getCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Turns the preview upright and picks the supported preview size closest to the window (any orientation). */
    public static void setupCameraPreview(Activity activity, Camera camera, int cameraId, int width, int height) {
        camera.setDisplayOrientation(getCameraDisplayOrientation(activity, cameraId, camera));
        Camera.Parameters params = camera.getParameters();
        int w = Math.max(width, height), h = Math.min(width, height);
        Camera.Size best = null;
        for (boolean matchRatio : new boolean[]{true, false}) {
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (matchRatio && Math.abs((double) size.width / size.height - (double) w / h) > 0.1) continue;
                if (best == null || Math.abs(size.height - h) < Math.abs(best.height - h)) best = size;
            }
            if (best != null) break;
        }
        params.setPreviewSize(best.width, best.height);
        camera.setParameters(params);
    }
}
