/*
 * Shows one profile media page, which is a still image, a video or, for the media id "live_cam", a
 * live front-camera preview. onCreateView reads the arguments, asks the network for media details
 * and picks mUrl through updateMedia, then binds views and calls initData. initData either wires
 * the live-camera surface, whose surfaceCreated callback opens the camera, or wires the heart and
 * countdown controls and calls loadVideo. loadVideo plays a local video, downloads a remote one
 * through SaveVideoAsyncTask (which stores the path and reruns initData), or hands images to
 * loadImage. Heart counts are shared by the broadcast receiver, the details response and the
 * user's taps, and every request to the host is a Bundle with an action_code sent through
 * parseToParentActivity.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.ProfileActivity;
import com.pelvonix.android.jottmessenger.adapter.MessageListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.providers.contracts.ProviderContract;
import com.pelvonix.android.jottmessenger.eventbus.event.MediaUploadEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.ProfileImageUpdateEvent;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.CompleteVideoEvent;
import com.pelvonix.android.jottmessenger.model.NextView;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.ProfileMediaDetailsResponse;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.GroupImageUtil;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.AnimationRelativeLayout;
import com.ixsatro.android.commonlibrary.views.ProfileCenterCountDownImage;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

import org.droidparts.util.L;

/**
 * The fragment is its own touch listener for the image and video views and its own SurfaceHolder
 * callback for the live-camera surface, so those interface methods drive both gestures and the
 * camera lifecycle.
 */
public class TopProfileFragment extends JottFragment implements View.OnTouchListener,SurfaceHolder.Callback {

    private ImageViewTouch mImage;
    private int mIndex = 0;
    /**
     * Built in onCreateView with GestureTap; onTouch feeds it every touch event so single taps can
     * be told apart from double taps.
     */
    private GestureDetector mDetector;
    private FragmentInteractionListener mListener;
    /**
     * The media this page shows; it is replaced by updateMedia, and its mediaId, localPath,
     * contentType and flags choose almost every branch below.
     */
    private ProfileMedia mProfileMedia;
    private SurfaceView mSurfaceView;
    private ImageSwitcher mImageSwitcher;
    /**
     * Toggled by the image-switcher worker thread on each pass, so the live-camera hint alternates
     * between two drawables.
     */
    private boolean mShowPic;
    private SurfaceHolder mSurfaceHolder;
    private LinearLayout mLiveCenterContainer;
    private Camera mCamera;
    private VideoView mVideoScreen;
    private ProfileCenterCountDownImage mCounter;
    /**
     * Bound to the main looper so the blur worker thread can hand the finished blur bitmap back to
     * the UI thread. Any message sets the container background.
     */
    private Handler mHandler;
    private AnimationRelativeLayout mContainer;
    /**
     * Produced by generateblur on a worker thread and shown by setImageBlur; it stays null until a
     * blur has run.
     */
    private Bitmap mBlurBitmap;
    /**
     * The last decoded frame from loadImage (the first frame for a GIF); setImageBack restores it
     * after the blur.
     */
    private Bitmap mBitmap;

    private boolean mShouldSetBackground = false;
    /**
     * Guards setImageBlur and setImageBack so that each one acts only when the state is actually
     * changing.
     */
    private boolean mIsSetBlurry = false;
    /**
     * Index of the front camera found by getCameraInstance; it stays 0 if no camera reports front
     * facing.
     */
    private int mCameraId;
    private ProfileCenterCountDownImage mCountDownImage;
    private boolean mLocalUrl;
    /**
     * The address loadImage passes to the image loader, and the key that upload events are matched
     * against in onEvent(MediaUploadEvent).
     */
    private String mUrl = "";
    /**
     * Null until the media-detail request answers; the heart and screenshot lists inside it are
     * the server-side source for counts.
     */
    private ProfileMediaDetailsResponse mProfileDetails = null;
    private ImageView mCancelButton;
    private TextView mRetryCancel;
    /**
     * Set while an upload is in progress or has failed, so setCounterVisibility keeps the expiry
     * counter hidden; a finished non-permanent upload clears it.
     */
    private boolean shouldHideCounter = false;
    private ImageView mDetailButton;
    private User mUser;
    private boolean isZoomedIn = false;
    /**
     * Preview bitmap passed in the arguments; upload progress events show it in place of the
     * loaded image.
     */
    private Bitmap mUploadPicBitmap;
    private TextView mHeartText;
    /**
     * Local heart total shown in mHeartText. updateStatus seeds it from the server list, and
     * addHeartCount and decrementHeartCount adjust it from there.
     */
    private int mHeartCounts = 0;
    private String mUserId;
    private Runnable mImageSwitcherRunnable;
    /**
     * Loop condition for the image-switcher thread; stopImageSwitching clears it so the thread
     * ends.
     */
    private boolean mShowImageSwitching = true;
    private Thread mImageSwitcherThread;
    /**
     * True means the next double tap zooms in, false means it zooms back out; it flips after every
     * double tap.
     */
    private boolean mShouldZoom = true;
    /**
     * Zoom scale captured on the first zoom in; 0 means nothing has been captured yet.
     */
    private float mCurrentZoomLevel = 0f;

    /**
     * Read from the arguments and passed to handleLiveCamImagePosition to choose a centered or
     * top-offset live-camera hint.
     */
    private boolean mFullScreen;

