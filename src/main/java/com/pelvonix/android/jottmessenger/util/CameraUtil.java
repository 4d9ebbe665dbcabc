/*
 * Static helpers for camera preview orientation and size, and for decoding, scaling, rotating and
 * saving bitmaps. setupCameraPreview gets its rotation from getCameraDisplayOrientation.
 * getScaledBitmapFromFilePath first subsamples through decodeSampledBitmapFromFile and then scales
 * exactly. saveDrawable renders to a bitmap, writes a JPEG and then calls refreshGallery so the
 * file appears in the gallery.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.view.Surface;

import com.pelvonix.android.jottmessenger.application.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.droidparts.util.ResourceUtils;
import org.droidparts.util.ui.BitmapUtils;

public class CameraUtil {

    public static int dpToPx(Context context, int dp) {
        return ResourceUtils.dpToPx(context, dp);
    }

    /**
     * Degrees for setDisplayOrientation so the preview is upright at the current screen rotation.
     * Front cameras are mirrored, so their sum is negated: a front sensor at 270 with the screen
     * at 90 gives (360 - 0) % 360 = 0, and a back sensor at 90 with the screen at 0 gives 90.
     */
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
        // The window is normalised to long side w and short side h, so a portrait 1080x1920 window
        // is matched as 1920x1080.
        int w = Math.max(width, height), h = Math.min(width, height);
        Camera.Size best = null;
        // The first pass keeps only sizes whose width/height ratio is within 0.1 of w/h, and the
        // second pass, run only if none matched, takes any size. Within a pass the height nearest
        // h wins, and on ties the earlier size stays. For a 1920x1080 window (ratio 1.78),
        // 1280x720 passes while 640x480 (1.33) is skipped.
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

    /** The supported preview size with the most pixels. */
    public static Camera.Size getHighestPreviewSize(Camera.Parameters params) {
        // Areas are compared as width times height; on equal areas the earlier size is kept, and
        // an empty list returns null.
        Camera.Size highest = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (highest == null || size.width * size.height > highest.width * highest.height) highest = size;
        }
        return highest;
    }

    /** Decodes the file subsampled by a power of 2 so that it stays at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while one more halving still keeps both sides at or above the
        // request. For a 4000x3000 file and a 1000x700 request it goes to 2 (2000x1500), then 4
        // (1000x750), and stops because 8 would give 500x375.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getBitmapFromFilePath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap getBitmapFromFilePath(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /** The image scaled to fit in width x height, keeping its aspect ratio. */
    public static Bitmap getScaledBitmapFromFilePath(String path, int width, int height) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, width, height);
        if (bitmap == null) return null;
        // The smaller ratio makes the image fit inside the box: 1000x750 into 500x500 scales by
        // 0.5 to 500x375. An image smaller than the box gets a scale above 1 and is enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap getSquareBitmap(Bitmap bitmap) {
        return BitmapUtils.getSquare(bitmap);
    }

    /** Rotates by degrees, mirrored horizontally if flip (front camera). */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean flip) {
        Matrix matrix = new Matrix();
        // The mirror is added after the rotation, so it flips the already rotated image left to
        // right.
        matrix.postRotate(degrees);
        if (flip) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Has the media scanner add the file to the device's gallery. */
    public static void refreshGallery(File file) {
        MediaScannerConnection.scanFile(Application.getAppContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void saveDrawable(Activity activity, Drawable drawable) {
        saveDrawable(drawable);
    }

    /** Saves what the drawable shows as a JPEG in the pictures folder, and adds it to the gallery. */
    public static void saveDrawable(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, so the drawable needs a positive
        // intrinsic width and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        File file = ChatImageUtil.getOutputMediaFileFromPicturesFolder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here means the gallery scan runs only after the JPEG was written without
            // error.
            return;
        }
        refreshGallery(file);
    }
}
