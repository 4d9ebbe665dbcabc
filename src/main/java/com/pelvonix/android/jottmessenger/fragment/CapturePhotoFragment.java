/*
 * Shows a live camera preview with a capture button and a gallery button, and hands the resulting
 * image file to the host activity through Listener. onResume first sizes the preview container as
 * a square of device width, then opens the front camera, resizes the container to the camera's
 * preview aspect ratio and adds the preview view; onPause releases the camera and removes those
 * views. A capture goes through pictureCallback, which rotates the JPEG (mirroring it for a front
 * camera), writes it to a new file and reports it. A gallery pick goes through a crop activity
 * before onPhotoSelected. The capture and camera-switch paths share mCamera, cameraId, mode and
 * the safeToTakePicture flag.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.CameraPreview;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.TopNavBar;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.CircularMockView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host activity must implement Listener. Arguments KEY_SHOW_TOP_BAR,
 * KEY_HIDE_CIRCULAR_INDICATOR and "showTopMargin" control the top bar, the circular indicator and
 * the root top margin.
 */
public class CapturePhotoFragment extends JLFragment implements View.OnClickListener, TopNavBar.Listener {
    /**
     * Screen width in pixels, read in initViews; both layout methods size the preview container
     * from it.
     */
    private int deviceWidth;

    private static final String TAG = CapturePhotoFragment.class.getSimpleName();
    /**
     * Request codes let onActivityResult tell the gallery pick apart from the crop that follows
     * it.
     */
    private static final int REQUEST_LOAD_PICTURE_FROM_GALLERY = 1;
    private static final int REQUEST_CROP_PICTURE = 2;

    private ImageView galleryButton;
    private ImageButton capturePhotoButton;
    private FrameLayout previewContainer;
    private CameraPreview cameraPreview;
    private View circularIndicator;

    private Camera mCamera;
    private int cameraId;
    private View btnContainer;
    /**
     * Set true once a preview is attached and cleared when takePicture is issued; pictureCallback
     * sets it back. This blocks a second capture while one is pending.
     */
    private boolean safeToTakePicture;
    /**
     * Reset to FRONT in onActivityCreated; switchCamera toggles it.
     */
    private Mode mode;
    private Listener listener;

    public static final String KEY_SHOW_TOP_BAR = "keyShowTopBar";
    public static final String KEY_HIDE_CIRCULAR_INDICATOR = "keyHideCircularIndicator";
    /**
     * Defaults to true; onCreate overwrites it from the arguments before onCreateView applies it.
     */
    private boolean mShowTopMargin = true;
    /**
     * Crop destination, chosen when the gallery result arrives and reported when the crop result
     * arrives, so it must survive between those two callbacks.
     */
    File outputMediaFile;
    
    /**
     * onPhotoTaken carries the rotated bitmap as well as the saved file; onPhotoSelected carries
     * only the cropped file.
     */
    public interface Listener {
        public void onPhotoTaken(CapturePhotoFragment fragment, File photoFile, Bitmap bitmap);

        public void onPhotoSelected(CapturePhotoFragment fragment, File photoFile);
    }