    /**
     * The host activity has to implement FragmentInteractionListener, because every request to the
     * host goes through it; any other activity fails fast with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction.Listener");
        }
    }

    /**
     * Adds "fragment_holder" 27 to the caller's bundle and forwards it. When no listener is
     * attached, nothing is sent.
     */
    private void parseToParentActivity(Bundle bundle) {
        if (mListener != null) {
            bundle.putInt("fragment_holder", 27);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Opens the camera and starts the preview 250 ms later on a Handler tied to the calling
     * thread, which is the UI thread for both callers here. The preview is sized to the full
     * device width and height. A camera that cannot be opened shows a toast instead of throwing.
     */
    private void showLiveCam() {
        Log.d("TopProfileFragment", "showLiveCam:");

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mCamera = getCameraInstance();

                if (mCamera != null) {
                    CameraUtil.setupCameraPreview(getActivity(), mCamera,
                            mCameraId, ViewUtil.getDeviceWidth(),
                            ViewUtil.getDeviceHeight());
                    try {
                        // setPreviewDisplay has to come before startPreview or the preview has no
                        // surface to draw on; an IOException here is only logged, so the page
                        // stays without a preview.
                        mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                        mCamera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.unable_acquire_camera),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        handler.postDelayed(runnable, 250);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the
        // preview.
        Log.d("TopProfileFragment", "surfaceCreated:");
        // The surface only exists from this point on, so the camera is opened here rather than in
        // setSurfaceHolder.
        showLiveCam();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("TopProfileFragment", "surfaceChanged:");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("TopProfileFragment", "topProfileFragment surfaceDestoryed called");
        // Once the surface is gone the camera preview has nowhere to draw, so the camera is
        // released to free it for other users such as the host's capture screen.
        releaseCamera();
    }

    /**
     * Passes every event to the gesture detector first, then hides the detail button on any
     * finger-down. It returns true, so each event counts as consumed by this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("TopProfileFragment", "onTouch:" + event.toString());

        mDetector.onTouchEvent(event);
        if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
            if (mDetailButton.isShown()) {
                mDetailButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * A confirmed single tap, meaning one that did not turn into a double tap, posts NextView on
     * the default EventBus to move to the next page. Double taps are consumed here and do nothing.
     */
    class GestureTap extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("TopProfileFragment", "onDoubleTap:");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("TopProfileFragment", "onSingleTap:");

            EventBus.getDefault().post(new NextView());
            return true;
        }
    }

    /**
     * Stores only the page number, under the "index" key. The other argument keys read in
     * onCreateView are not set by this factory.
     */
    public static Fragment create(Context context, int pageNumber) {
        TopProfileFragment fragment = new TopProfileFragment();
        Bundle args = new Bundle();
        args.putInt("index", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered in onStart and unregistered in onStop, so profile broadcasts update this page
     * only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register mProfileReceiver to receive profile events.
        getActivity().registerReceiver(mProfileReceiver,
                new IntentFilter("profile_event_received"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mProfileReceiver);
    }

    /**
     * Handles three actions from the "profile_event_received" broadcast. Each applies only when
     * the broadcast media has this page's mediaId and its ownerId differs from this media's
     * ownerId, so the sender is another user. The heart and screenshot branches record that sender
     * at most once in the detail lists, and the heart branches adjust the on-screen count.
     */
    private BroadcastReceiver mProfileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            L.d("Top Profile fragment Event Raise:"
                    + intent.getStringExtra("action"));
            if ("profile_heart_event".equalsIgnoreCase(intent
                    .getStringExtra("action"))) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    ProfileMedia media = (ProfileMedia) bd
                            .getSerializable("profile_media");
                    // Example: this media has mediaId "m1" and ownerId "u1". A heart event for
                    // "m1" from ownerId "u2" passes this test. If "u2" is not yet in hearts, the
                    // count goes up by one and "u2" is added, so a repeated broadcast from "u2"
                    // adds nothing.
                    if (mProfileMedia != null
                            && mProfileMedia.mediaId != null
                            && mProfileMedia.mediaId
                                    .equalsIgnoreCase(media.mediaId)
                            && mProfileMedia.ownerId != null
                            && !mProfileMedia.ownerId
                                    .equalsIgnoreCase(media.ownerId)) {
                        // Any stored profile notification is cleared once a matching heart arrives
                        // on the visible page.
                        ProfileEventManager
                                .clearNotification(ManagerFactory
                                        .getSharedContext()
                                        .getAndroidContext());
                        if (mProfileDetails != null
                                && mProfileDetails.hearts != null
                                && !mProfileDetails.hearts
                                        .contains(media.ownerId)) {
                            addHeartCount();
                            mProfileDetails.hearts.add(media.ownerId);
                            showTimerBaseOnSelfOrNot();
                        }
                    }
                }
            } else if ("profile_unheart_event".equalsIgnoreCase(intent
                    .getStringExtra("action"))) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    ProfileMedia media = (ProfileMedia) bd
                            .getSerializable("profile_media");
                    if (mProfileMedia != null
                            && mProfileMedia.mediaId != null
                            && mProfileMedia.mediaId
                                    .equalsIgnoreCase(media.mediaId)
                            && mProfileMedia.ownerId != null
                            && !mProfileMedia.ownerId
                                    .equalsIgnoreCase(media.ownerId)
                            && mProfileDetails != null
                            && mProfileDetails.hearts != null
                            && mProfileDetails.hearts.contains(media.ownerId)) {
                        decrementHeartCount();
                        mProfileDetails.hearts.remove(media.ownerId);
                    }
                }
            } else if ("profile_screenshot_event"
                    .equalsIgnoreCase(intent.getStringExtra("action"))) {
                ProfileEventManager.clearNotification(ManagerFactory
                        .getSharedContext().getAndroidContext());
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    ProfileMedia media = (ProfileMedia) bd
                            .getSerializable("profile_media");
                    if (mProfileMedia != null
                            && mProfileMedia.mediaId != null
                            && mProfileMedia.mediaId
                                    .equalsIgnoreCase(media.mediaId)
                            && mProfileMedia.ownerId != null
                            && !mProfileMedia.ownerId
                                    .equalsIgnoreCase(media.ownerId)
                            && mProfileDetails != null
                            && mProfileDetails.screenshots != null
                            && !mProfileDetails.screenshots
                                    .contains(media.ownerId)) {
                        mProfileDetails.screenshots.add(media.ownerId);
                    }
                }
            }
        }
    };

    public void onEvent(ProfileActivity event) {

    }

    /**
     * Returns null when no media has been set.
     */
    public String getMediaId() {
        return mProfileMedia != null ? mProfileMedia.mediaId : null;
    }

    public ProfileMedia getMedia() {
        return mProfileMedia;
    }

    /**
     * Mirrors the pager's visibility hint. It gates whether loading shows the host's progress
     * indicator and whether a local video starts playing.
     */
    private boolean isForeground = false;

    /**
     * isForeground is stored before the video call so that loadVideo sees the new visibility and
     * actually starts playback. Becoming hidden stops a non-image only when it has a local path,
     * since only then was playback started.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isForeground = isVisibleToUser;
        if (mVideoScreen != null) {
            if (isVisibleToUser) {
                if (mProfileMedia != null
                        && !"image".equalsIgnoreCase(mProfileMedia.contentType)) {
                    loadVideo(false);
                    Log.d("resumeTest", "video resume called");
                }
            } else {
                if (mProfileMedia != null
                        && !"image".equalsIgnoreCase(mProfileMedia.contentType)
                        && !TextUtils.isEmpty(mProfileMedia.localPath)) {
                    mVideoScreen.stopPlayback();
                    mVideoScreen.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TopProfileFragment", "onCreate:");

    }

    /**
     * Arguments are read before anything else because getMediaDetail and updateMedia both depend
     * on mProfileMedia. The detail request is started before the views exist, and its response
     * handler later reaches mHeartText.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("TopProfileFragment", "onCreateView:");
        if (getArguments() != null) {
            mProfileMedia = (ProfileMedia) getArguments().getSerializable(
                    "profile_media");
            mUrl = getArguments().getString("url");
            mUser = (User) getArguments().getSerializable("user");
            mUserId = getArguments().getString("user_id");
            mUploadPicBitmap = getArguments().getParcelable(
                    "bit_map");
            mFullScreen = getArguments().getBoolean("full_screen");
        }
        getMediaDetail();
        updateMedia(mProfileMedia);
        Log.d("TopProfileFragment", "TopProfileFragment onCreateView mUrl:"
                + mUrl);
        File file = new File(mUrl);
        Log.d("TopProfileFragment",
                "TopProfileFragment onCreateView mUrl exist:" + file.exists());
        Log.d("TopProfileFragment", "TopProfileFragment onCreateView mUrl:"
                + mProfileMedia);

        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_top_profile, container, false);

        // Built here with the main looper so that the worker thread in generateblur can post to
        // it; the handler ignores the message contents.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                Log.d("TopProfileFragment", "receive a mesage");

                mContainer
                        .setBackgroundDrawable(new BitmapDrawable(
                                ManagerFactory.getSharedContext()
                                        .getAndroidContext().getResources(),
                                mBlurBitmap));
            }

        };
        mContainer = (AnimationRelativeLayout) rootView
                .findViewById(R.id.top_profile_container);
        // The detector is created before mImage gets this fragment as its touch listener, because
        // onTouch uses it on every event.
        mDetector = new GestureDetector(getActivity(), new GestureTap());
        mVideoScreen = (VideoView) rootView
                .findViewById(R.id.fragment_top_profile_video);
        mCancelButton = (ImageView) rootView.findViewById(R.id.cancel_button);
        // The cancel button sends action_code 195 to the host and does nothing when no listener is
        // attached.
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_code", 195);
                    parseToParentActivity(bundle);
                }
            }
        });
        mImage = (ImageViewTouch) rootView
                .findViewById(R.id.fragment_top_profile_main_image);
        mDetailButton = (ImageView) rootView
                .findViewById(R.id.top_profile_detail_button);
        // Image touches go through onTouch so single taps advance the page and any touch hides the
        // detail button.
        mImage.setOnTouchListener(this);
        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mCounter = (ProfileCenterCountDownImage) rootView
                .findViewById(R.id.top_profile_countdown_indicator);
        mHeartText = (TextView) rootView
                .findViewById(R.id.top_profile_hearted_indicator);
        mCountDownImage = (ProfileCenterCountDownImage) rootView
                .findViewById(R.id.top_profile_countdown_image);
        mLiveCenterContainer = (LinearLayout) rootView
                .findViewById(R.id.live_cam_center_container);
        mSurfaceView = (SurfaceView) rootView
                .findViewById(R.id.top_profile_surface_view);
        mImageSwitcher = (ImageSwitcher) rootView
                .findViewById(R.id.live_cam_image);
        mRetryCancel = (TextView) rootView.findViewById(R.id.retry_cancel);

        // An ImageSwitcher needs a factory that builds its two child views before setImageResource
        // can be used by the live-camera animation.
        mImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                ImageView myView = new ImageView(getActivity());
                myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                myView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                return myView;
            }
        });

        // The built-in fade animations cross-fade the two live-camera hint drawables each time the
        // switcher thread changes them.
        Animation in = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);

        // set the animation type of imageSwitcher
        mImageSwitcher.setInAnimation(in);
        mImageSwitcher.setOutAnimation(out);

        // The library's own double-tap zoom is turned off; the listener below supplies the zoom
        // behaviour through mShouldZoom.
        mImage.setDoubleTapEnabled(false);
        mImage.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {

            @Override
            public void onDoubleTap() {
                // Zooming in saves the current scale once, the first time only. Example: fit scale
                // 1.0 is saved, the first double tap animates to max scale over 500 ms, and the
                // next one animates back to 1.0.
                if (mShouldZoom) {
                    if (mCurrentZoomLevel == 0) {
                        mCurrentZoomLevel = mImage.getScale();
                    }
                    Log.d("TopProfileFragment",
                            "zoom In:" + mImage.getMaxScale());
                    mImage.zoomTo(mImage.getMaxScale(), 500);
                } else {
                    Log.d("TopProfileFragment",
                            "zoom Out:" + mImage.getMinScale());
                    mImage.zoomTo(mCurrentZoomLevel, 500);
                }
                mShouldZoom = !mShouldZoom;
            }
        });
        // When the viewing user's id equals the page's user_id (the owner looking at their own
        // media), the timer and heart start hidden.
        if (mUser != null && mUser.userId.equals(mUserId)) {
            hideTimerAndHeart();
        }

        // initData runs only after every view above is bound, because its branches set visibility
        // and listeners on them.
        initData();

        return rootView;
    }

    /**
     * Updates the model flag first, then reports the change through ProfileEventManager and stores
     * did_i_heart in the content provider. It then swaps the heart icon and changes the visible
     * count by one. It does nothing when no media is set.
     */
    private void heartIt(boolean heart) {
        if (mProfileMedia != null) {
            mProfileMedia.didIHeartIt = heart;
            if (heart) {
                ProfileEventManager.heartMedia(ManagerFactory.getSharedContext()
                        .getAndroidContext(), mProfileMedia);
                heartMedia(mProfileMedia);
                mHeartText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                getResources()
                                        .getDrawable(R.drawable.ic_profile_heart_red),
                                null);
                addHeartCount();
            } else {
                ProfileEventManager.unHeartMedia(ManagerFactory
                        .getSharedContext().getAndroidContext(), mProfileMedia);
                unheartMedia(mProfileMedia);
                mHeartText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                getResources()
                                        .getDrawable(
                                                R.drawable.heart_count_white),
                                null);
                decrementHeartCount();
            }
        }
    }

    /**
     * Chooses mUrl for loadImage. With no local path, the remote address is built from mediaId. A
     * local video, or a local image up to 5 * 1024 * 1024 = 5,242,880 bytes, uses the local path.
     * A larger local image switches to the remote address unless mediaId equals the local path.
     */
    public void updateMedia(ProfileMedia profileMedia) {
        mProfileMedia = profileMedia;
        if (mProfileMedia != null) {
            if (!TextUtils.isEmpty(mProfileMedia.localPath)) {
                File file = new File(mProfileMedia.localPath);
                if (!FileUtil.isVideo(mProfileMedia.localPath)) {
                    // Example: a 6 MB local image with mediaId "abc" loads from
                    // TextUtil.getProfileMedia("abc"). A 2 MB image, or a path whose file is
                    // missing (length 0), keeps the local path.
                    if (file != null && file.length() > 5 * 1024 * 1024) {
                        if (!mProfileMedia.mediaId
                                .equals(mProfileMedia.localPath)) {
                            mUrl = TextUtil
                                    .getProfileMedia(mProfileMedia.mediaId);
                        } else {
                            mUrl = mProfileMedia.localPath;
                        }
                    } else {
                        mUrl = mProfileMedia.localPath;
                    }
                } else {
                    mUrl = mProfileMedia.localPath;
                }
            } else {
                mUrl = TextUtil.getProfileMedia(mProfileMedia.mediaId);
            }
        }
    }

    /**
     * Asks the host to show its progress indicator with action_code 186; hideProgress sends 187.
     */
    public void showProgress() {
        Bundle bundle = new Bundle();
        bundle.putInt("action_code", 186);
        parseToParentActivity(bundle);
    }

    public void hideProgress() {
        Bundle bundle = new Bundle();
        bundle.putInt("action_code", 187);
        parseToParentActivity(bundle);
    }

    /**
     * Null checks allow this to be called from onCreateView and from the host before or after the
     * views are bound. Clearing the drawable and the text removes the heart completely, not just
     * the visibility.
     */
    public void hideTimerAndHeart() {
        if (mCounter != null) {
            mCounter.setVisibility(View.GONE);
        }
        if (mHeartText != null) {
            mHeartText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mHeartText.setText("");
            mHeartText.setVisibility(View.GONE);
        }
    }

    /**
     * The expiry counter is shown only for non-permanent media (permanent == 0). mProfileMedia
     * must already be set because it is read without a null check.
     */
    public void showTimerAndHeart() {
        if (mCounter != null && mProfileMedia.permanent == 0) {
            mCounter.setVisibility(View.VISIBLE);
        }

        showTimerBaseOnSelfOrNot();
    }

    /**
     * Sets the heart indicator, not the countdown: a red heart if this user hearted the media,
     * otherwise a white one. The count comes from the server list size, so mProfileDetails must be
     * non-null here.
     */
    private void showTimer() {
        if (mHeartText != null && getActivity() != null) {
            if (mProfileMedia.didIHeartIt) {
                mHeartText.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        ContextCompat.getDrawable(getActivity(),
                                R.drawable.ic_profile_heart_red), null);
            } else {
                mHeartText.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        ContextCompat.getDrawable(getActivity(),
                                R.drawable.heart_count_white), null);
            }

            mHeartText.setVisibility(View.VISIBLE);
            mHeartText.setText(Integer.toString(mProfileDetails.hearts.size()));
        }
    }

    /**
     * The owner sees the heart only once at least one heart exists, and it is fully cleared
     * otherwise. Other viewers always see it. mUserId must be non-null whenever mUser is set.
     */
    private void showTimerBaseOnSelfOrNot() {
        if (mUser != null && mUserId.equals(mUser.userId)) {
            if (mProfileDetails != null && mProfileDetails.hearts.size() > 0) {
                showTimer();
            } else if (mHeartText != null) {
                mHeartText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mHeartText.setText("");
                mHeartText.setVisibility(View.GONE);
            }
        } else {
            showTimer();
        }
    }

    /**
     * Null-guarded because the host may call it before onCreateView has bound the button.
     */
    public void hideCancelButton() {
        Log.d("test", "handleCancelButton called TopProfileFragment before:"
                + (mCancelButton != null));
        if (mCancelButton != null) {
            Log.d("test", "handleCancelButton called TopProfileFragment");
            mCancelButton.setVisibility(View.GONE);
        }
    }

    public void showCancelButton() {
        if (mCancelButton != null) {
            Log.d("test", "showCancelButton called TopProfileFragment");
            mCancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped during an upload, where the upload event shows mUploadPicBitmap instead. The
     * progress indicator is requested only for the visible page and is hidden in both callbacks,
     * so it cannot stay on.
     */
    private void loadImage(boolean uploadProcess) {
        Log.d("TopProfileFragment", "load image:" + mUrl);
        if (getActivity() != null && !uploadProcess) {
            if (isForeground) {
                showProgress();
            }
            mImage.setVisibility(View.VISIBLE);
            ManagerFactory
                    .getSharedContext()
                    .getImageLoaderManager()
                    .loadImage(getActivity(), mUrl, mImage,
                            new RequestListener() {

                                @Override
                                public boolean onResourceReady(Object resource,
                                        Object model, Target target,
                                        boolean isFromMemoryCache,
                                        boolean isFirstResource) {
                                    Log.d("TopProfileFragment",
                                            "load onResourceReady:" + mUrl);
                                    if (isForeground) {
                                        hideProgress();
                                    }
                                    // Returning true tells Glide this listener has set the
                                    // resource, so a plain bitmap is applied here and kept in
                                    // mBitmap for setImageBack. A GIF returns false so Glide
                                    // places the animated drawable itself, with its first frame
                                    // kept in mBitmap. Any other resource type also returns true,
                                    // so Glide leaves the view as it was.
                                    if (resource instanceof GlideBitmapDrawable) {
                                        mBitmap = ((GlideBitmapDrawable) resource)
                                                .getBitmap();
                                        mImage.setImageBitmap(mBitmap);
                                        Log.d("TopProfileFragment",
                                                "bitmap size:"
                                                        + mBitmap
                                                                .getByteCount());
                                    } else if (resource instanceof GifDrawable) {
                                        mBitmap = ((GifDrawable) resource).getFirstFrame();
                                        Log.d("TopProfileFragment",
                                                "bitmap size:"
                                                        + mBitmap.getByteCount());
                                        return false;

                                    }
                                    return true;
                                }

                                @Override
                                public boolean onException(Exception e,
                                        Object model, Target target,
                                        boolean isFirstResource) {
                                    Log.d("TopProfileFragment", mUrl
                                            + "load exception:" + e);
                                    if (isForeground) {
                                        hideProgress();
                                    }
                                    // Returning false leaves the failure to Glide's normal error
                                    // handling for this target.
                                    return false;
                                }
                            });
        }
    }

    /**
     * Making the surface visible and registering this fragment as its callback is what leads to
     * surfaceCreated, which opens the camera. The push-buffer type is the one camera previews used
     * on older platform versions.
     */
    private void setSurfaceHolder() {
        Log.d("TopProfileFragment", "setSurfaceHolder:");
        mSurfaceView.setVisibility(View.VISIBLE);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * A tap anywhere on the live-camera hint opens the host's camera through launchCamera.
     */
    private void showLiveCamera() {
        Log.d("TopProfileFragment", "showLiveCamera:");
        mLiveCenterContainer.setVisibility(View.VISIBLE);
        mLiveCenterContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                launchCamera();
            }
        });
    }

    /**
     * The preview camera is released before action_code 170 goes to the host, so the host can open
     * the front camera that this page was holding.
     */
    private void launchCamera() {
        Log.d("TopProfileFragment", "launchCamera:");
        if (mListener != null) {
            cleanUp();
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 170);
            bundle.putBoolean("front_camera", true);
            parseToParentActivity(bundle);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Pausing releases the camera, hides the surface and stops the switcher thread, so no hardware
     * or thread outlives the visible page.
     */
    @Override
    public void onPause() {
        super.onPause();
        cleanUp();
    }

    /**
     * The flag is cleared before the interrupt. An interrupt that lands during sleep is caught and
     * clears the thread's interrupt status, so the loop ends through the flag.
     */
    public void stopImageSwitching() {
        Log.d("TopProfileFragment", "stopImageSwitching:");
        mShowImageSwitching = false;
        if (mImageSwitcherThread != null) {
            mImageSwitcherThread.interrupt();
        }
    }

    /**
     * Runs only for live-camera media. The Runnable is created once and reused, but each call
     * starts a new thread. That thread alternates the two hint drawables every second and posts
     * each change to the switcher, because views may only be changed on the UI thread.
     */
    private void setImageSwitcher() {
        Log.d("TopProfileFragment", "setImageSwitcher:");
        if (mProfileMedia.mediaId.equals("live_cam")) {
            mShowImageSwitching = true;
            if (mImageSwitcherRunnable == null) {
                mImageSwitcherRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (mImageSwitcher != null) {

                            while (!Thread.currentThread().isInterrupted()
                                    && mShowImageSwitching) {
                                if (!mShowPic) {
                                    mImageSwitcher.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mImageSwitcher
                                                    .setImageResource(R.drawable.ic_live_cam_video);
                                        }
                                    });
                                } else {
                                    mImageSwitcher.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mImageSwitcher
                                                    .setImageResource(R.drawable.ic_live_cam_pic);
                                        }
                                    });
                                }
                                mShowPic = !mShowPic;
                                // A one-second pause between flips sets the hint's rhythm and is
                                // also how long a stopped thread may take to notice the cleared
                                // flag.
                                try {
                                    Thread.currentThread().sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
            }

            mImageSwitcherThread = new Thread(mImageSwitcherRunnable);
            mImageSwitcherThread.start();
        }

    }

    /**
     * Takes down the live-camera pieces (switcher thread, hint container, camera and surface) for
     * pages that show real media.
     */
    private void hideNoContent() {
        Log.d("TopProfileFragment", "hideNoContent:");
        if (mImageSwitcherThread != null) {
            mImageSwitcherThread.interrupt();
        }
        if (mLiveCenterContainer != null) {
            mLiveCenterContainer.setVisibility(View.GONE);
        }
        releaseCamera();

        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Used by the live-camera branch so the image and video views do not cover the preview.
     */
    private void hideVideoAndImage() {
        Log.d("TopProfileFragment", "hideVideoAndImage:");
        if (mVideoScreen != null) {
            mVideoScreen.setVisibility(View.GONE);
        }

        if (mImage != null) {
            mImage.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the layout only while the hint is on screen. true centers it in the parent. false
     * removes the center rule, centers it horizontally and pushes it 140 dp from the top.
     */
    public void handleStory(boolean center) {
        if (mLiveCenterContainer != null && mLiveCenterContainer.isShown()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLiveCenterContainer
                    .getLayoutParams();
            if (center) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                // Passing 0 as the anchor removes CENTER_IN_PARENT, which the false case needs so
                // the top margin can take effect.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.setMargins(0, CameraUtil.dpToPx(getActivity(), 140), 0,
                        0);
            }
            mLiveCenterContainer.setLayoutParams(params);
        }
    }

    /**
     * EventBus handler for image placement: TRANSPARENCY mode applies the event's translationY
     * directly, and POSITION mode switches between the split and full-screen offsets.
     */
    public void onEvent(ProfileImageUpdateEvent event) {
        if (event != null) {
            switch (event.mMode) {
            case TRANSPARENCY:
                setImageTranslationY(event.translationY);
                break;
            case POSITION:
                hanldeSplitScreenImage(event.fullScreen);
                break;
            }
        }
    }

    /**
     * Delayed 300 ms because handleStory acts only when the container isShown, and during
     * onCreateView the root view is not yet attached to a window.
     */
    private void handleLiveCamImagePosition(final boolean fullScreen) {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleStory(fullScreen);
            }
        };

        handler.postDelayed(runnable, 300);

    }

    /**
     * Has three paths. "live_cam" sets up the camera preview and hint. Uploaded media gets heart,
     * counter and detail controls. Media that has not finished uploading shows the failed-upload
     * state with retry and cancel. Both non-live paths end in loadVideo, which also handles
     * images.
     */
    private void initData() {
        Log.d("TopProfileFragment", "initData:");
        if (getActivity() != null && mProfileMedia != null) {
            Log.d("TopProfileFragment", "initData:" + mProfileMedia);
            if ("live_cam".equals(mProfileMedia.mediaId)) {
                hideVideoAndImage();
                setSurfaceHolder();
                showLiveCamera();
                setImageSwitcher();
                handleLiveCamImagePosition(mFullScreen);
            } else {
                // For uploaded media the expiry counter is shown and the live-camera leftovers are
                // removed before the heart and detail listeners are bound.
                if (mProfileMedia.isUploaded) {
                    setCounterVisibility(true);
                    hideNoContent();
                    if (mProfileMedia.didIHeartIt) {
                        mHeartText
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        getResources()
                                                .getDrawable(
                                                        R.drawable.ic_profile_heart_red),
                                        null);
                    } else {
                        mHeartText
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        getResources()
                                                .getDrawable(
                                                        R.drawable.heart_count_white),
                                        null);
                    }

                    mHeartText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            mDetailButton.setVisibility(View.GONE);
                            // A heart can be toggled only when the viewer is not the owner and the
                            // viewer's user id is not "1"; in every other case the tap just hides
                            // the detail button.
                            if (mUser != null && mUserId != null
                                    && !mUserId.equals(mUser.userId)
                                    && !"1".equals(mUser.userId)) {
                                heartIt(!mProfileMedia.didIHeartIt);
                            }
                        }
                    });

                    // Tapping the counter or the detail button sends the media and its detail
                    // response to the host through mediaDetails.
                    mCounter.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            mediaDetails();
                        }
                    });

                    mDetailButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mediaDetails();
                            mDetailButton.setVisibility(View.GONE);
                        }

                    });

                    // A long press on the heart, image, video or container shows the detail
                    // button; the next finger-down on the image or video hides it again through
                    // onTouch.
                    mHeartText.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            mDetailButton.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });

                    mImage.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            mDetailButton.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });

                    mVideoScreen
                            .setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    mDetailButton.setVisibility(View.VISIBLE);
                                    return true;
                                }
                            });

                    mContainer
                            .setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    mDetailButton.setVisibility(View.VISIBLE);
                                    return true;
                                }
                            });
                } else {
                    // Shows the upload indicator with showCancel(0) and hides the expiry counter.
                    // shouldHideCounter keeps setCounterVisibility from bringing the counter back
                    // while the upload is unresolved.
                    mCountDownImage.setVisibility(View.VISIBLE);
                    mCountDownImage.showCancel(0);
                    mCounter.setVisibility(View.GONE);
                    shouldHideCounter = true;
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            mCountDownImage.setFailure(true);
                        }
                    };
                    // The failure look is applied 100 ms after showCancel(0) rather than right
                    // away.
                    new Handler().postDelayed(runnable, 100);
                    mRetryCancel.setVisibility(View.VISIBLE);
                    mRetryCancel
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    cancelUploadProcess();
                                }
                            });
                    mCountDownImage
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A retry re-sends the media's local path to the host, the
                                    // same as a retry after a failed upload event.
                                    retryUploadProcess(mProfileMedia.localPath);
                                }
                            });
                }
                // Called for images too, because loadVideo passes image content to loadImage.
                loadVideo(false);
            }
        }
    }

    /**
     * In split mode the image moves up by a third of the screen height less 60 dp. Example: height
     * 1920 px at density 3 gives -640 + 180 = -460 px. Full screen resets the offset to 0.
     */
    public void hanldeSplitScreenImage(boolean fullScreen) {
        if (getActivity() != null && mImage != null) {
            if (!fullScreen) {
                mImage.setTranslationY(-1 * (((float) 1) / 3)
                        * ViewUtil.getDeviceHeight()
                        + ViewUtil.getIntFromDp(getActivity(), 60));
            } else {
                mImage.setTranslationY(0);
            }
        }
    }

    public void setImageTranslationY(float y) {
        if (mImage != null) {
            mImage.setTranslationY(y);
        }
    }

    /**
     * Only non-image content that is not "pending" is shown in the video view; pending video shows
     * nothing yet. A local video file is played directly. Anything else is downloaded first, and
     * the download's completion reruns initData, which comes back here with a local path.
     */
    private void loadVideo(boolean uploadProcess) {
        Log.d("TopProfileFragment", "loadVideo:");
        if (mProfileMedia != null
                && !"image".equalsIgnoreCase(mProfileMedia.contentType)) {
            Log.d("TopProfileFragment", "loadVideo status:" + mProfileMedia);
            if (!"pending".equalsIgnoreCase(mProfileMedia.mediaStatus)) {
                Log.d("TopProfileFragment", "loadVideo not pending");
                mVideoScreen.setVisibility(View.VISIBLE);
                mSurfaceView.setVisibility(View.GONE);
                mImage.setVisibility(View.GONE);

                // The URI must be set before start, and playback begins only on the visible page,
                // so off-screen pages in the pager stay silent.
                if (!TextUtils.isEmpty(mProfileMedia.localPath)
                        && FileUtil.isVideo(mProfileMedia.localPath)) {
                    Uri videoUri = Uri.parse(mProfileMedia.localPath);
                    mVideoScreen.setVideoURI(videoUri);
                }

                Log.d("TopProfileFragment",
                        "loadVideo path:" + mProfileMedia.localPath);
                if (!TextUtils.isEmpty(mProfileMedia.localPath)
                        && FileUtil.isVideo(mProfileMedia.localPath)) {
                    Log.d("TopProfileFragment", "before playing...:"
                            + isForeground);
                    if (isForeground) {
                        mImage.setVisibility(View.GONE);
                        Log.d("TopProfileFragment", "start playing...");
                        mVideoScreen.start();
                        // The video view gets the same touch handling as the image, so a single
                        // tap advances the page.
                        mVideoScreen.setOnTouchListener(this);
                    }
                } else {
                    // Downloads from the remote address built from mediaId, whatever mUrl holds at
                    // this point.
                    new SaveVideoAsyncTask(
                            TextUtil.getProfileMedia(mProfileMedia.mediaId),
                            mProfileMedia.mediaId).execute();
                }

                // Returning true marks the error as handled. The VideoView therefore shows no
                // error dialog and the completion listener is not called.
                mVideoScreen
                        .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            @Override
                            public boolean onError(MediaPlayer mp, int what,
                                    int extra) {
                                return true;
                            }
                        });
                // Each completion restarts playback for a loop, posts CompleteVideoEvent and
                // reports one more view of the media.
                mVideoScreen
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mVideoScreen.start();
                                EventBus.getDefault().post(
                                        new CompleteVideoEvent());
                                viewMedia(mProfileMedia);
                            }
                        });
            }
        } else {
            loadImage(uploadProcess);
        }
    }

    /**
     * Reports the view for mProfileMedia; the argument passed in is not used.
     */
    private void viewMedia(ProfileMedia media) {
        ProfileEventManager.viewMedia(ManagerFactory.getSharedContext()
                .getAndroidContext(), mProfileMedia);
    }

    /**
     * Sets did_i_heart to true for every provider row whose media_id matches, so the choice
     * survives a reload. unheartMedia writes false the same way.
     */
    private void heartMedia(ProfileMedia media) {
        if (media != null && getActivity() != null) {
            String selectionClause = "media_id = ? ";
            String[] selectionArgs = { media.mediaId };

            ContentValues cv = new ContentValues();
            cv.put("did_i_heart", true);
            getActivity()
                    .getContentResolver()
                    .update(ProviderContract.PROFILE_MEDIA_CONTENT_URI, cv,
                            selectionClause, selectionArgs);
        }
    }

    private void unheartMedia(ProfileMedia media) {
        if (media != null && getActivity() != null) {
            String selectionClause = "media_id = ? ";
            String[] selectionArgs = { media.mediaId };

            ContentValues cv = new ContentValues();
            cv.put("did_i_heart", false);
            getActivity()
                    .getContentResolver()
                    .update(ProviderContract.PROFILE_MEDIA_CONTENT_URI, cv,
                            selectionClause, selectionArgs);
        }
    }

    /**
     * Stores the downloaded file path against the media so that later loads find a local copy and
     * skip the download.
     */
    private void updateLocalPath(String path, String mediaId) {
        String selectionClause = "media_id = ? ";
        String[] selectionArgs = { mediaId };

        ContentValues cv = new ContentValues();
        cv.put("local_path", path);
        if (getActivity() != null) {
            getActivity()
                    .getContentResolver()
                    .update(ProviderContract.PROFILE_MEDIA_CONTENT_URI, cv,
                            selectionClause, selectionArgs);
        }
    }

    /**
     * true shows the heart with the icon that matches didIHeartIt and leaves the text alone; false
     * clears icon and text and hides it.
     */
    private void handleHeartText(boolean heart) {
        if (getActivity() != null) {
            if (heart) {

                mHeartText.setVisibility(View.VISIBLE);
                if (mProfileMedia.didIHeartIt) {
                    mHeartText
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    ContextCompat
                                            .getDrawable(getActivity(),
                                                    R.drawable.ic_profile_heart_red),
                                    null);
                } else {
                    mHeartText
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    ContextCompat.getDrawable(getActivity(),
                                            R.drawable.heart_count_white),
                                    null);
                }

            } else {
                mHeartText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mHeartText.setText("");
                mHeartText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when the detail response arrives. The owner, or a viewer whose id is "1", has the heart
     * hidden, and the owner then gets it back if any hearts exist. Other viewers see the heart
     * only when the list is non-empty, and mHeartCounts is seeded from the list size.
     */
    private void updateStatus() {
        Log.d("TopProfileFragment", "updateStatus:");
        Log.d("TopProfileFragment", "updateStatus detail:" + mProfileDetails);
        if (mProfileDetails != null) {
            Log.d("TopProfileFragment", "updateStatus detail hearts:"
                    + mProfileDetails.hearts);
            if ((mUserId != null && mUser != null && mUserId.equals(mUser.userId))
                    || (mUser != null && "1".equals(mUser.userId))) {
                handleHeartText(false);
                if (mUserId != null && mUserId.equals(mUser.userId)) {
                    showTimerBaseOnSelfOrNot();
                }
            } else {
                if (mProfileDetails.hearts != null
                        && mProfileDetails.hearts.size() > 0) {
                    handleHeartText(true);
                    // Seeding from the server list means later broadcast and tap changes start
                    // from the real total. Example: 3 server hearts, then one broadcast heart,
                    // shows 4.
                    mHeartCounts = mProfileDetails.hearts.size();
                    Log.d("TopProfileFragment", "updateStatus heart size:"
                            + mProfileDetails.hearts.size());
                    Log.d("TopProfileFragment", "mUser == null:"
                            + (mUser == null));
                    mHeartText.setText(Integer.toString(mHeartCounts));
                }
            }

        }
    }

    /**
     * Downloads a profile video into a file named after the media id. It reports progress on the
     * countdown image, and on success it records the path and reruns initData so the video plays
     * from local storage.
     */
    private class SaveVideoAsyncTask extends AsyncTask<Void, Long, String> {

        /**
         * The download address for this task; it is separate from the fragment's mUrl and does not
         * change it.
         */
        private String mUrl;
        private String mMediaId;
        private com.pelvonix.android.jottmessenger.model.Message message;
        private MessageListAdapter.ChatMessageViewHolder mHolder;

        public SaveVideoAsyncTask(String url, String id) {
            mUrl = url;
            mMediaId = id;
        }

        /**
         * Writes the body to the file in 4 KiB chunks and returns the absolute path only when the
         * whole body was written. It returns null for any status other than 200, for an
         * IOException, and when the task is cancelled partway.
         */
        private String downloadFile(Response response, File file) {

            String result = null;

            if (response.code() == 200) {
                InputStream is = null;
                try {
                    is = response.body().byteStream();

                    byte[] buff = new byte[1024 * 4];
                    long downloaded = 0;
                    // OkHttp reports -1 here when the server sends no length.
                    long target = response.body().contentLength();

                    FileOutputStream outStream = new FileOutputStream(file);
                    publishProgress(0L, target);
                    while (true) {
                        int readed = is.read(buff);

                        if (readed == -1) {
                            break;
                        }

                        outStream.write(buff, 0, readed);

                        downloaded += readed;

                        // Progress is published after every chunk as a (downloaded, total) pair,
                        // which onProgressUpdate turns into the indicator value.
                        publishProgress(downloaded, target);

                        if (isCancelled()) {
                            return result;
                        }

                    }

                    outStream.flush();
                    outStream.close();

                    result = file.getAbsolutePath();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            return result;
        }

        /**
         * Runs on a background thread with a fresh client. A ProtocolException whose message
         * contains "Unexpected status line:" triggers one more identical request. Any other
         * failure returns null, which onPostExecute treats as no download.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            OkHttpClient httpClient = new OkHttpClient();

            File file = ChatImageUtil.getOutputMediaVideoFileFromId(mMediaId);

            Request request = new Request.Builder().url(mUrl).get().build();
            Call call = httpClient.newCall(request);

            L.i("save vide to " + file.getAbsolutePath());
            try {

                Response response = call.execute();

                result = downloadFile(response, file);
            } catch (IOException e) {
                e.printStackTrace();

                L.i("exception msg: " + e.getLocalizedMessage());

                if (e instanceof ProtocolException) {

                    if (e.getLocalizedMessage().contains(
                            "Unexpected status line:")) {

                        Request request2 = new Request.Builder().url(mUrl)
                                .get().build();
                        Call call2 = httpClient.newCall(request2);
                        try {
                            Response response = call2.execute();
                            result = downloadFile(response, file);
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                    }
                }

            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            mCountDownImage.setVisibility(View.VISIBLE);
            // Turns bytes into percent and then multiplies by 36, the same scale used for upload
            // progress. Example: 2 MB of 8 MB gives 0.25 * 100 * 36 = 900.
            mCountDownImage.showCancel((int) ((((double) values[0])
                    / values[1] * 100) * 36));
        }

        /**
         * The indicator is hidden whatever the outcome. The path is stored only when there is one
         * and the page still shows real media, and initData then rebinds the page and plays the
         * local file.
         */
        @Override
        protected void onPostExecute(String videoPath) {
            super.onPostExecute(videoPath);

            L.i("videoPath:" + videoPath);
            mCountDownImage.setVisibility(View.GONE);

            if (mProfileMedia != null
                    && !mProfileMedia.mediaId
                            .equals("live_cam")
                    && videoPath != null) {
                updateLocalPath(videoPath, mProfileMedia.mediaId);
                mProfileMedia.localPath = videoPath;
                initData();
            }

        }
    }

    /**
     * Sends action_code 176 with the detail response and the media. The response may still be null
     * if the detail request has not answered.
     */
    private void mediaDetails() {
        Log.d("TopProfileFragment", "mediaDetails:");
        Bundle bundle = new Bundle();
        bundle.putInt("action_code", 176);
        bundle.putSerializable("media_details", mProfileDetails);
        bundle.putSerializable("profile_media", mProfileMedia);
        parseToParentActivity(bundle);
    }

    /**
     * A negative count is lifted to 0 before adding, so a heart after over-counted unhearts shows
     * 1. Example: -2 becomes 0 and then 1.
     */
    private void addHeartCount() {
        Log.d("TopProfileFragment", "addHeartCount:" + mHeartCounts);
        if (mHeartCounts < 0) {
            mHeartCounts = 0;
        }
        mHeartCounts += 1;
        if (mHeartCounts > 0) {
            mHeartText.setText(Integer.toString(mHeartCounts));
        } else {
            mHeartText.setText("");
        }

    }

    /**
     * The count is not clamped here; at 0 or below the text is blanked, so 1 becomes 0 and shows
     * nothing.
     */
    private void decrementHeartCount() {
        Log.d("TopProfileFragment", "decrementHeartCount");
        mHeartCounts -= 1;
        if (mHeartCounts > 0) {
            mHeartText.setText(Integer.toString(mHeartCounts));
        } else {
            mHeartText.setText("");
        }
    }

    /**
     * Media with no id and "live_cam" pages have no server details. Error responses are ignored,
     * which leaves mProfileDetails null and the heart untouched.
     */
    private void getMediaDetail() {
        if (mProfileMedia != null && !TextUtils.isEmpty(mProfileMedia.mediaId)
                && !mProfileMedia.mediaId.equals("live_cam")) {
            ManagerFactory
                    .getSharedContext()
                    .getNetworkCallManager()
                    .profileMediaDetail(
                            null,
                            mProfileMedia.mediaId,
                            new JLResponseManagerListener<ProfileMediaDetailsResponse>() {

                                @Override
                                public void onResponse(
                                        ProfileMediaDetailsResponse data) {
                                    mProfileDetails = data;
                                    updateStatus();
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }

                                @Override
                                public ProfileMediaDetailsResponse parseResponse(
                                        String responseString) {
                                    return JottContextWrapper.readValue(
                                            responseString,
                                            ProfileMediaDetailsResponse.class);
                                }
                            });
        }
    }

    /**
     * The Runnable runs at once on the caller's thread, and its only job is to start a worker
     * thread. The worker blurs with radius 200, writes a JPEG named after the mediaId plus
     * "blurry", and signals mHandler to set the container background. With no media, the blur is
     * computed but neither saved nor shown.
     */
    private void generateblur(final Bitmap bp) {
        new Runnable() {

            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        mBlurBitmap = GroupImageUtil.fastblur(bp, 200);
                        Log.d("ProfileActivity", "send message to UI");
                        if (mProfileMedia != null) {
                            File file = ChatImageUtil
                                    .getOutputMediaFileForId(mProfileMedia.mediaId
                                            + "blurry");
                            try {
                                FileOutputStream out = new FileOutputStream(
                                        file);
                                mBlurBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                        out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }.start();
            }
        }.run();
    }

    /**
     * Swaps in the blur bitmap at full opacity and hides the counter and heart. mIsSetBlurry makes
     * repeated calls no-ops.
     */
    public void setImageBlur() {
        if (!mIsSetBlurry) {
            if (mImage != null) {
                mImage.setAlpha(1f);
                mImage.setImageBitmap(mBlurBitmap);
                mIsSetBlurry = true;
            }

            setCounterVisibility(false);
            if (mHeartText != null) {
                mHeartText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Restores the sharp bitmap at 0.15 alpha and shows the counter and heart again; it acts only
     * after setImageBlur has run.
     */
    public void setImageBack() {
        if (mIsSetBlurry) {
            if (mImage != null) {
                mImage.setImageBitmap(mBitmap);
                mImage.setAlpha(0.15f);
                mIsSetBlurry = false;
            }
            setCounterVisibility(true);
            if (mHeartText != null) {
                mHeartText.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Shows the countdown only when visibility is requested, no upload is unresolved and the media
     * is non-permanent. Even then time must remain: an expired media leaves the counter as it was.
     * Every other request hides it.
     */
    private void setCounterVisibility(Boolean visible) {
        Log.d("TopProfileFragment", "setCounterVisibility:");
        if (mProfileMedia != null) {
            if (visible && !shouldHideCounter && mProfileMedia.permanent == 0) {
                int timeLeft = TimeUtil.getExpiration(mProfileMedia.expiration);

                Log.d("TopProfileFragment", "setCounterVisibility hour left:"
                        + timeLeft);
                if (timeLeft > 0) {
                    mCountDownImage.setVisibility(View.GONE);
                    mCounter.setVisibility(View.VISIBLE);

                    // The counter is given the time left from TimeUtil.getExpiration, and the
                    // upload indicator is hidden so the two never overlap.
                    mCounter.showCountDown(timeLeft);
                }
            } else {
                mCounter.setVisibility(View.GONE);
            }
        }
    }

    public void onEvent(final MediaUploadEvent event) {
        Log.d("TopProfileFragment", "TopProfileFragment onEvent event.path.equals(mUrl):" + event.path.equals(mUrl)
                    + " mUrl:" + mUrl + " event.path:" + event.path);
        if (event != null && ((event.path.equals(mUrl)) || (mUrl != null && event.path.contains(mUrl)))) {
            Log.d("TopProfileFragment", "event.progress:" + event.progress);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mUploadPicBitmap != null) {
                            mImage.setImageBitmap(mUploadPicBitmap);
                        }
                        // On the first event for this upload the indicator appears with a
                        // tap-to-cancel action. The expiry counter is hidden and held hidden
                        // through shouldHideCounter.
                        if (!mCountDownImage.isShown()) {
                            mCountDownImage.setVisibility(View.VISIBLE);
                            mCountDownImage
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            cancelUploadProcess();
                                        }
                                    });
                            mCounter.setVisibility(View.GONE);
                            shouldHideCounter = true;
                        }
                        // Treated as finished only at 100 with a non-zero expiration. A
                        // non-permanent upload then turns the indicator into a countdown, animates
                        // it to the top right and makes a tap open details. loadVideo(true) then
                        // plays a video or, for an image, keeps the upload bitmap because
                        // loadImage skips during uploads.
                        if (event.progress == 100 && event.expiration != 0) {

                            int timeleft = TimeUtil
                                    .getExpiration(event.expiration);
                            if (event.permanent == 0) {
                                mCountDownImage.showCountDown(timeleft);
                                shouldHideCounter = false;
                                mContainer
                                        .animateToTopRight(mCountDownImage);
                                mCountDownImage
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                mediaDetails();
                                            }
                                        });
                            } else {
                                mCountDownImage.setVisibility(View.INVISIBLE);
                            }
                            loadVideo(true);

                        } else if (event.progress >= 0) {

                            mCountDownImage
                                    .showCancel(event.progress * 36);
                            mCountDownImage
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            cancelUploadProcess();
                                        }
                                    });
                        } else if (event.progress == -99) {
                            mCountDownImage.setFailure(true);
                            mRetryCancel.setVisibility(View.VISIBLE);
                            mRetryCancel
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            cancelUploadProcess();
                                        }
                                    });
                            mCountDownImage
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            retryUploadProcess(event.path);
                                        }
                                    });
                            if (mProfileMedia != null) {
                                mProfileMedia.isUploaded = false;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the failure look and hides the retry text, then sends action_code 139 with the media
     * id so the host can drop the upload; with no media only the UI is reset.
     */
    private void cancelUploadProcess() {
        Log.d("TopProfileFragment", "cancelUploadProcess:");
        if (mCountDownImage != null) {
            mCountDownImage.setFailure(false);
        }
        if (mRetryCancel != null) {
            mRetryCancel.setVisibility(View.GONE);
        }
        if (mProfileMedia != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 139);
            bundle.putString("media_id", mProfileMedia.mediaId);
            parseToParentActivity(bundle);
        }
    }

    /**
     * Clears the failure state and sends action_code 175 with the path under "video_path", which
     * is the key used for image paths as well.
     */
    private void retryUploadProcess(String path) {
        Log.d("TopProfileFragment", "retryUploadProcess:");
        mCountDownImage.setFailure(false);
        mRetryCancel.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        bundle.putInt("action_code", 175);
        bundle.putString("video_path", path);
        parseToParentActivity(bundle);
    }

    /**
     * Releases any held camera first, because one camera cannot be opened twice. It picks the
     * first front-facing camera and keeps the previous mCameraId when none is found. An exception
     * is logged and returns null, since releaseCamera has already cleared the field.
     */
    private Camera getCameraInstance() {
        Log.d("TopProfileFragment", "getCameraInstance:");
        try {
            releaseCamera();
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            int camNum = Camera.getNumberOfCameras();
            for (int i = 0; i < camNum; i++) {
                Camera.getCameraInfo(i, camInfo);
                if (camInfo.facing == (Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    this.mCameraId = i;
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
     * Stops the preview before releasing. Clearing the field makes repeated calls harmless, which
     * matters because surfaceDestroyed, cleanUp and getCameraInstance all call it.
     */
    private void releaseCamera() {
        Log.d("TopProfileFragment", "releaseCamera:" + mCamera);
        if (mCamera != null) {
            Log.d("TopProfileFragment", "releaseCamera:stopPreview");
            mCamera.stopPreview();
            Log.d("TopProfileFragment", "releaseCamera:release");
            mCamera.release();
            mCamera = null;
        }
    }

    public void stopVideoView() {
        stopVideo();
    }

    /**
     * Stops and hides the video, then runs cleanUp so the camera and switcher thread are released
     * as well.
     */
    private void stopVideo() {
        Log.d("TopProfileFragment", "stopVideoView:");
        if (mVideoScreen != null) {
            mVideoScreen.stopPlayback();
            mVideoScreen.setVisibility(View.GONE);
            Log.d("TopProfileFragment",
                    "stopVideoView: set Video Screen gone");
        }

        cleanUp();
    }

    /**
     * Each step checks for nulls or repeat calls, so this can run from onPause, stopVideo and
     * launchCamera in any order.
     */
    public void cleanUp() {
        Log.d("TopProfileFragment", "cleanUp:");
        releaseCamera();

        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.GONE);
        }

        stopImageSwitching();
    }

    public void showVideoView() {
        Log.d("TopProfileFragment", "showVideoView:");
        showVideo();
    }

    /**
     * Resumes a page that is coming back into view. Real media reloads and seeks to 100 ms. Live
     * camera reopens the preview after showLiveCam's 250 ms delay and restarts the hint animation.
     */
    private void showVideo() {
        if (mProfileMedia != null) {
            if (mVideoScreen != null) {
                if (!"live_cam".equals(mProfileMedia.mediaId)) {
                    loadVideo(false);
                    mVideoScreen.seekTo(100);
                }
            }

            if ("live_cam".equals(mProfileMedia.mediaId)) {
                if (mSurfaceView != null) {
                    mSurfaceView.setVisibility(View.VISIBLE);
                }
                showLiveCam();
                // The old switcher thread is stopped and the new one starts 1000 ms later. That
                // gives the old loop, which sleeps one second per pass, time to see the cleared
                // flag before setImageSwitcher sets it again.
                stopImageSwitching();

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setImageSwitcher();
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        }
    }

    /**
     * Returns whatever drawable the image view holds now: the loaded image, the upload preview or
     * the blur. It requires onCreateView to have run.
     */
    public Drawable getMediaDrawable() {
        Log.d("TopProfileFragment", "getMediaDrawable:");
        return mImage.getDrawable();
    }

}
