/*
 * Runs an in-app camera screen that takes photos, records clips of up to 15 seconds, lets the user
 * draw or place text on a captured photo, and offers a swipe-in gallery of device images and
 * videos. Clicks, swipes and touches are turned into requests to a presenter built in onAttach.
 * The presenter calls back through setMode, the setupViewFor… methods and the updateViewFor…
 * handlers, which rearrange the same set of views for each Mode. The mode field steers most
 * branches. timerCount, flashMode, isFrontCamera and the isFragmentBusy counter are shared across
 * handlers, and a busy counter above zero blocks clicks, sends and back navigation while a save
 * runs. The recorded clip's path is kept in the static mFilePath, and the edited photo's path in
 * mImagePath.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.CustomGalleryAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.contracts.CameraContract;
import com.pelvonix.android.jottmessenger.fragment.contracts.CustomCameraContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.presenters.CustomCameraPresenter;
import com.pelvonix.android.jottmessenger.model.Folder;
import com.pelvonix.android.jottmessenger.util.AnimUtil;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.ColorPicker;
import com.pelvonix.android.jottmessenger.view.DrawableImageView;
import com.pelvonix.android.jottmessenger.view.JLCameraRecorderTextureView;
import com.pelvonix.android.jottmessenger.view.RenderImageView;
import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.TimerImageView;

import icepick.Icicle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.droidparts.util.L;

public class CustomCameraFragment extends JLFragment implements
        ColorPicker.OnColorChangedListener, DrawableImageView.Listener,
        CustomGalleryAdapter.Listener, View.OnClickListener, AdapterInteractionListener,
        MediaPlayer.OnPreparedListener, CameraContract.CameraPresenterListener, CameraContract.CamcorderPresenterListener, CustomCameraContract.View {
    /**
     * Clip length limit in milliseconds. It is the progress animation's duration and the auto-stop
     * delay, and divided by 1000 it gives the 15-second timer value.
     */
    private final static int VIDEO_MAX_LENGTH = 15000;
    private static String KEY_NEW_PROFILE_MODE = "key_new_profile_mode";
    /**
     * Static, so the last recorded clip's path is shared by every instance of this fragment.
     * takeVideo sets it; displayVideo, saveVideo and the send paths read it.
     */
    private static String mFilePath;
    /**
     * Filled by setGalleryFolders. A folder-list row index matches the same index here because
     * names are added to foldersAdapter in list order.
     */
    private List<Folder> folders = new ArrayList<>();
    private Mode mode = Mode.TAKE_PICTURE;
    private FLASH_MODE flashMode = FLASH_MODE.FLASH_AUTO;
    private boolean isMovingCustomText = false;
    /**
     * Set true by onPreviewStarted and by the touch-focus callback, and cleared right after
     * takePicture, so a second tap before the preview is ready again takes no picture.
     */
    private boolean safeToTakePicture = false;
    private JLTextView mPhotoText;
    private JLTextView mVideoText;
    private ImageView mFlashIconMessage;
    private EditText customText;
    private RelativeLayout customTextContainer;
    private LinearLayout mPhotoVideoTextContainer;
    private ImageView cameraButton;
    private ImageView galleryButton;
    private ImageView rightButton;
    private ImageView leftButton;
    private ImageView centerButton;
    private TextureView videoDisplayView;
    private JLCameraRecorderTextureView cameraView;
    private DrawableImageView photoView;
    private RenderImageView textOrUndoButton;
    private ImageView drawButton;
    private ColorPicker colorPicker;
    private SwipeLayout swipeLayout;
    private SlidingRelativeLayout foldersListContainer;
    private ListView foldersList;
    private RecyclerView galleryGrid;
    private ArrayAdapter<String> foldersAdapter;
    private CustomGalleryAdapter galleryAdapter;
    private GridLayoutManager gridLayoutManager;
    private Dialog progressDialog;
    private TimerImageView mTimerText;
    private TimerImageView mTimerTextTwo;
    private MediaPlayer mMediaPlayer;
    private LinearLayout mTimerView;
    private ProgressBar mVideoProgressBar;
    private int mProgressDegree;
    private Handler mReviewVideoHandler;
    private Runnable mReviewVideoRunnable;
    private Handler mVideoIndicatorHandler;
    private Runnable mVideoIndicatorRunnable;
    private float mViewPagerActionDownX;
    private float mViewPagerActionUpX;
    private MediaRecorder mMediaRecorder;
    private View mTransactionForeground;
    private View mViewController;
    private View cameraVideoContainer;
    private ImageView mVideoIndicator;
    private LinearLayout mTopGrayBar;
    private boolean mNewProfileMode;

    @Icicle
    private int cameraId;

    @Icicle
    private boolean isFrontCamera = false;

    @Icicle
    private boolean isTextEnabled = false;

    /**
     * Self-destruct seconds sent with the media: 0, 5, 10 or 20 for photos, or a clip length in
     * seconds for videos.
     */
    @Icicle
    private int timerCount = 0;

    /**
     * Last known gallery panel state. The global-layout listener in onActivityCreated pushes it
     * back onto swipeLayout whenever layout runs.
     */
    @Icicle
    private SwipeLayout.Status swipeStatus = SwipeLayout.Status.Close;

    private float yCustomTextDelta = 0;
    /**
     * Start as the device size and are replaced by the camera view's measured size once its first
     * layout pass runs.
     */
    private float height = ViewUtil.getDeviceHeight();
    private float width = ViewUtil.getDeviceWidth();
    /**
     * A counter, not a flag. Each background save adds one in onPreExecute and removes one in
     * onPostExecute, and any value above zero blocks onClick, the send methods and openAlbumsList.
     */
    private int isFragmentBusy = 0;
    private boolean mShowTransactionAnimation = false;
    private SurfaceHolder mSurfaceHolder;
    private boolean mSafeToUseSurface = false;
    private boolean mShowDisplay = false;
    private boolean mSurfaceViewDestoryed = false;
    private Boolean mShowVideoIndicator = false;
    /**
     * Half the text container's height, computed on the first drag touch and then cached so the
     * dragged text stays centred on the finger.
     */
    private int mContainerHeight = 0;
    private int mContainerPaddingTop;
    private String mImagePath;
    private CustomCameraContract.PresenterListener mPresenter;
    /**
     * Focus mode supplied by the presenter through setAutoFocusMode. It is handed to the camera
     * view in onResume and applied again by TouchAutoFocusCallback.
     */
    private String mAutoFocusMode;

    @Override
    public void onStop() {
        super.onStop();
        Log.d("CameraTest", "onStop called");
    }

    /**
     * The host activity must implement FragmentInteractionListener or this throws with a clearer
     * message. The presenter built here must exist before onActivityCreated, which calls
     * loadImageFolders on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentInteractionListener interAction;
        try {
            interAction = (FragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement FragmentInterAction.Listener");
        }

        mPresenter = new CustomCameraPresenter(this, interAction);
    }

    /**
     * Keeps the profile flag in the arguments bundle so it is still there when the fragment is
     * recreated; onActivityCreated reads it back with false as the default.
     */
    public static CustomCameraFragment getInstance(boolean newProfileMode) {
        CustomCameraFragment customCameraFragment = new CustomCameraFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_NEW_PROFILE_MODE, newProfileMode);
        customCameraFragment.setArguments(bundle);
        return customCameraFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_camera, container, false);
    }

    /**
     * Looks up and wires every view, sets the adapters and listeners, starts the folder load and
     * applies the starting mode's label colours. It runs after onAttach, so mPresenter already
     * exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mNewProfileMode = getArguments().getBoolean(KEY_NEW_PROFILE_MODE, false);
        }
        leftButton = (ImageView) getView().findViewById(R.id.btn_left);
        mTimerView = (LinearLayout) getView().findViewById(R.id.timer_view);
        centerButton = (ImageView) getView().findViewById(R.id.btn_center);
        rightButton = (ImageView) getView().findViewById(R.id.btn_right);
        cameraVideoContainer = getView().findViewById(R.id.video_camera_container);
        cameraView = (JLCameraRecorderTextureView) getView().findViewById(R.id.view_camera);
        videoDisplayView = (TextureView) getView().findViewById(R.id.view_display_video);
        photoView = (DrawableImageView) getView().findViewById(R.id.view_photo);
        mFlashIconMessage = (ImageView) getView().findViewById(R.id.btn_text_right);
        mTimerText = (TimerImageView) getView().findViewById(R.id.btn_text);
        mTimerTextTwo = (TimerImageView) getView().findViewById(R.id.btn_text_2);
        galleryButton = (ImageView) getView().findViewById(R.id.btn_gallery);
        cameraButton = (ImageView) getView().findViewById(R.id.btn_camera);
        textOrUndoButton = (RenderImageView) getView().findViewById(R.id.btn_text_or_undo);
        drawButton = (ImageView) getView().findViewById(R.id.btn_draw);
        customText = (EditText) getView().findViewById(R.id.text_custom);
        customText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's Done action hides the keyboard and
                // drops focus. Returning false still lets the editor run its default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    hideKeyBoard(customText);
                    customText.clearFocus();
                }
                return false;
            }
        });
        customTextContainer = (RelativeLayout) getView().findViewById(R.id.text_custom_container);
        colorPicker = (ColorPicker) getView().findViewById(R.id.color_picker);
        galleryGrid = (RecyclerView) getView().findViewById(R.id.grid_gallery);
        swipeLayout = (SwipeLayout) getView().findViewById(R.id.layout_swipe);
        foldersList = (ListView) getView().findViewById(R.id.list_folders);
        foldersListContainer = (SlidingRelativeLayout) getView().findViewById(R.id.container_folder_list);
        progressDialog = DialogUtil.getProgressDialog(getActivity());

        galleryAdapter = new CustomGalleryAdapter(getActivity(), this, this);
        galleryAdapter.setOpenFromProfile(mNewProfileMode);
        foldersAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_text, R.id.text);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);

        mPhotoVideoTextContainer = (LinearLayout) getView().findViewById(R.id.custom_camera_photo_video_text);

        mPhotoText = (JLTextView) getView().findViewById(R.id.custom_camera_photo_text);
        mPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a mode only when it differs. The label colours are then set from mode,
                // which holds the new value only once the presenter has called setMode back.
                if (mode != Mode.TAKE_PICTURE) {
                    mPresenter.requestModeChange(Mode.TAKE_PICTURE);
                    setPhotoAndVideoText(mode);
                }
            }
        });

        mVideoText = (JLTextView) getView().findViewById(R.id.custom_camera_video_text);
        mVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != Mode.TAKE_VIDEO) {
                    mPresenter.requestModeChange(Mode.TAKE_VIDEO);
                    setPhotoAndVideoText(mode);
                }
            }
        });

        mVideoProgressBar = (ProgressBar) getView().findViewById(R.id.video_progressbar);
        mTransactionForeground = getView().findViewById(R.id.camera_foreground);
        mVideoIndicator = (ImageView) getView().findViewById(R.id.custom_camera_video_indicator);
        mTopGrayBar = (LinearLayout) getView().findViewById(R.id.camera_action_container);

        /*
            Keep the folder list hidden until it has been slid to the bottom
         */
        ViewUtil.setInvisible(true, foldersListContainer);
        // The container starts invisible. After 300 ms it is moved below the screen without
        // animation and only then made visible, so it never appears in its open spot.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtil.slideToBottom(foldersListContainer, false);
                ViewUtil.setInvisible(false, foldersListContainer);
            }
        }, 300);

        foldersList.setAdapter(foldersAdapter);
        galleryGrid.setAdapter(galleryAdapter);
        galleryGrid.setLayoutManager(gridLayoutManager);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, getView().findViewById(R.id.bottom));
        // Runs on every layout pass and is never removed. If the saved state is Open while the
        // layout is Closed, it opens the panel without animation, and the reverse case closes it.
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (swipeStatus.equals(SwipeLayout.Status.Open)
                                && swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                            swipeLayout.open(false, false, SwipeLayout.DragEdge.Right);
                        } else if (swipeStatus.equals(SwipeLayout.Status.Close)
                                && swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Open)) {
                            swipeLayout.close(false, false);
                        }
                    }
                });
        // Opening the gallery stops the photo preview, and starting to close it restarts the
        // preview so the camera is live by the time it slides back.
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                if (mode == Mode.TAKE_PICTURE) {
                    cameraView.stopPreview();
                }
                saveSwipeStatus();
                swipeLayout.setSwipeEnabled(true);
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {
                if (mode == Mode.TAKE_PICTURE) {
                    cameraView.startPreview();
                }
            }

            @Override
            public void onClose(SwipeLayout layout) {
                saveSwipeStatus();
                // In the photo modes, swiping is turned off again after closing, so only the
                // gallery button can reopen the panel. In the video modes, swiping stays on.
                if (mode == Mode.EDIT_PICTURE || mode == Mode.TAKE_PICTURE) {
                    swipeLayout.setSwipeEnabled(false);
                }
            }
        });
        swipeLayout.setSwipeEnabled(false);
        foldersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking a folder slides the list away if it is showing, then loads that folder's
                // items into the grid.
                if (foldersListContainer.isViewShown()) {
                    AnimUtil.slideToBottom(foldersListContainer, true);
                }
                galleryAdapter.setFolder(folders.get(position));
            }
        });

        mPresenter.loadImageFolders();

        mViewController = getView().findViewById(R.id.camera_view_pager);
        // Allows swipes in both directions at first. Each mode's setup later replaces this
        // listener with one that allows only the relevant direction.
        setCameraAdapter(true, true);

        ViewTreeObserver observer = cameraView.getViewTreeObserver();
        // One-shot listener: records the camera view's real size after its first layout, then
        // removes itself so later layouts do not overwrite it.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                height = cameraView.getHeight();
                width = cameraView.getWidth();
                Log.d("cameraTest", "observer called with new " + width + " x " + height);
                cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        leftButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        mFlashIconMessage.setOnClickListener(this);
        // Profile mode hides both timer views and attaches no click listeners to them, so no
        // self-destruct timer can be set there.
        if (mNewProfileMode) {
            mTimerText.setVisibility(View.INVISIBLE);
            mTimerTextTwo.setAlpha(0);
        } else {
            mFlashIconMessage.setOnClickListener(this);
            mTimerText.setOnClickListener(this);
            mTimerTextTwo.setOnClickListener(this);
        }
        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        textOrUndoButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
        colorPicker.setOnColorChangedListener(this);
        photoView.setListener(this);
        photoView.setColor(colorPicker.getColor());

        // Shows the restored timerCount on both timer views. A value outside 0, 5, 10 or 20 is
        // reset to 0 by setTimerButton.
        setTimerButton();
        mContainerPaddingTop = customTextContainer.getPaddingTop();

        // Lets the user drag the caption container up and down, but only while the photo is not in
        // drawing mode. Otherwise it returns false so the touch reaches the drawing view.
        customTextContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!photoView.isDrawable()) {
                    L.i("photo view not drawable");
                    float y = event.getRawY();
                    L.i("y = " + y);
                    if (mContainerHeight == 0) {
                        mContainerHeight = customTextContainer.getHeight() / 2;
                    }
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            isMovingCustomText = true;
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) customTextContainer
                                    .getLayoutParams();

                            yCustomTextDelta = y - lParams.topMargin;

                            L.i("yCustomTextDelta = " + yCustomTextDelta);
                            break;

                        case MotionEvent.ACTION_UP:
                            isMovingCustomText = false;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (isMovingCustomText) {
                                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(customTextContainer
                                        .getLayoutParams());

                                // Centres the container on the finger. For example, a raw y of 800
                                // with a 200-pixel container (half is 100) and 20 of top padding
                                // gives a top margin of 680.
                                layoutParams.topMargin = (int) (y - mContainerHeight - mContainerPaddingTop);

                                L.i("layoutParams.topMargin = " + layoutParams.topMargin);


                                customTextContainer.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
                                // Hiding the keyboard on each move keeps it from covering the
                                // caption while it is being placed.
                                hideKeyBoard(customText);

                            }
                            break;

                        default:
                            return false;
                    }
                    // Claiming DOWN, UP and MOVE keeps the rest of the gesture coming to this
                    // listener. Any other action returns false.
                    return true;
                }
                return false;
            }
        });

        setPhotoAndVideoText(mode);
    }

    /**
     * Swaps the camera for clip playback: it releases the camera, brings the playback surface
     * forward and creates a fresh MediaPlayer on that surface for mFilePath. It then prepares the
     * player synchronously and sets the completion listener, so playback restarts and the progress
     * ring resets at every end, looping the clip.
     */
    private void displayVideo() {
        cameraView.shutDown();
        ViewUtil.setGone(true, cameraView);
        cameraVideoShowFront(videoDisplayView);
        mVideoProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.video_circular));
        // The previous player is released and dropped before a new one is made, so only one player
        // holds the surface at a time.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        MediaMetadataRetriever meta = new MediaMetadataRetriever();
        meta.setDataSource(mFilePath);
        meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Needs the TextureView's SurfaceTexture to already exist, which it does only after that
        // view is available on screen.
        mMediaPlayer.setSurface(new Surface(videoDisplayView.getSurfaceTexture()));
        cameraVideoContainer.invalidate();
        try {
            mMediaPlayer.setDataSource(mFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
                keepUpdateVideoProgressBar(mp.getDuration());
            }
        });
        mMediaPlayer.setOnPreparedListener(this);
        // If a timer is already set, this replaces it with the clip length now that the player
        // knows the duration.
        setVideoTimerButton();
    }

    /**
     * Turns a horizontal drag on the pager area into a mode switch. Moving right more than 150 px
     * (down at x=400, up at x=600) asks for TAKE_PICTURE when swipeLeft is true. Moving left by
     * the same amount asks for TAKE_VIDEO when swipeRight is true.
     */
    private void setCameraAdapter(final boolean swipeLeft, final boolean swipeRight) {
        mViewController.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean hasConsumed = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mViewPagerActionDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        mViewPagerActionUpX = event.getX();

                        // if swiping from left
                        if ((mViewPagerActionUpX - mViewPagerActionDownX) > 150 && swipeLeft) {
                            mPresenter.requestModeChange(Mode.TAKE_PICTURE);
                            setPhotoAndVideoText(mode);

                        } else if ((mViewPagerActionDownX - mViewPagerActionUpX) > 150 && swipeRight) {
                            mPresenter.requestModeChange(Mode.TAKE_VIDEO);
                            setPhotoAndVideoText(mode);
                        }
                        break;
                    default:
                        // Every other action, including each MOVE, asks the camera to focus at the
                        // touch point while a capture-mode preview is running. It returns false so
                        // other handlers still get the event.
                        if (((mode == Mode.TAKE_PICTURE) || (mode == Mode.TAKE_VIDEO) || (mode == Mode.RECORD_VIDEO))
                                && cameraView != null && cameraView.isPreviewActive()) {
                            cameraView.focusOnTouch(event, new TouchAutoFocusCallback(), false);
                        }
                        hasConsumed = false;
                        break;
                }

                return hasConsumed;
            }
        });
        swipeLayout.setRightSwipeEnabled(true);
    }

    @Override
    public void saveSwipeStatus() {
        swipeStatus = swipeLayout.getOpenStatus();
    }

    /**
     * The override has an empty body and does not call super, so nothing is written to outState
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //do nothing
    }

    /**
     * Reattaches the camera callbacks removed in onPause and reapplies the focus mode. The
     * keyboard is hidden after 500 ms, once the window token exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("CameraTest", "onResume called");
        Log.d("CameraTest", "(customText!=null):" + (customText != null));
        cameraView.setPresenterListener(this);
        cameraView.setAutoFocusMode(mAutoFocusMode);
        if (customText != null) {
            customText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("CameraTest", "getActivity != null:" + (getActivity() != null));
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                    }
                }
            }, 500);
        }
        try {
            // A recording cut off by pausing is shown as a finished clip. Every other mode is
            // requested again so the presenter rebuilds the matching views. Any exception during
            // this restore is swallowed.
            if (mode == Mode.RECORD_VIDEO) {
                mode = Mode.DISPLAY_VIDEO;
                displayVideo();
            } else if (mode == Mode.DISPLAY_VIDEO || mode == Mode.RECORD_VIDEO) {
                displayVideo();
            } else {
                mPresenter.requestModeChange(mode);
            }
            setPhotoAndVideoText(mode);
        } catch (Exception e) {
            // failures while restoring the mode are ignored
        }
    }

    private void restartCamera() {
        cameraView.restartPreview();
    }

    /**
     * A new output file is created for every recording. Its path is stored before recording starts
     * so playback and sending can find it later.
     */
    private void takeVideo() {
        File file = ChatImageUtil.getOutputMediaVideoFile(null);
        mFilePath = file.getAbsolutePath();
        cameraView.startVideoRecord(file.toString());
    }

    /**
     * Highlights the active label in light blue and the other in white, and hides the pair in the
     * edit, record and display modes. It does nothing when the fragment is not attached, because
     * the colour lookup needs the activity.
     */
    private void setPhotoAndVideoText(Mode mode) {
        if (this.isAdded()) {
            if (mode == Mode.TAKE_PICTURE) {
                mPhotoVideoTextContainer.setVisibility(View.VISIBLE);
                mPhotoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_light_blue));
                mVideoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else if (mode == Mode.TAKE_VIDEO) {
                mPhotoVideoTextContainer.setVisibility(View.VISIBLE);
                mPhotoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                mVideoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_light_blue));
            } else {
                mPhotoVideoTextContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends an active recording and detaches the camera callbacks. It releases the player and keeps
     * the progress value. It also cancels the pending auto-stop and the blinking indicator so
     * neither fires while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CameraTest", "onPause called");
        if (mode == Mode.RECORD_VIDEO) {
            cameraView.shutDown();
        }
        cameraView.setPresenterListener(null);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        if (mVideoProgressBar != null && mode == Mode.RECORD_VIDEO) {
            mVideoProgressBar.clearAnimation();
            mProgressDegree = mVideoProgressBar.getProgress();
        }

        if (mReviewVideoHandler != null && mReviewVideoRunnable != null) {
            mReviewVideoHandler.removeCallbacks(mReviewVideoRunnable);
        }

        if (mVideoIndicatorHandler != null && mVideoIndicatorRunnable != null) {
            mVideoIndicatorHandler.removeCallbacks(mVideoIndicatorRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CameraTest", "onDestroy called");
    }

    /**
     * Slides the album list up from the bottom, but only when no save is running and the list is
     * hidden.
     */
    @Override
    public void openAlbumsList() {
        if (isFragmentBusy <= 0) {
            if (foldersListContainer.isViewHidden()) {
                AnimUtil.slideUpFromBottom(foldersListContainer, true);
            }
        }
    }

    /**
     * Receives a captured or picked bitmap. It closes the gallery, shows the bitmap for editing
     * and requests EDIT_PICTURE. It then reserves a new file path and posts a save of the
     * still-unedited bitmap, so mImagePath exists on disk. Cancelling later deletes that file
     * through deletePicture.
     */
    @Override
    public void editImage(final Bitmap bm) {
        if (isFragmentBusy <= 0) {
            swipeLayout.close(false, false);
            saveSwipeStatus();
            photoView.setImageBitmap(bm);
            mPresenter.requestModeChange(Mode.EDIT_PICTURE);
            Handler handler = new Handler();
            mImagePath = ChatImageUtil.getOutputMediaImageFile().getAbsolutePath();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveImage(photoView.getImageBitmap(), mImagePath);
                }
            });
        }
    }

    /**
     * Reserves a fresh path and posts a save of the photo view's current bitmap, but only when no
     * save is running.
     */
    private void saveBitmapOnMainThread(final Bitmap bm) {
        if (isFragmentBusy <= 0) {
            Handler handler = new Handler();
            mImagePath = ChatImageUtil.getOutputMediaImageFile().getAbsolutePath();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveImage(photoView.getImageBitmap(), mImagePath);
                }
            });
        }
    }

    /**
     * Sends the edited bitmap itself, with no path, together with the current timer.
     */
    private void sendImage(Bitmap bm) {
        if (isFragmentBusy <= 0) {
            swipeLayout.close(false, false);
            saveSwipeStatus();

            if (mPresenter != null) {
                mPresenter.sendImage(null, bm, timerCount);
            }
        }
    }

    /**
     * Used for a gallery image picked by path. The camera is released before sending. Profile mode
     * goes through sendImageProfile; otherwise the presenter gets the path with no bitmap.
     */
    @Override
    public void sendImage(String path, boolean fromProfile) {
        if (isFragmentBusy <= 0) {
            releaseCamera();
            swipeLayout.close(false, false);
            saveSwipeStatus();
            if (fromProfile) {
                sendImageProfile(path);
            } else {
                if (mPresenter != null) {
                    mPresenter.sendImage(path, null, timerCount);
                }
            }
        }
    }

    private void sendVideo(String videoPath, int timerCount) {
        if (isFragmentBusy <= 0) {
            swipeLayout.close(false, false);
            saveSwipeStatus();
            if (mPresenter != null) {
                mPresenter.sendVideo(videoPath, timerCount);
            }
        }
    }

    /**
     * Back navigation is left to the presenter.
     */
    private void finish() {
        Log.d("CameraTest", "finish called:");
        mPresenter.onBackPressed();
    }

    /**
     * Adds every folder name to the list, then picks the grid's starting folder. It starts from a
     * synthetic "Camera" folder at the public DCIM path. The first folder whose path contains that
     * DCIM path replaces it, and later folders must then contain the chosen folder's longer path:
     * with DCIM/Camera listed before DCIM/Screenshots, Camera is kept.
     */
    @Override
    public void setGalleryFolders(List<Folder> folders) {
        this.folders = folders;

        Folder defFolder = new Folder();
        defFolder.folderName = "Camera";
        defFolder.folderPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();
        for (Folder folder : folders) {
            foldersAdapter.add(folder.folderName);
            if (folder.folderPath.contains(defFolder.folderPath)) {

                L.i("folder.folderPath = " + folder.folderPath);
                L.i("defFolder.folderPath = " + defFolder.folderPath);
                defFolder = folder;
            }
        }
        galleryAdapter.setFolder(defFolder);
    }

    /**
     * Fades a full-screen overlay from black to transparent over one second to hide the preview
     * restart. The overlay stays VISIBLE afterwards, only fully transparent.
     */
    private void showTransactionForeground() {
        if (isAdded()) {
            mTransactionForeground.setVisibility(View.VISIBLE);
            final int originalColor = ContextCompat.getColor(getActivity(), R.color.black);
            int transparentColor = ContextCompat.getColor(getActivity(), R.color.transparent);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), originalColor, transparentColor);
            colorAnimation.setDuration(1000);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mTransactionForeground.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation.start();
        }
    }

    @Override
    public void setAutoFocusMode(String autoFocusMode) {
        mAutoFocusMode = autoFocusMode;
    }

    /**
     * Shows the live camera with the shutter, flip and gallery buttons, and hides the editing
     * tools and the recording dot. The first entry skips the fade and only arms it for later
     * entries. Only a swipe toward video is allowed, and the timer is cleared because photo timers
     * start at zero.
     */
    @Override
    public void setupViewForTakePictureMode() {
        if (mNewProfileMode) {
            mFlashIconMessage.setVisibility(View.VISIBLE);
            leftButton.setBackgroundResource(R.drawable.ic_cancel_profile);
        }
        cameraVideoShowFront(cameraView);
        ViewUtil.setGone(true, photoView, textOrUndoButton, drawButton, customTextContainer, colorPicker,
                mVideoIndicator);
        ViewUtil.setGone(false, cameraView, galleryButton, mTopGrayBar);
        if (mVideoIndicatorHandler != null && mVideoIndicatorRunnable != null) {
            mVideoIndicatorHandler.removeCallbacks(mVideoIndicatorRunnable);
        }
        setFlashButton();
        rightButton.setBackgroundResource(R.drawable.flip_camera);
        centerButton.setBackgroundResource(R.drawable.buttons_take_photo);
        swipeLayout.setRightSwipeEnabled(true);
        if (mShowTransactionAnimation) {
            showTransactionForeground();
        } else {
            mShowTransactionAnimation = true;
        }
        cameraView.startPreview();
        mViewController.setVisibility(View.VISIBLE);
        swipeLayout.setSwipeEnabled(false);
        setCameraAdapter(false, true);
        if (mTimerText != null) {
            mTimerText.setTimer("");
            timerCount = 0;
        }
    }

    /**
     * Shows the captured photo with the text, draw and cancel buttons. The flash icon becomes a
     * download button and the centre button becomes post or send. The camera preview stops and the
     * pager touch area is hidden, so no mode swipes or focus taps happen while editing.
     */
    @Override
    public void setupViewForEditPictureMode() {
        if (mNewProfileMode) {
            mFlashIconMessage.setVisibility(View.INVISIBLE);
        }
        swipeLayout.setRightSwipeEnabled(false);
        if (foldersListContainer.isViewShown()) {
            AnimUtil.slideToBottom(foldersListContainer, false);
        }
        ViewUtil.setGone(false, photoView, textOrUndoButton, drawButton, mTopGrayBar);
        ViewUtil.setGone(true, cameraView, galleryButton, mVideoIndicator);
        if (mVideoIndicatorHandler != null && mVideoIndicatorRunnable != null) {
            mVideoIndicatorHandler.removeCallbacks(mVideoIndicatorRunnable);
        }
        textOrUndoButton.setBackgroundResource(R.drawable.btn_add_text);
        drawButton.setBackgroundResource(R.drawable.btn_brush);
        mFlashIconMessage.setBackgroundResource(R.drawable.download_copy);
        if (mNewProfileMode) {
            centerButton.setBackgroundResource(R.drawable.post_button);
        } else {
            centerButton.setBackgroundResource(R.drawable.send_button);
        }
        rightButton.setBackgroundResource(R.drawable.cancel_edit_photo);

        // restore from previous state
        if (isTextEnabled || customText.getText().length() > 1) {
            ViewUtil.setGone(false, customTextContainer);
        }
        cameraView.stopPreview();
        mViewController.setVisibility(View.GONE);
        swipeLayout.setSwipeEnabled(false);
    }

    /**
     * Fades in and restarts the preview with the gallery button and photo/video labels showing.
     * Swiping is left on so the gallery can open, and only a swipe back to photo is allowed. Any
     * timer left over from a photo is cleared.
     */
    @Override
    public void setupViewForTakeVideoMode() {
        showTransactionForeground();
        cameraView.startPreview();
        ViewUtil.setGone(false, galleryButton, leftButton, mViewController, mPhotoVideoTextContainer, mTopGrayBar);
        ViewUtil.setGone(true, mVideoIndicator);
        cameraVideoShowFront(cameraView);
        if (mVideoIndicatorHandler != null && mVideoIndicatorRunnable != null) {
            mVideoIndicatorHandler.removeCallbacks(mVideoIndicatorRunnable);
        }
        if (mNewProfileMode) {
            mFlashIconMessage.setVisibility(View.VISIBLE);
        }
        mFlashIconMessage.setBackgroundResource(R.drawable.flash_states_auto);
        swipeLayout.setSwipeEnabled(true);
        setCameraAdapter(true, false);
        if (mTimerText != null) {
            mTimerText.setTimer("");
            timerCount = 0;
        }
    }

    /**
     * Hides everything but the centre control and the blinking red dot, and turns the progress
     * ring red. The TAKE_VIDEO branch removed the centre button's listener, so a tap cannot stop
     * the clip for the first second. The auto-stop still works because it calls onClick directly.
     */
    @Override
    public void setupViewForRecordVideoMode() {
        if (mNewProfileMode) {
            mFlashIconMessage.setVisibility(View.INVISIBLE);
        }
        cameraVideoShowFront(cameraView);
        ViewUtil.setGone(true, galleryButton, leftButton, mViewController, mPhotoVideoTextContainer, mTopGrayBar);
        ViewUtil.setGone(false, mVideoIndicator);
        showVideoIndicator();
        swipeLayout.setSwipeEnabled(false);
        centerButton.setBackgroundResource(R.drawable.ic_video_control);
        mVideoProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.video_circular_red));
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                centerButton.setOnClickListener(CustomCameraFragment.this);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Releases the camera and shows the playback surface. It keeps the progress value, cancels the
     * 15-second auto-stop because recording already ended, then starts looping playback and lets
     * the centre button send.
     */
    @Override
    public void setupViewForDisplayVideo() {
        if (mNewProfileMode) {
            mFlashIconMessage.setVisibility(View.INVISIBLE);
        }
        cameraView.shutDown();
        ViewUtil.setGone(true, cameraView, galleryButton, mPhotoVideoTextContainer, mVideoIndicator);
        ViewUtil.setGone(false, leftButton, mTopGrayBar);
        cameraVideoShowFront(videoDisplayView);
        if (mVideoIndicatorHandler != null && mVideoIndicatorRunnable != null) {
            mVideoIndicatorHandler.removeCallbacks(mVideoIndicatorRunnable);
        }
        mFlashIconMessage.setBackgroundResource(R.drawable.download_copy);

        if (mVideoProgressBar != null) {
            mVideoProgressBar.clearAnimation();
            mProgressDegree = mVideoProgressBar.getProgress();
        }

        if (mReviewVideoHandler != null && mReviewVideoRunnable != null) {
            mReviewVideoHandler.removeCallbacks(mReviewVideoRunnable);
        }
        displayVideo();
        setPhotoAndVideoText(mode);
        centerButton.setOnClickListener(this);
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * The camera and playback views share one container, and bringing the chosen one to the front
     * puts it on top.
     */
    private void cameraVideoShowFront(View view) {
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        cameraVideoContainer.invalidate();
    }

    /**
     * Blinks the recording dot by flipping its visibility and posting itself again every 500 ms.
     * Earlier pending posts are removed first, so only one blink chain runs. The mode setup
     * methods stop it by removing mVideoIndicatorRunnable.
     */
    private void showVideoIndicator() {
        ViewUtil.setGone(!mShowVideoIndicator, mVideoIndicator);
        mShowVideoIndicator = !mShowVideoIndicator;
        if (mVideoIndicatorHandler != null && mVideoIndicatorRunnable != null) {
            mVideoIndicatorHandler.removeCallbacks(mVideoIndicatorRunnable);
        }
        mVideoIndicatorHandler = new Handler();
        mVideoIndicatorRunnable = new Runnable() {
            @Override
            public void run() {
                showVideoIndicator();
            }
        };
        mVideoIndicatorHandler.postDelayed(mVideoIndicatorRunnable, 500);
    }

    /**
     * Animates the ring's "progress" from 0 to `from` over `time` ms, slowing near the end. With
     * autoStopToReview, it also simulates a centre-button tap after `time` ms; during RECORD_VIDEO
     * that ends the clip after 15000 ms.
     */
    private void updateVideoProgressBar(int time, int from, final boolean autoStopToReview) {
        mVideoProgressBar.setVisibility(View.VISIBLE);
        ObjectAnimator animation = ObjectAnimator.ofInt(mVideoProgressBar, "progress", 0, from);
        animation.setDuration(time);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        if (autoStopToReview) {
            mReviewVideoHandler = new Handler();
            mReviewVideoRunnable = new Runnable() {
                @Override
                public void run() {
                    onClick(centerButton);
                }
            };
            mReviewVideoHandler.postDelayed(mReviewVideoRunnable, time);
        }
    }

    /**
     * Restarts the ring from zero for one playback pass of the given length, without any
     * auto-stop.
     */
    private void keepUpdateVideoProgressBar(int time) {
        mVideoProgressBar.clearAnimation();
        mVideoProgressBar.setProgress(0);
        updateVideoProgressBar(time, 1000, false);
    }

    /**
     * Profile send from a path alone: releases the camera, closes the gallery and passes no
     * bitmap.
     */
    private void sendImageProfile(String path) {
        if (isFragmentBusy <= 0) {
            releaseCamera();
            swipeLayout.close(false, false);
            saveSwipeStatus();
            mPresenter.sendImageProfile(path, null);
        }
    }

    /**
     * Profile send with both the edited bitmap and the path it was just saved to.
     */
    private void sendImageProfile(Bitmap bp, String path) {
        if (isFragmentBusy <= 0) {
            releaseCamera();
            swipeLayout.close(false, false);
            saveSwipeStatus();
            mPresenter.sendImageProfile(path, bp);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100. It returns null when writing fails and the file
     * otherwise.
     */
    private File saveImage(Bitmap bm, File saveFile) {
        try {
            FileOutputStream out = new FileOutputStream(saveFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            saveFile = null;
        }
        return saveFile;
    }

    @Override
    public void updateViewForTimerTextClick(View v) {
        // The first ever timer tap shows a one-time explanation, and the preference flag keeps it
        // from showing again.
        if (!UserPrefs.getInstance().getFTUETimerSet()) {
            UserPrefs.getInstance().writeFTUETimerSet();
            DialogUtil.showEphemeralDialog(getActivity(),
                    getActivity().getString(R.string.ephemeral_title_set),
                    null, null);
        }
        v.setVisibility(View.INVISIBLE);
        // Photo modes, or an open gallery, cycle the timer 0 → 5 → 10 → 0, and any other value,
        // such as 20 or a clip length, drops to 0. In the video modes the timer toggles between 0
        // and the clip length. A 7300 ms clip gives 7300/1000+1 = 8, and TAKE_VIDEO gives
        // 15000/1000 = 15.
        if (mode == Mode.TAKE_PICTURE || mode == Mode.EDIT_PICTURE || swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Open)) {
            switch (timerCount) {
                case 0:
                    timerCount = 5;
                    break;
                case 5:
                    timerCount = 10;
                    break;
                case 10:
                    timerCount = 0;
                    break;
                default:
                    timerCount = 0;
                    break;
            }
            DialogUtil.showEphemeralTime(getActivity(), mTimerView, timerCount);
            setTimerButton();
        } else {
            if (timerCount != 0) {
                timerCount = 0;
                DialogUtil.showEphemeralTime(getActivity(), mTimerView, timerCount);
            } else {
                if (mMediaPlayer != null && mode != Mode.TAKE_VIDEO) {
                    Log.d("zzz", " mMediaPlayer.getDuration() / 1000:" + (mMediaPlayer.getDuration()));
                    timerCount = (mMediaPlayer.getDuration() / 1000) + 1;
                } else if (mode == Mode.TAKE_VIDEO) {
                    timerCount = VIDEO_MAX_LENGTH / 1000;
                }
            }
            DialogUtil.showEphemeralTime(getActivity(), mTimerView, timerCount);
            // Recomputes the value from the player or the mode, so a nonzero timer always shows
            // the clip's length in seconds.
            setVideoTimerButton();
        }
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateViewForDrawButtonClick(View v) {
        // Leaving drawing mode restores the add-text icon and hides the colour picker. Entering it
        // shows the picker and an undo button only when there is something to undo. Entering also
        // hides an empty caption and turns text entry off. The last line flips the drawing flag
        // after these checks of its old value.
        if (photoView.isDrawable()) {
            textOrUndoButton.setBackgroundResource(R.drawable.btn_add_text);
            drawButton.setBackgroundResource(R.drawable.btn_brush);
            ViewUtil.setGone(true, colorPicker);
            ViewUtil.setGone(false, textOrUndoButton);
        } else {
            textOrUndoButton.setBackgroundResource(R.drawable.btn_undo);
            drawButton.setBackgroundResource(R.drawable.btn_brush);
            ViewUtil.setGone(false, colorPicker);
            ViewUtil.setGone(!photoView.isUndoAvailable(), textOrUndoButton);

            if (customText.getText().length() < 1) {
                ViewUtil.setGone(true, customTextContainer);
            }
            isTextEnabled = false;
        }
        photoView.setDrawable(photoView.isDrawable() ? false : true);
    }

    @Override
    public void updateViewForTextOrUndoButtonClick(View v) {
        // While drawing, with the button in undo mode, a tap removes the last stroke. Otherwise
        // the tap toggles caption entry: turning it on focuses the field and opens the keyboard
        // 300 ms later, and turning it off hides the box only when it is empty.
        if (photoView.isDrawable()
                && textOrUndoButton.getMode() == RenderImageView.Mode.UNDO) {
            photoView.undo();
        } else {
            isTextEnabled = !isTextEnabled;
            if (isTextEnabled) {
                customText.requestFocus();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.showKeyboard(customText);
                    }
                }, 300);
                ViewUtil.setGone(false, customTextContainer);

            } else {
                if (customText.getText().length() < 1) {
                    ViewUtil.setGone(true, customTextContainer);
                }
                textOrUndoButton.setBackgroundResource(R.drawable.btn_add_text);
            }
        }
    }

    @Override
    public void updateViewForFlashIconClick(View v) {
        // In the capture modes this cycles the flash AUTO → OFF → ON → AUTO. In EDIT_PICTURE and
        // DISPLAY_VIDEO the same icon is a download button that saves a copy in the background
        // with a progress dialog. The busy counter blocks other actions until each save ends.
        switch (mode) {
            case TAKE_PICTURE:
            case TAKE_VIDEO:
                switch (flashMode) {
                    case FLASH_AUTO:
                        flashMode = FLASH_MODE.FLASH_OFF;
                        break;
                    case FLASH_OFF:
                        flashMode = FLASH_MODE.FLASH_ON;
                        break;
                    case FLASH_ON:
                        flashMode = FLASH_MODE.FLASH_AUTO;
                        break;
                    default:
                        break;
                }
                setFlashButton();
                break;
            case EDIT_PICTURE:
                // Stamps the caption onto the bitmap at the container's top margin before saving,
                // so the saved copy includes the text.
                if (customText.getText().length() > 0) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) customTextContainer
                            .getLayoutParams();
                    photoView.setText(customText.getText().toString(), 0, lParams.topMargin);
                }
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog.show();
                        setFragmentBusy();
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // save image
                        File saveFile = saveImage(photoView.getImageBitmap(),
                                ChatImageUtil.getOutputMediaFileFromPicturesFolder().getAbsolutePath());
                        return saveFile != null;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        progressDialog.dismiss();
                        setFragmentNotBusy();
                        if (success) {
                            DialogUtil.showMessageDialog(getString(R.string.image_saved_msg), getActivity(), null);
                        }
                    }
                }.execute();
                break;
            case DISPLAY_VIDEO:
                // Copies the recorded clip into the public movies folder off the main thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog.show();
                        setFragmentBusy();
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // save video
                        return saveVideo(mFilePath);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        progressDialog.dismiss();
                        setFragmentNotBusy();
                        DialogUtil.showMessageDialog(getString(R.string.video_saved_msg), getActivity(), null);
                    }
                }.execute();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateViewForLeftButtonClick(View v) {
        Log.d("OnClick", "top left button is click:" + mNewProfileMode);
        finish();
    }

    @Override
    public void updateViewForRightButtonClick(View v) {
        // The capture modes flip the camera. Edit mode throws away strokes and caption, goes back
        // to taking photos and deletes the file saved in editImage.
        if (mode == Mode.TAKE_PICTURE || mode == Mode.TAKE_VIDEO) {
            switchCamera();
        } else if (mode == Mode.EDIT_PICTURE) {
            photoView.clearDraws();
            isTextEnabled = false;
            customText.setText("");
            mPresenter.requestModeChange(Mode.TAKE_PICTURE);
            setPhotoAndVideoText(mode);
            deletePicture();
        } else if (mode == Mode.DISPLAY_VIDEO) {
            if (mReviewVideoHandler != null && mReviewVideoRunnable != null) {
                mReviewVideoHandler.removeCallbacks(mReviewVideoRunnable);
            }
            mVideoProgressBar.clearAnimation();
            mVideoProgressBar.setProgress(0);
            mVideoProgressBar.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.flip_camera);
            centerButton.setBackgroundResource(R.drawable.buttons_take_photo);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            centerButton.setOnClickListener(this);
            mPresenter.requestModeChange(Mode.TAKE_VIDEO);
            setPhotoAndVideoText(mode);
        }
    }

    @Override
    public void updateViewForCenterButtonClick(View v) {
        Log.d("progressTestHere", "current mode is:" + mode);
        // A picture is taken only when the camera has reported it is ready. The flag is cleared at
        // once so repeated taps do nothing until the preview starts again.
        if (mode == Mode.TAKE_PICTURE) {
            if (safeToTakePicture) {
                cameraView.getCamera().takePicture(null, null, pictureCallback);
                safeToTakePicture = false;
                mPhotoVideoTextContainer.setVisibility(View.GONE);
            }
        } else if (mode == Mode.EDIT_PICTURE) {
            // Disabling the button and removing its listener keep a second tap from sending the
            // picture twice.
            centerButton.setEnabled(false);
            centerButton.setOnClickListener(null);
            hideKeyBoard(customText);
            sendEditPicture();
        } else if (mode == Mode.TAKE_VIDEO) {
            // Starts recording and the 15-second ring with auto-stop. It hides the controls that
            // must not change mid-recording, then asks for RECORD_VIDEO.
            centerButton.setOnClickListener(null);
            takeVideo();
            updateVideoProgressBar(VIDEO_MAX_LENGTH, 1000, true);
            rightButton.setVisibility(View.GONE);
            mTimerText.setVisibility(View.GONE);
            mFlashIconMessage.setVisibility(View.GONE);
            swipeLayout.setRightSwipeEnabled(false);
            mViewController.setVisibility(View.GONE);
            mPresenter.requestModeChange(Mode.RECORD_VIDEO);
        } else if (mode == Mode.RECORD_VIDEO) {
            // Stops recording by asking for DISPLAY_VIDEO, and sets the post or send icon first.
            // The timer view returns only outside profile mode.
            if (mNewProfileMode) {
                centerButton.setBackgroundResource(R.drawable.post_button);
            } else {
                centerButton.setBackgroundResource(R.drawable.send_button);
                mTimerText.setVisibility(View.VISIBLE);
            }
            centerButton.setOnClickListener(null);
            swipeLayout.setRightSwipeEnabled(false);
            rightButton.setVisibility(View.VISIBLE);
            mFlashIconMessage.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(R.drawable.cancel_edit_photo);
            mPresenter.requestModeChange(Mode.DISPLAY_VIDEO);
        } else if (mode == Mode.DISPLAY_VIDEO) {
            // Sends the recorded clip once; the button is disabled and unhooked so a second tap
            // does nothing.
            centerButton.setEnabled(false);
            centerButton.setOnClickListener(null);
            if (mNewProfileMode) {
                sendVideoProfile(mFilePath);
            } else {
                sendVideo(mFilePath, timerCount);
            }
        }
    }

    @Override
    public void updateViewForGalleryButtonClick(View v) {
        // Opens the gallery with animation and records the new state so a layout pass does not
        // close it again.
        swipeLayout.open(true, true, SwipeLayout.DragEdge.Right);
        saveSwipeStatus();
    }

    @Override
    public void updateViewForCameraButtonClick(View v) {
        // The preview restarts before the panel closes, so the camera is already live as it slides
        // back.
        cameraView.startPreview();
        swipeLayout.close(true, false);
        saveSwipeStatus();
    }

    @Override
    public void onClick(View v) {
        // Nothing is forwarded while a save runs. Otherwise each tapped view goes to the matching
        // presenter method.
        if (isFragmentBusy <= 0) {
            if (v == mTimerText || v == mTimerTextTwo) {
                mPresenter.onTimerButtonClick(v);
            }
            if (v == drawButton) {
                mPresenter.onDrawButtonClick(v);
            }
            if (v == textOrUndoButton) {
                mPresenter.onTextOrUndoButtonClick(v);
            }
            if (v == mFlashIconMessage) {
                mPresenter.onFlashIconClick(v);
            }

            if (v == leftButton) {
                mPresenter.onLeftButtonClick(v);
            }

            if (v == rightButton) {
                mPresenter.onRightButtonClick(v);
            }

            if (v == centerButton) {
                mPresenter.onCenterButtonClick(v);
            }

            if (v == galleryButton) {
                mPresenter.onGalleryButtonClick(v);
            }

            if (v == cameraButton) {
                mPresenter.onCameraButtonClick(v);
            }
        }
    }

    /**
     * Posts a delete of the photo saved when editing began. A missing file is skipped.
     */
    private void deletePicture() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(mImagePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * After 250 ms, stamps the caption at the container's current Y position and then sends.
     * Profile mode first saves the final bitmap over mImagePath and sends both bitmap and path;
     * chat mode sends the bitmap with the timer.
     */
    private void sendEditPicture() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (customText.getText().length() > 0) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) customTextContainer
                            .getLayoutParams();
                    photoView.setText(customText.getText().toString(), 0, customTextContainer.getY());
                }
                if (mNewProfileMode) {
                    saveImage(photoView.getImageBitmap(), mImagePath);
                    sendImageProfile(photoView.getImageBitmap(), mImagePath);
                } else {
                    sendImage(photoView.getImageBitmap());
                }
            }
        };
        handler.postDelayed(runnable, 250);
    }

    /**
     * Returns null at once for a null bitmap or path. Otherwise it writes a quality-100 JPEG to
     * that path and asks the presenter to refresh the gallery with the new file. It returns null
     * on any write failure.
     */
    private File saveImage(Bitmap bm, String path) {
        File saveFile = null;

        if (bm == null || path == null) {
            return null;
        }

        saveFile = new File(path == null ? ChatImageUtil.getOutputMediaImageFile()
                .getAbsolutePath() : path);

        try {
            FileOutputStream out = new FileOutputStream(saveFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            if (path != null) {
                mPresenter.refreshGallery(saveFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            saveFile = null;
        }
        return saveFile;
    }

    private void sendVideoProfile(String videoPath) {
        if (isFragmentBusy <= 0) {
            swipeLayout.close(false, false);
            saveSwipeStatus();
            mPresenter.sendVideoProfile(videoPath);
        }
    }


    /**
     * Copies the clip into a new file in the movies folder, 1024 bytes at a time, then refreshes
     * the gallery. It returns true only when the whole copy finished; any exception leaves it
     * false.
     */
    private boolean saveVideo(String path) {
        boolean submitted = false;
        try {
            File src = new File(path);
            File dst = ChatImageUtil.getOutputMediaFileFromMoviesFolder();

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            mPresenter.refreshGallery(dst);
            submitted = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return submitted;
    }

    /**
     * Shows the same label on both timer views. A value outside the handled set, such as 15 left
     * from a video, is forced back to 0 with blank labels.
     */
    private void setTimerButton() {
        switch (timerCount) {
            case 0:
                mTimerText.setTimer("");
                mTimerTextTwo.setTimer("");
                break;
            case 5:
                mTimerText.setTimer(getString(R.string.five));
                mTimerTextTwo.setTimer(getString(R.string.five));
                break;
            case 10:
                mTimerText.setTimer(getString(R.string.ten));
                mTimerTextTwo.setTimer(getString(R.string.ten));
                break;
            case 20:
                mTimerText.setTimer(getString(R.string.twenty));
                mTimerTextTwo.setTimer(getString(R.string.twenty));
                break;
            default:
                timerCount = 0;
                mTimerText.setTimer("");
                mTimerTextTwo.setTimer("");
                break;
        }
    }

    /**
     * Updates only the first timer view. A zero timer stays blank. With a player outside
     * TAKE_VIDEO the value becomes the clip's seconds plus one, and in TAKE_VIDEO it becomes 15.
     */
    private void setVideoTimerButton() {
        if (timerCount == 0) {
            mTimerText.setTimer("");
            timerCount = 0;
        } else if (mMediaPlayer != null && mode != Mode.TAKE_VIDEO) {
            mTimerText.setTimer(Integer.toString((mMediaPlayer.getDuration() / 1000) + 1));
            timerCount = (mMediaPlayer.getDuration() / 1000) + 1;
        } else if (mode == Mode.TAKE_VIDEO) {
            mTimerText.setTimer(Integer.toString(VIDEO_MAX_LENGTH / 1000));
            timerCount = VIDEO_MAX_LENGTH / 1000;
        } else {
            mTimerText.setTimer("");
            timerCount = 0;
        }
    }

    /**
     * Sets the icon first, then the camera parameters when a camera is open. FLASH_ON uses torch
     * in TAKE_VIDEO so the light stays on while filming, and a single flash for photos. The front
     * camera is always set to auto. A RuntimeException from the camera falls back to FLASH_OFF
     * without changing the icon.
     */
    private void setFlashButton() {
        Camera.Parameters parameters = null;
        Camera camera = cameraView.getCamera();
        try {
            switch (flashMode) {
                case FLASH_AUTO:
                    mFlashIconMessage.setBackgroundResource(R.drawable.flash_states_auto);
                    if (camera != null) {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    break;
                case FLASH_OFF:
                    mFlashIconMessage.setBackgroundResource(R.drawable.flash_states_off);
                    if (camera != null) {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    break;
                case FLASH_ON:
                    mFlashIconMessage.setBackgroundResource(R.drawable.flash_states_on);
                    if (camera != null) {
                        parameters = camera.getParameters();
                        if (mode == Mode.TAKE_VIDEO) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (parameters != null && camera != null) {
                if (isFrontCamera) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            flashMode = FLASH_MODE.FLASH_OFF;
        }
    }

    /**
     * Decodes the JPEG bytes and rotates the bitmap by the current camera's sensor orientation,
     * with the front-camera flag passed along for mirroring. It then opens the result in edit
     * mode.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, (data != null ? data.length : 0));
            Log.d("zzz", "onPictureTaken bitmap:" + bm.getHeight() + " x " + bm.getWidth()
                    + " density:" + bm.getDensity());
            Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            Camera.getCameraInfo(cameraView.getCameraId(), info);
            int rotation = info.orientation;

            bm = CameraUtil.rotateBitmap(bm, rotation, isFrontCamera);
            editImage(bm);
        }
    };

    /**
     * Flips the stored facing first, so the camera view is told the new one.
     */
    public void switchCamera() {
        isFrontCamera = !isFrontCamera;
        cameraView.switchCamera(isFrontCamera);
    }

    @Override
    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
    }

    /**
     * Tints the view's background drawable in place with SRC_ATOP, so the icon takes the chosen
     * colour.
     */
    private void setImageColor(int color, ImageView view) {
        Drawable drawable = view.getBackground();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void didDraw(int numberOfLinesDrawn) {
        // The undo button appears only when the first stroke exists and hides once the count
        // returns to zero.
        if (numberOfLinesDrawn == 1) {
            ViewUtil.setGone(false, textOrUndoButton);
        }
    }

    @Override
    public void undidDraw(int numberOfLinesDrawn) {
        if (numberOfLinesDrawn == 0) {
            ViewUtil.setGone(true, textOrUndoButton);
        }
    }

    @Override
    public void toggleDrawableMode() {
        // Goes through onClick so the busy check and presenter routing apply the same as a real
        // tap.
        onClick(drawButton);
    }

    @Override
    public void onColorChanged(int color) {
        // Applies the picked colour to both editing icons and to new strokes.
        setImageColor(color, textOrUndoButton);
        setImageColor(color, drawButton);
        photoView.setColor(color);
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        // Both values come from the gallery adapter's bundle; a missing key yields a null path and
        // false.
        String filePath = bundle.getString("send_video_from_gallery");
        boolean sendForProfile = bundle.getBoolean("post_video_for_profile");

        if (sendForProfile) {
            sendVideoProfile(filePath);
        } else {
            sendVideo(filePath, timerCount);
        }
    }

    private void releaseCamera() {
        Log.d(this.getClass().getName(), "releaseCamera");
        cameraView.shutDown();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        keepUpdateVideoProgressBar(mp.getDuration());
    }

    private void setFragmentBusy() {
        isFragmentBusy++;
    }

    private void setFragmentNotBusy() {
        isFragmentBusy--;
    }

    /**
     * Returns true when it handled Back. An open album list is closed first, and only if it was
     * not open does edit mode discard through the right button. Back is also swallowed while a
     * save runs. False lets the host handle Back.
     */
    public boolean onBackPressed() {
        boolean consume = false;
        if (foldersListContainer != null && foldersListContainer.isViewShown()) {
            AnimUtil.slideToBottom(foldersListContainer, true);
            consume = true;
        }
        if (!consume && mode == Mode.EDIT_PICTURE) {
            onClick(rightButton);
            consume = true;
        }
        if (isFragmentBusy > 0) {
            consume = true;
        }
        return consume;
    }

    /**
     * Null-safe; needs the fragment to be attached because it reaches the system service through
     * the activity.
     */
    private void hideKeyBoard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Photo flow goes TAKE_PICTURE → EDIT_PICTURE; video flow goes TAKE_VIDEO → RECORD_VIDEO →
     * DISPLAY_VIDEO.
     */
    public enum Mode {
        TAKE_PICTURE, EDIT_PICTURE, TAKE_VIDEO, RECORD_VIDEO, DISPLAY_VIDEO
    }

    enum FLASH_MODE {FLASH_ON, FLASH_OFF, FLASH_AUTO}

    /**
     * After a touch focus finishes, marks the camera ready to shoot whether or not focus
     * succeeded. For a continuous focus mode it reapplies mAutoFocusMode 10 s later, but only
     * while the back camera's preview is still running in a capture mode. Errors from that are
     * logged.
     */
    private class TouchAutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            safeToTakePicture = true;
            if (mAutoFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || mAutoFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraView != null && cameraView.isPreviewActive() && !cameraView.isFrontCamera() && (mode == Mode.TAKE_PICTURE || mode == Mode.TAKE_VIDEO)) {
                            try {
                                cameraView.setAutoFocusMode(mAutoFocusMode);
                            } catch (Exception e) {
                                Log.e("CustoCameraFragment", Arrays.toString(e.getStackTrace()));
                            }
                        }
                    }
                }, 10000);
            }
        }
    }

    @Override
    public void onRecordingStarted(boolean isFrontCamera) {
        //do nothing
    }

    @Override
    public void onPreviewStarted(boolean isFrontCamera) {
        // A picture can be taken once the preview runs, and face detection is switched off each
        // time it starts.
        safeToTakePicture = true;
        cameraView.setFaceDetection(false);
    }
}
