/*
 * Declares the presenter and view interfaces for a custom camera screen that captures, edits and
 * sends pictures and videos, including as profile media. Each click handler on PresenterListener
 * has a matching updateViewFor...Click on View that takes the same android.view.View. Both sides
 * refer to the operating mode through CustomCameraFragment.Mode. The widget type is written fully
 * qualified because the nested interface named View would otherwise shadow android.view.View.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.pelvonix.android.jottmessenger.fragment.CustomCameraFragment;
import com.pelvonix.android.jottmessenger.model.Folder;

import java.io.File;
import java.util.List;

public class CustomCameraContract {

    public interface PresenterListener {
        void onBackPressed();
        void onCenterButtonClick(android.view.View view);
        void onLeftButtonClick(android.view.View view);
        void onRightButtonClick(android.view.View view);
        void onFlashIconClick(android.view.View view);
        void onTimerButtonClick(android.view.View view);
        void onCameraButtonClick(android.view.View view);
        void onGalleryButtonClick(android.view.View view);
        void onDrawButtonClick(android.view.View view);
        void onTextOrUndoButtonClick(android.view.View view);
        void sendVideo(String filePath, int duration);
        /**
         * Both the path and the bitmap are nullable, so an image can be passed as a file path or
         * as an in-memory Bitmap, together with an int duration.
         */
        void sendImage(@Nullable String filePath, @Nullable Bitmap bitmap, int duration);
        void setOperationMode(CustomCameraFragment.Mode mode);
        void requestModeChange(CustomCameraFragment.Mode mode);
        void refreshGallery(File file);
        void loadImageFolders();
        void sendVideoProfile(String filePath);

        /**
         * Unlike sendImage, only the Bitmap is marked nullable here, and no duration is passed.
         */
        void sendImageProfile(String fileOrVideo, @Nullable Bitmap bitmap);
    }


    public interface View{
        void setMode(CustomCameraFragment.Mode mode);
        void setupViewForTakePictureMode();
        void setupViewForTakeVideoMode();
        void setupViewForEditPictureMode();
        void setupViewForDisplayVideo();
        void setupViewForRecordVideoMode();
        void updateViewForCenterButtonClick(android.view.View view);
        void updateViewForLeftButtonClick(android.view.View view);
        void updateViewForRightButtonClick(android.view.View view);
        void updateViewForFlashIconClick(android.view.View view);
        void updateViewForTimerTextClick(android.view.View view);
        void updateViewForCameraButtonClick(android.view.View view);
        void updateViewForGalleryButtonClick(android.view.View view);
        void updateViewForDrawButtonClick(android.view.View view);
        void updateViewForTextOrUndoButtonClick(android.view.View view);
        /**
         * Receives the Folder list and is the view-side counterpart to
         * PresenterListener.loadImageFolders.
         */
        void setGalleryFolders(List<Folder> folders);
        void setFrontCamera(boolean isFrontCamera);
        void setAutoFocusMode(String autoFocusMode);
    }

}
