package com.pelvonix.android.jottmessenger.fragment.presenters;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelvonix.android.jottmessenger.fragment.CustomCameraFragment;
import com.pelvonix.android.jottmessenger.fragment.contracts.CustomCameraContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Folder;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter for the custom camera. Every bundle sent to the parent carries fragment_holder 13.
 * Images and profile images share action 168, videos and profile videos share 138, and back uses
 * 135.
 */
public class CustomCameraPresenter implements CustomCameraContract.PresenterListener {
    /**
     * Instance to listener for interaction with Parent
     **/
    @NonNull
    private FragmentInteractionListener mListener;

    /**
     * Instance to view contract
     **/
    @NonNull
    private CustomCameraContract.View mCustomCameraView;

    public CustomCameraPresenter(@NonNull CustomCameraContract.View customCameraView, @NonNull FragmentInteractionListener listener) {
        this.mListener = listener;
        this.mCustomCameraView = customCameraView;
    }

    /**
     * Used to set current camera facing i.e. front or back camera
     *
     * @param isFrontCamera flag to determine current front, true for front camera and false for back camera
     */
    public void setFrontCamera(boolean isFrontCamera) {
        mCustomCameraView.setFrontCamera(isFrontCamera);
    }

    /**
     * Used to send image captured to parent
     */
    @Override
    public void sendImage(@Nullable String videoPath, @Nullable Bitmap bitmap, int timerCount) {
        // video_path and bitmap_data are added only when they are non-null, so the receiver must
        // treat both as optional. timer_count is always present.
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_holder", 13);
        bundle.putInt("action_code", 168);
        if (videoPath != null) {
            bundle.putString("video_path", videoPath);
        }
        if (bitmap != null) {
            bundle.putParcelable("bitmap_data", bitmap);
        }
        bundle.putInt("timer_count", timerCount);
        mListener.onFragmentInteraction(bundle);
    }

    /**
     * Send image for profile picture
     *
     * @param path
     * @param bitmap
     */
    @Override
    public void sendImageProfile(String path, @Nullable Bitmap bitmap) {
        // Uses the same action code as sendImage but never adds timer_count. The path is put even
        // when it is null.
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 13);
            bundle.putInt("action_code", 168);
            bundle.putString("video_path", path);
            if (bitmap != null) {
                bundle.putParcelable("bitmap_data", bitmap);
            }
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Used to send video captured to parent
     *
     * @param videoPath saved video path for the recorded video
     */
    @Override
    public void sendVideo(String videoPath, int timerCount) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 13);
            bundle.putInt("action_code", 138);
            bundle.putString("video_path", videoPath);
            bundle.putInt("timer_count", timerCount);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Used to send video to profile
     *
     * @param videoPath video path
     */
    @Override
    public void sendVideoProfile(String videoPath) {
        // Same action code as sendVideo, but without timer_count.
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 13);
            bundle.putInt("action_code", 138);
            bundle.putString("video_path", videoPath);
            mListener.onFragmentInteraction(bundle);
        }
    }


    /**
     * Used to handle back button pressed on custom fragment, send on backpress event for Parent to handle.
     */
    @Override
    public void onBackPressed() {
        // The fragment does not handle back itself. It passes the event to the parent.
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 13);
            bundle.putInt("action_code", 135);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * refresh gallery media when image/video captured
     */
    @Override
    public void refreshGallery(File savePath) {
        CameraUtil.refreshGallery(savePath);
    }

    /**
     * Loads and sorts the image folders in the background, then hands them to the view
     */
    @Override
    public void loadImageFolders() {
        // The folder scan and sort run off the main thread. The view receives the list in
        // onPostExecute, on the main thread.
        new AsyncTask<Void, Void, Void>() {
            private List<Folder> folders = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                folders = FileUtil.getFoldersWithImages();
                // Folder must be Comparable for this sort. The order the view shows is the order
                // defined there.
                Collections.sort(folders);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                mCustomCameraView.setGalleryFolders(folders);
            }
        }.execute();
    }

    /**
     * Sets the operation mode of this view.
     *
     * @param mode the new mode
     */
    @Override
    public void setOperationMode(CustomCameraFragment.Mode mode) {
        // The view's mode is updated before any focus or layout change. Focus mode is changed only
        // for TAKE_PICTURE and TAKE_VIDEO, so the other modes keep whatever focus mode was set
        // before.
        mCustomCameraView.setMode(mode);
        switch (mode) {
            case TAKE_PICTURE:
                mCustomCameraView.setAutoFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCustomCameraView.setupViewForTakePictureMode();
                break;
            case EDIT_PICTURE:
                mCustomCameraView.setupViewForEditPictureMode();
                break;
            case TAKE_VIDEO:
                mCustomCameraView.setAutoFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCustomCameraView.setupViewForTakeVideoMode();
                break;
            case RECORD_VIDEO:
                mCustomCameraView.setupViewForRecordVideoMode();
                break;
            case DISPLAY_VIDEO:
                mCustomCameraView.setupViewForDisplayVideo();
                break;
        }
    }


    /**
     * Updates the mode of operations this view is in.
     *
     * @param mode the requested mode
     */
    @Override
    public void requestModeChange(CustomCameraFragment.Mode mode) {
        // The current mode is not checked, so requesting the mode already in use runs its setup
        // again.
        setOperationMode(mode);
    }

    /**
     * Callback fired when the timer icon is clicked.
     *
     * @param timerIcon
     */
    @Override
    public void onTimerButtonClick(View timerIcon) {
        mCustomCameraView.updateViewForTimerTextClick(timerIcon);
    }

    /**
     * Callback fire when Draw button clicked
     *
     * @param drawIcon
     */
    @Override
    public void onDrawButtonClick(View drawIcon) {
        mCustomCameraView.updateViewForDrawButtonClick(drawIcon);
    }

    /**
     * Callback fired when the text or undo button is clicked.
     *
     * @param textOrUndoButton
     */
    @Override
    public void onTextOrUndoButtonClick(View textOrUndoButton) {
        mCustomCameraView.updateViewForTextOrUndoButtonClick(textOrUndoButton);
    }

    /**
     * Callback fired when the flash mode icon is clicked.
     *
     * @param flashIcon
     */
    @Override
    public void onFlashIconClick(View flashIcon) {
        mCustomCameraView.updateViewForFlashIconClick(flashIcon);
    }

    /**
     * Callback fired when the left button is clicked.
     *
     * @param leftButton
     */
    @Override
    public void onLeftButtonClick(View leftButton) {
        mCustomCameraView.updateViewForLeftButtonClick(leftButton);
    }

    /**
     * Callback fired when the right button is clicked.
     *
     * @param rightButton
     */
    @Override
    public void onRightButtonClick(View rightButton) {
        mCustomCameraView.updateViewForRightButtonClick(rightButton);
    }

    /**
     * Callback fired when the center button is clicked.
     *
     * @param centerButton
     */
    @Override
    public void onCenterButtonClick(View centerButton) {
        mCustomCameraView.updateViewForCenterButtonClick(centerButton);
    }

    /**
     * Callback fired when the place photo into Gallery button is clicked.
     *
     * @param galleryIcon
     */
    @Override
    public void onGalleryButtonClick(View galleryIcon) {
        mCustomCameraView.updateViewForGalleryButtonClick(galleryIcon);
    }

    /**
     * Callback fired when the return to camera button is clicked.
     *
     * @param cameraIcon
     */
    @Override
    public void onCameraButtonClick(View cameraIcon) {
        mCustomCameraView.updateViewForCameraButtonClick(cameraIcon);
    }
}
