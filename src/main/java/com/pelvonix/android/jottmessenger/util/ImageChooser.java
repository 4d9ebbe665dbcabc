/*
 * Lets an activity pick a gallery image and receive it as a local file. pickImage starts the
 * picker, the activity must forward its onActivityResult here, and on success the image is copied
 * into a new file from ChatImageUtil whose path goes to the listener.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.droidparts.util.IOUtils;
import org.droidparts.util.L;

public class ImageChooser {

    public interface Listener {
        void photoSelected(String filePath);
    }

    private static final int REQUEST_PICK_IMAGE = 4201;

    private Activity mActivity;
    private Listener mListener;

    public ImageChooser(Activity activity, Listener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the activity can handle them; true means the result
        // was consumed, even when the pick was cancelled or the copy failed.
        if (requestCode != REQUEST_PICK_IMAGE) {
            return false;
        }
        // A cancelled pick or a result without a URI produces no callback.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            File file = ChatImageUtil.getOutputMediaImageFile();
            InputStream in = null;
            OutputStream out = null;
            boolean copied = false;
            try {
                in = mActivity.getContentResolver().openInputStream(data.getData());
                out = new FileOutputStream(file);
                IOUtils.copy(in, out);
                copied = true;
            } catch (Exception e) {
                L.e(e);
            } finally {
                IOUtils.silentlyClose(in, out);
            }
            // The listener hears only about a copy that finished without an exception.
            if (copied) {
                mListener.photoSelected(file.getAbsolutePath());
            }
        }
        return true;
    }
}