    public enum Mode {
        FRONT,
        BACK
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_capture_photo, container, false);
        // The margin is applied to the inflated root's layout params before the view is returned.
        return showTopMargin(v);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Camera-debug:Capture", "onActivityCreated");
        mode = Mode.FRONT;
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Camera-debug:Capture", "onCreate");
        // Missing arguments or a missing "showTopMargin" key both give true.
        mShowTopMargin = getArguments() == null || getArguments().getBoolean("showTopMargin", true);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.d("Camera-debug:Capture", "onAttach");
        try {
            // The cast fails fast if the host activity does not implement Listener.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ChatMessageFragment.Listener");
        }
    }
    
    private View showTopMargin(View v) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if(mShowTopMargin) {
            // 56 dp converted to pixels, e.g. 112 px at a density of 2.
            params.setMargins(0, (int) TextUtil.dpToPixel(56.0F, getActivity()), 0, 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        v.setLayoutParams(params);
        return v;
    }
    
    private void initViews() {
        Log.d("Camera-debug:Capture", "initViews");
        // getView() must already exist here, which is why this runs from onActivityCreated and not
        // from onCreate.
        circularIndicator = getView().findViewById(R.id.view_circular_indicator);

        // Show the TopNavBar if given the check
        if (getArguments() != null) {
            if (getArguments().getBoolean(KEY_SHOW_TOP_BAR)) {
                TopNavBar topNavBar = (TopNavBar) getView().findViewById(R.id.top_nav_bar);
                topNavBar.setVisibility(View.VISIBLE);
                topNavBar.setRightButtonImageResource(R.drawable.camera_flip_icon);
                topNavBar.setMode(TopNavBar.Mode.PHOTO_CAPTURE);
                topNavBar.setListener(this);
                topNavBar.enableBackButton(true);
                
                // The same flag that hides the indicator selects the cover-picture title;
                // otherwise the profile-picture title is used.
                if(getArguments().getBoolean(KEY_HIDE_CIRCULAR_INDICATOR)) {
                    topNavBar.setTitle(getString(R.string.take_cover_picture));
                } else {
                    topNavBar.setTitle(getString(R.string.take_profile_picture));
                }
            }

            if (getArguments().getBoolean(KEY_HIDE_CIRCULAR_INDICATOR)) {
                circularIndicator.setVisibility(View.GONE);
            }
        }

        galleryButton = (ImageView) getView().findViewById(R.id.btn_gallery);
        galleryButton.setOnClickListener(this);

        // The newest gallery image becomes a square thumbnail on the gallery button; with no image
        // the button keeps its layout drawable.
        Bitmap lastPictureFromGallery = getLastPictureFromGallery();
        if (lastPictureFromGallery != null) {
            galleryButton.setImageBitmap(CameraUtil.getSquareBitmap(lastPictureFromGallery));
        }

        capturePhotoButton = (ImageButton) getView().findViewById(R.id.btn_capture_photo);
        capturePhotoButton.setOnClickListener(this);

        previewContainer = (FrameLayout) getView().findViewById(R.id.preview_container);
        btnContainer = getView().findViewById(R.id.btn_container);

        deviceWidth = ViewUtil.getDeviceWidth();
    }
    
    /**
     * Queries MediaStore images sorted by DATE_TAKEN descending, so the first row is the newest
     * one. Returns null when there is no cursor, no row or no file at the stored path. The cursor
     * is closed in finally even if decoding throws.
     */
    private Bitmap getLastPictureFromGallery() {
        Bitmap bitmap = null;
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
        };
        final Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 1 is DATA in the projection above, i.e. the file path.
                String imageLocation = cursor.getString(1);
                File imageFile = new File(imageLocation);

                Log.d("Camera-debug:Capture", "getLastPictureFromGallery found image:" + imageFile.exists());
                if (imageFile.exists()) {
                    int sizePx = CameraUtil.dpToPx(getActivity(),80);// set the picture to be of size 80x80 dp
                    bitmap = CameraUtil.decodeSampledBitmapFromFile(imageLocation, sizePx, sizePx);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmap;
    }

    /**
     * The preview size is read from mCamera, which both callers pass in as cam.
     */
    private CameraPreview setupCameraPreview(Camera cam) {
        Log.d("Camera-debug:Capture", "setupCameraPreview ");
        Camera.Size size = CameraUtil.getHighestPreviewSize(mCamera.getParameters());
        CameraUtil.setupCameraPreview(getActivity(),cam, cameraId, size.width, size.height);
        return new CameraPreview(getActivity(), cam);
    }

    private void addCameraView(Camera cam) {
        Log.d("Camera-debug:Capture", "addCameraView ");
        cameraPreview = setupCameraPreview(cam);
        // Capturing becomes possible only once a preview is attached.
        safeToTakePicture = true;
        previewContainer.addView(cameraPreview);
        // Added after the preview, so FrameLayout draws this transparent overlay on top of it.
        CircularMockView circularMockView = new CircularMockView(getActivity(), Color.TRANSPARENT);
        previewContainer.addView(circularMockView);
    }

    /**
     * Gives the container a deviceWidth square before any camera is open. Because height equals
     * width, the subtracted half-difference is 0 and the top margin is just the action bar height
     * or 0. This also fixes params.width, which layoutCameraPreviewWithCamera keeps.
     */
    private void layoutCameraPreviewSpaceWithoutCamera() {
        Log.d("Camera-debug:Capture", "layoutCameraPreviewSpaceWithoutCamera ");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        params.width = deviceWidth;
        params.height = deviceWidth;
        boolean showTopBar = false; 
        if(getArguments() != null) {
            showTopBar = getArguments().getBoolean(KEY_SHOW_TOP_BAR, false); 
        }
        Log.d("Camera-debug:Capture", "params.height - params.width = " + (params.height - params.width));
        params.setMargins(0, (showTopBar ? (int)getResources().getDimension(R.dimen.abc_action_bar_default_height_material):0) 
                - (params.height - params.width) / 2, 0, 0);
        previewContainer.setLayoutParams(params);
        layoutBottomBarAndCircularIndicator(params);
    }

    /**
     * Resizes the container to the preview aspect ratio at full width. Width and height are
     * swapped when the display is rotated 90 or 270 degrees. With deviceWidth 1080, preview
     * 1920x1080 and orientation 90: height = 1080*1920/1080 = 1920, top margin = -(1920-1080)/2 =
     * -420. The taller preview is shifted up by half its overflow.
     */
    private void layoutCameraPreviewWithCamera() {
        Log.d("Camera-debug:Capture", "layoutCameraPreviewWithCamera ");
        int orientation = CameraUtil.getCameraDisplayOrientation(getActivity(), cameraId, mCamera);
        Camera.Size size = CameraUtil.getHighestPreviewSize(mCamera.getParameters());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        if (orientation == 90 || orientation == 270) {
            params.height = deviceWidth * size.width / size.height;
        } else {
            // With orientation 0 or 180 and the same sizes, height = 1080*1080/1920 = 607 after
            // integer division.
            params.height = deviceWidth * size.height / size.width;
        }
        params.setMargins(0, -(params.height - params.width) / 2,// margin top= half of removed height
                0, 0);

        previewContainer.setLayoutParams(params);
        layoutBottomBarAndCircularIndicator(params);
    }

    /**
     * Moves the indicator below the action bar only when it is visible and the top bar is shown.
     * The button container gets the preview's negative half-overflow plus the action bar height
     * when the top bar is shown. In the 1920-high example with no top bar that is -420.
     */
    private void layoutBottomBarAndCircularIndicator(RelativeLayout.LayoutParams cameraPreviewParams) {
        Log.d("Camera-debug:Capture", "layoutBottomBarAndCircularIndicator ");
        if (circularIndicator.getVisibility() == View.VISIBLE
                && getArguments() != null && getArguments().getBoolean(KEY_SHOW_TOP_BAR)) {
            RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) circularIndicator.getLayoutParams();
            int marginTop = (int)getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
            indicatorParams.setMargins(0, marginTop, 0, 0);
            circularIndicator.setLayoutParams(indicatorParams);
        }
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) btnContainer.getLayoutParams();
        int topMargin = (getArguments() != null && getArguments().getBoolean(KEY_SHOW_TOP_BAR)) ? (int)getResources().getDimension(R.dimen.abc_action_bar_default_height_material) : 0;

        btnParams.setMargins(0, -(cameraPreviewParams.height - cameraPreviewParams.width) / 2 + topMargin, 0, 0);

        btnContainer.setLayoutParams(btnParams);
    }

    /**
     * Only opens and lays out; the caller adds the preview view.
     */
    private void initCamera(Mode mode) {
        Log.d("Camera-debug:Capture", "initCamera ");
        mCamera = getCameraInstance(mode);
        if (mCamera != null) {
            layoutCameraPreviewWithCamera();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks after the fragment has detached.
        if(getActivity() == null) {return;}
        if (v == galleryButton) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, REQUEST_LOAD_PICTURE_FROM_GALLERY);
        } else if (v == capturePhotoButton) {
            if (mCamera != null && safeToTakePicture) {

                // allow the button to not be clickable anymore so it doesn't crash from rapid clicks
                try {
                    // The third argument is the JPEG callback; the shutter and raw callbacks are
                    // not used.
                    mCamera.takePicture(null, null, pictureCallback);
                    // Cleared only if takePicture did not throw; on failure the flag stays true,
                    // so the user can retry after the toast.
                    safeToTakePicture = false;
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.error_taking_picture), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Receives the JPEG bytes, rotates them by the sensor orientation of cameraId, saves them at
     * quality 25 and reports the file together with the bitmap.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile = ChatImageUtil.getOutputMediaFileFromPicturesFolder();
            // Without a destination file nothing is decoded or reported; capture is simply
            // re-enabled.
            if (pictureFile == null) {
                safeToTakePicture = true;
            } else {
                try {
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data != null ? data.length : 0);
                    boolean flip = false;

                    Matrix matrix = new Matrix();

                    android.hardware.Camera.CameraInfo info =
                            new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(cameraId, info);

                    // A front camera image is mirrored so it matches what the preview showed.
                    flip = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                    int rotation = info.orientation;
                    bm = CameraUtil.rotateBitmap(bm, rotation, flip);

                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    bm.compress(Bitmap.CompressFormat.JPEG, 25, fos);
                    fos.close();
                    // The listener is called only after the stream is closed, so the file is
                    // complete when it is handed over.
                    if (listener != null) {
                        listener.onPhotoTaken(CapturePhotoFragment.this, pictureFile, bm);
                    }
                } catch (FileNotFoundException e) {

                } catch (IOException e) {

                } finally {
                    // Capture is re-enabled whether writing succeeded or failed.
                    safeToTakePicture = true;
                }
            }
        }
    };

    /***
     * Crops the picture picked from the gallery and delivers the cropped result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK) {
                // Stage one: the picked image is sent to the crop activity.
                if (requestCode == REQUEST_LOAD_PICTURE_FROM_GALLERY && data != null) {
                    outputMediaFile = ChatImageUtil.getOutputMediaFileFromPicturesFolder();
                    // A square side of the shorter screen edge, e.g. 1080 on a 1080x1920 screen,
                    // so the crop is 1080x1080.
                    int pictureWidth = Math.min(ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
                    CropImageIntentBuilder cropImage = new CropImageIntentBuilder(pictureWidth, pictureWidth, Uri.fromFile(outputMediaFile));
                    cropImage.setSourceImage(data.getData());
                    startActivityForResult(cropImage.getIntent(getActivity()), REQUEST_CROP_PICTURE);
                } else if (requestCode == REQUEST_CROP_PICTURE) {
                    // Stage two: reports the file chosen in stage one, into which the crop
                    // activity wrote.
                    listener.onPhotoSelected(this, outputMediaFile);
                }
            }
        } catch (Exception e) {
            // Any failure in either stage ends in this toast rather than propagating.
            Toast.makeText(getActivity(), getString(R.string.error_opening_picture), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Safe method for getting a camera instance.
     */
    private Camera getCameraInstance(Mode mode) {
        Log.d("Camera-debug:Capture", "getCameraInstance ");
        try {
            // The held camera is released first, because Camera.open fails while this process
            // still holds that camera.
            releaseCamera();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            // Picks the first camera whose facing matches mode. If none matches, cameraId keeps
            // its previous value, initially 0.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mode == Mode.FRONT) {
                    cameraId = i;
                    break;
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && mode == Mode.BACK) {
                    cameraId = i;
                    break;

                }
            }
            mCamera = Camera.open(cameraId); // attempt to get a Camera instance

        } catch (Exception e) {
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        } finally {
            // If opening failed, Camera.open() tries the first back-facing camera. Its exception
            // is not caught here; onResume catches it.
            if (mCamera == null) {
                mCamera = Camera.open();
            }
        }
        return mCamera;
    }

    /**
     * Stores the mode that switchCamera toggles from. onActivityCreated resets it to FRONT.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Camera-debug:Capture", "onPause ");
        // Releasing sets mCamera to null, so onResume opens a new camera.
        releaseCamera();
        removeCameraPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Camera-debug:Capture", "onResume ");
        ViewUtil.hideKeyboard(getView());
        // Lays out the square first so params.width is deviceWidth before the camera-based height
        // is computed.
        layoutCameraPreviewSpaceWithoutCamera();
        if (mCamera == null) {
            try {
                // Always opens the front camera, whatever mode holds.
                mCamera = getCameraInstance(Mode.FRONT);
                layoutCameraPreviewWithCamera();
                addCameraView(mCamera);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Unable to open mCamera.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void releaseCamera() {
        Log.d("Camera-debug:Capture", "releaseCamera ");
        if (mCamera != null) {
            mCamera.release(); // release the mCamera for other applications
            mCamera = null;
        }
    }

    private void removeCameraPreview() {
        Log.d("Camera-debug:Capture", "removeCameraPreview ");
        if (previewContainer != null) {
            previewContainer.removeAllViews();
        }
    }

    /**
     * Toggles mode, then releases the camera and clears the preview views before reopening. The
     * new preview is added only if a camera was obtained.
     */
    public void switchCamera() {
        Log.d("Camera-debug:Capture", "switchCamera current mode:" + mode);
        if (mode == Mode.FRONT) {
            mode = Mode.BACK;
        } else if(mode == Mode.BACK){
            mode=Mode.FRONT;
        }
        Log.d("Camera-debug:Capture", "switchCamera after mode:" + mode);
        releaseCamera();
        removeCameraPreview();
        initCamera(mode);
        if (mCamera != null) {
            addCameraView(mCamera);
        }
    }

    @Override
    public void didClickNavBarRightButton() {
        Log.d("Camera-debug:Capture", "didClickNavBarRightButton ");
        // The right button shows the flip icon set in initViews.
        switchCamera();
    }

    @Override
    public void onBackButtonPressed() {
        Log.d("Camera-debug:Capture", "onBackButtonPressed ");
        getActivity().onBackPressed();
    }
}
