package com.pelvonix.android.jottmessenger.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;

import com.pelvonix.android.jottmessenger.fragment.contracts.CameraContract;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.views.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This is the "base", does pretty much everything a TextureView/SurfaceView class should.
 * 
 * Shows the camera preview on a TextureView.
 */
public class JLCameraTextureView extends TextureView
						implements TextureView.SurfaceTextureListener,
						CameraContract.CameraView {
	private static final String LOGTAG = "JLCameraTexView";

	protected Context mContext;

    protected int mSurfaceWidth;
	protected int mSurfaceHeight;
	protected SurfaceTexture mSurfaceTexture;
	protected CameraContract.CameraPresenterListener mPresenter;
	
	protected boolean isFrontCamera = false;
	
	/**
	 * Keep these values in numeric order. startPreview() compares with <= INITIALIZING and
	 * stopPreview() with >= PREVIEW, so RECORDING and SHUTTING_DOWN count as "at least preview".
	 */
	protected static final int STATE_INACTIVE = 0;
	protected static final int STATE_INITIALIZING = 1;
	protected static final int STATE_SURFACE_INITIALIZED = 2;
	protected static final int STATE_STARTING_PREVIEW = 3;
	protected static final int STATE_PREVIEW = 4;
	protected static final int STATE_RECORDING = 6;
	protected static final int STATE_SHUTTING_DOWN = 10;
	/**
	 * Volatile because the camera-opening thread writes it while UI callbacks read it.
	 */
	protected volatile int mState = STATE_INACTIVE;

	/** 
	 * If was stopped/started preview before showLiveCam is allowed to run, we have to queue what 
	 * to show (or what MediaRecorder.setsomething to call) 
	 */
	protected Queue<Message> mPendingRequestQ;
	
	/**
	 * Values of Message.what in mPendingRequestQ. Subclasses add their own codes next to these.
	 */
	protected static final int MESSAGE_START_PREVIEW = 1;
	protected static final int MESSAGE_START_RECORDING = 2;
	
	protected Camera mCamera;
	protected int mCameraId;
	protected String mAFMode;

	protected JLCameraTextureView.SurfaceTextureListener mSurfaceListener;
	
	protected Thread mRleaseCameraThread;
	protected Thread mOpenCameraThread;
	protected boolean mFaceDetectionOn = false;

	protected static final int DEFAULT_FOCUS_AREA_SIZE_DP = 48;
	
	public JLCameraTextureView(Context context) {
		super(context);
		init(context);
	}
	public JLCameraTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Called from both constructors, so an override runs before the subclass's own field
	 * initialisers and constructor body.
	 */
	protected void init(Context context) {
		mContext = context;
		mState = STATE_INITIALIZING;
		mPendingRequestQ = new LinkedList<>();
		mAFMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		// Registers this view with TextureView itself. Outside listeners go through the overload
		// below and get the callbacks forwarded.
		super.setSurfaceTextureListener(this);
	}
	
	@Override
	public void startPreview() {
		// Repeated calls while starting or already previewing are ignored. Before the surface
		// exists, the request is queued and run from onSurfaceTextureAvailable.
		if ((mState != STATE_PREVIEW) && (mState != STATE_STARTING_PREVIEW)) {
			// if SURFACE not initialized yet, queue the request
			if (mState <= STATE_INITIALIZING) {
				mPendingRequestQ.add(Message.obtain(null, MESSAGE_START_PREVIEW));
			}
			else {
				showLiveCam(mSurfaceTexture);
			}
		}
	}

	@Override
	public void stopPreview() {
		// Also true for RECORDING and SHUTTING_DOWN; shutDown() itself skips the SHUTTING_DOWN
		// case.
		if (mState >= STATE_PREVIEW) {
			shutDown();
		}
	}

	@Override
	public void shutDown() {
		if (mState != STATE_SHUTTING_DOWN) {
			// Ends in SURFACE_INITIALIZED because the surface is still alive, so a later
			// startPreview() can open the camera directly.
			releaseCamera(STATE_SURFACE_INITIALIZED);
		}
	}

	@Override
	public Camera getCamera() {
		return mCamera;
	}

	@Override
	public int getCameraId () {
		return mCameraId;
	}
	
	@Override
	public boolean isFrontCamera () {
		return isFrontCamera;
	}

	@Override
	public boolean isPreviewActive() {
		return ((mState == STATE_PREVIEW) || (mState == STATE_RECORDING));
	}

	@Override
	public void setSurfaceTextureListener(JLCameraTextureView.SurfaceTextureListener listener) {
		mSurfaceListener = listener;
	}

	@Override
	public void switchCamera(boolean isFront) {
		isFrontCamera = isFront;
		restartPreview();
	}

	@Override
	public void restartPreview() {
		// The start request is queued before the release. releaseCamera then processes the queue
		// with SHUTTING_DOWN, which the base accepts, so the preview reopens with the new
		// front/back choice.
		if (mState == STATE_PREVIEW) {
			// first queue the request of start, then release
			mPendingRequestQ.add(Message.obtain(null, MESSAGE_START_PREVIEW));
			releaseCamera(STATE_STARTING_PREVIEW);
		}
		// if we are just starting cam, don't call again. Otherwise, start it!!
		else if (mState != STATE_STARTING_PREVIEW) {
			startPreview();	
		}
	}

	@Override
	public void setFaceDetection(boolean isOn) {
		mFaceDetectionOn = isOn;
		doFaceDetection(isOn);
	}

	@Override
	public void setAutoFocusMode(String mode) {
		mAFMode = mode;
		setCameraParamsAFMode();
	}

	@Override
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (mCamera != null) {
			mCamera.takePicture(shutter, raw, jpeg);			
		}
	}
	
	@Override
	public void setPresenterListener(CameraContract.CameraPresenterListener listener) {
		mPresenter = listener;
	}

	/* Functional Methods
	* -----------------------------------------------------------------------*/
	/**
	 * Applies the current AF mode to the camera, if the camera supports it.
	 */
	protected void setCameraParamsAFMode() {
		if (mAFMode != null && mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			if (params.getSupportedFocusModes().contains(mAFMode)) {
				params.setFocusMode(mAFMode);
			}
			// Parameters are written back even when the mode is unsupported, in which case the
			// focus mode stays unchanged.
			mCamera.setParameters(params);		
		}
	}
	
	/** A safe way to get an instance of the Camera object */
	protected Camera getCameraInstance() {
		// Any held camera is released first, because Camera.open() fails on a camera that is still
		// open.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = 0;

			cameraCount = Camera.getNumberOfCameras();

			// Takes the first camera facing the requested way. If none matches, mCameraId keeps
			// its previous value (0 at first). Any exception is swallowed and null is returned.
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCameraId = camIdx;
					break;
				} else if (!isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mCameraId = camIdx;
					break;
				}
			}
			
			mCamera = Camera.open(mCameraId); // Creates new Camera instance
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mCamera; // returns null if camera is unavailable
	}

	/**
	 * The release is synchronous, so state and camera are final before any queued start request is
	 * run.
	 */
	protected void releaseCamera(int finalState){
		// get in that state synchronously so we cancel any previous initialization
		releaseCamImmediately(finalState);
		
		// then process any queue for potential camera start
		processPendingRequests(STATE_SHUTTING_DOWN);
	}
	
	/** 
	 * Sync method to release the camera & interrupt the thread openCamera. 
	 */
	protected void releaseCamImmediately(int finalState){
		// to avoid another concurrent release & open
		mState = STATE_SHUTTING_DOWN;
		// interrupt any opening thread
		if (mOpenCameraThread != null) {
			// This only sets the interrupt flag. The opening thread checks it after opening and
			// releases what it got.
			mOpenCameraThread.interrupt();
			mOpenCameraThread = null;
		}
		if (mCamera != null){
			Log.d(getClass().getName(), "releaseCamImmediately:Camera release");
			mCamera.release();        // release the camera for other applications
			mCamera = null;
		}
		
		// can be 0 to just release camera as a simple command
		mState = finalState;
	}

	/**
	 * Opens the camera on a new thread, so the state is set to STARTING_PREVIEW synchronously to
	 * make further start calls no-ops meanwhile. onPreviewStarted is therefore called from that
	 * background thread.
	 */
	protected void showLiveCam(final SurfaceTexture surface) {
		if (Build.VERSION.SDK_INT < 16) {
			throw new IllegalStateException("Min SDKVersion should be at least 16 - using TextureView" +
					" with Camera & MediaRecorder doesn't work on pre-JellyBean");
		}
		mState = STATE_STARTING_PREVIEW;
		
		if (mOpenCameraThread != null) {
			Log.d(getClass().getName(), "showLiveCam: interrup the open Camera thread");
			mOpenCameraThread.interrupt();
		}
		if (mRleaseCameraThread != null) {
			Log.d(getClass().getName(), "showLiveCam: interrup the release Camera thread");
			mRleaseCameraThread.interrupt();
		}
		
		Runnable runnable = new Runnable() {
		      public void run() {
		        try {
					  mCamera = getCameraInstance();
					// Interrupted means a release has happened meanwhile, so the camera opened
					// here must not be kept.
					if (Thread.currentThread().isInterrupted()) {
						// opening was cancelled meanwhile; drop the camera we just got
						if (mCamera != null) {
							mCamera.release();
							mCamera = null;
						}
						return;
					}
		        	
					if (mCamera != null){
						setupCameraPreview((Activity)mContext, mCamera, mCameraId, ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());

						mCamera.setPreviewTexture(surface);
						mCamera.startPreview();
						// PREVIEW is set before the queue is processed so a queued
						// MESSAGE_START_RECORDING can run now. A queued MESSAGE_START_PREVIEW is
						// put back.
						mState = STATE_PREVIEW;

						// process any pending requests which were queued before surface was ready
						processPendingRequests(STATE_PREVIEW);

						doFaceDetection(mFaceDetectionOn);

						if (mPresenter != null) {
							mPresenter.onPreviewStarted(isFrontCamera);
						}
					} else {
						Log.d(getClass().getName(), "can not get the camera. Try to release it.");
						releaseCamImmediately(STATE_SURFACE_INITIALIZED);
					}
		        } catch (Exception e){
		            e.printStackTrace();
		            // When interrupted, whoever interrupted this thread has already done the
		            // release.
		            if (!Thread.currentThread().isInterrupted()) {
		                releaseCamImmediately(STATE_SURFACE_INITIALIZED);
		            }
		        }
		      }
		};

		mOpenCameraThread = new Thread(runnable);
		mOpenCameraThread.start();
	}

	protected void setupCameraPreview(Activity activity, Camera cam, int cameraId, int previewWindowWidth, int previewWindowHeight) {
		// The arguments are ignored, and the focus mode is applied only after the preview setup.
		CameraUtil.setupCameraPreview((Activity)mContext, mCamera, mCameraId, ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
		setCameraParamsAFMode();
	}

	/* SurfaceTexture Listener stuff/'pass-through' callbacks 
	 * ------------------------------------------------------------------------
	 * */
	
	/**
	 * onSurfaceTextureAvailable can fire *before* fragment has loaded. remember that so we can initialize the 'Viewfinder' - 
	 * note it can fire *many times* if we constantly destroy/create activity.
	 * 
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The state is overwritten unconditionally, since this callback can fire again after the
		// activity is recreated.
		mState = STATE_SURFACE_INITIALIZED;
		mSurfaceTexture = surface;
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		
		// process any pending requests which were queued before surface was ready
		processPendingRequests(STATE_SURFACE_INITIALIZED);

		
		if (mSurfaceListener != null) {
			mSurfaceListener.onSurfaceTextureAvailable(surface, width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (surface != null) {
			try {
				mSurfaceTexture = surface;
				mSurfaceWidth = width;
				mSurfaceHeight = height;
			    if (mCamera != null) {
			        // The preview is stopped and restarted around the texture swap only in
			        // PREVIEW. While RECORDING the texture is swapped without stopping.
			        if (mState == STATE_PREVIEW) mCamera.stopPreview();
			        mCamera.setPreviewTexture(mSurfaceTexture);
			        if (mState == STATE_PREVIEW) mCamera.startPreview();
			    }
			} catch (IOException t) {
				Log.e(LOGTAG, t.getStackTrace().toString());
			}
		}
	
		if (mSurfaceListener != null) {
			mSurfaceListener.onSurfaceTextureSizeChanged(surface, width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// be sure to release the camera resource at all times
		releaseCamera(STATE_INACTIVE);
		
		// Returning false tells TextureView not to release the SurfaceTexture; the caller then
		// becomes responsible for it.
		return (mSurfaceListener != null) ? mSurfaceListener.onSurfaceTextureDestroyed(surface) : false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (mSurfaceListener != null) {
			mSurfaceListener.onSurfaceTextureUpdated(surface);
		}
	}

	/**
	 * Handles at most one message per call. Returns true when the queue is empty or a preview was
	 * started. Returns false when the request was put back, or when an unknown code was removed
	 * without action.
	 */
	protected boolean processPendingRequests(int currState) {
		boolean isProcessed = false;
		Message m = mPendingRequestQ.poll();
		if (m == null) {
			isProcessed = true;
		}
		else {
			switch(m.what) {
				case MESSAGE_START_PREVIEW:
					// SHUTTING_DOWN is accepted because releaseCamera() passes it right after the
					// camera is fully released.
					if ((currState == STATE_SURFACE_INITIALIZED )|| (currState == STATE_SHUTTING_DOWN)) {
						showLiveCam(mSurfaceTexture);
						isProcessed = true;
					}
					else {
						// keep processing the queue. Add back this one at the end.
						mPendingRequestQ.add(m);
					}
					break;
			}
		}
		
		return isProcessed;
	}

	class MyFaceDetectionListener implements Camera.FaceDetectionListener {
	    @Override
	    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
	        if (faces.length > 0){
	            Log.d("FaceDetection", "face detected: "+ faces.length +
	                    " Face 1 Location X: " + faces[0].rect.centerX() +
	                    "Y: " + faces[0].rect.centerY() );
	        }
	    }
	}
	
	/**
	 * Starts or stops the camera face detection.
	 * @param isFaceDetectionOn
	 */
	public void doFaceDetection (boolean isFaceDetectionOn) {
		// FD only on if we are in preview/ recording mode.
		if ((mState == STATE_PREVIEW) || (mState == STATE_RECORDING)) {
			// Acts only in PREVIEW or RECORDING. Detection is started only when the device reports
			// it can detect at least one face.
			if (!isFaceDetectionOn) {
				if (mCamera != null) {
					mCamera.stopFaceDetection();
				}
			}
			else {
				Camera.Parameters params = mCamera.getParameters();
				if (params.getMaxNumDetectedFaces() > 0){
					mCamera.startFaceDetection();
				}
			}
		}
	}


	/**
	 * A shortcut to a focusOnTouch within the default area.
	 */
	@Override
	public void focusOnTouch(MotionEvent event, Camera.AutoFocusCallback autoFocusCallback, boolean restorePreviousAFMode) {
		// DEFAULT_FOCUS_AREA_SIZE_DP converted to pixels for this display.
		int DEFAULT_FOCUS_AREA_SIZE = ViewUtils.dpToPx(mContext.getResources().getDisplayMetrics(), DEFAULT_FOCUS_AREA_SIZE_DP);
		focusOnTouch(event, autoFocusCallback, DEFAULT_FOCUS_AREA_SIZE, restorePreviousAFMode);
	}

	/**
	 * Focuses the back camera on the touched area, optionally restoring the previous AF mode afterwards.
	 */
	public void focusOnTouch(MotionEvent event, Camera.AutoFocusCallback autoFocusCallback, int focusAreaSize, boolean restorePreviousAFMode) {
		// Touch focus is limited to the back camera, and only while previewing or recording.
		if (mCamera != null && ((mState == STATE_PREVIEW) || (mState == STATE_RECORDING)) && !isFrontCamera) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				if (parameters.getMaxNumMeteringAreas() > 0) { // check that metering areas are supported
					String origAFMode = parameters.getFocusMode();

					Rect rect = calculateFocusArea(event.getX(), event.getY(), focusAreaSize);

					// autoFocus() runs a single focus scan in AUTO mode. Without the restoring
					// callback, the camera stays in AUTO afterwards.
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					List<Camera.Area> meteringAreas = new ArrayList<>();

					// Camera.Area weights range from 1 to 1000.
					meteringAreas.add(new Camera.Area(rect, 800)); // weight 800 of 1000
					parameters.setFocusAreas(meteringAreas);

					mCamera.setParameters(parameters);
					mCamera.autoFocus(restorePreviousAFMode ? new TouchAutoFocusCallback(autoFocusCallback, origAFMode) : autoFocusCallback);
				} else {
					Log.i(LOGTAG, "Focus on Touch feature NOT available !");
					mCamera.autoFocus(autoFocusCallback);
				}
			} catch (Exception e) {
				Log.e(LOGTAG, Arrays.toString(e.getStackTrace()));
			}
		}
	}

	/**
	 * Maps a touch point to a focus rectangle in camera coordinates (-1000..1000).
	 */
	protected Rect calculateFocusArea(float x, float y, int focusAreaSize) {
		// Maps 0..width to -1000..1000. For example, with width 1080, x = 540 gives 0, and size 96
		// gives left -48 and right 48.
		int left = clamp(Float.valueOf((x / mSurfaceWidth) * 2000 - 1000).intValue(), focusAreaSize);
		int top = clamp(Float.valueOf((y / mSurfaceHeight) * 2000 - 1000).intValue(), focusAreaSize);

		return new Rect(left, top, left + focusAreaSize, top + focusAreaSize);
	}
	/**
	 * Returns the left or top edge of a square centred on the coordinate. When half the square
	 * would cross ±1000, the edge is pinned to 1000 - size/2 or -1000 + size/2.
	 */
	protected int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
		int result;
		if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000){
			if (touchCoordinateInCameraReper > 0){
				result = 1000 - focusAreaSize / 2;
			} else {
				result = -1000 + focusAreaSize / 2;
			}
		} else{
			result = touchCoordinateInCameraReper - focusAreaSize / 2;
		}
		return result;
	}

	/**
	 * Use this when invoking Camera.autoFocus(Camera.AutoFocusCallback)
	 * for reseting Camera focus mode to the initial state.
	 * mCallerObject - is an instance of the class, that implements Camera.AutoFocusCallback interface.
	 * mOrigFocusMode - a camera focus mode, that was set before focusOnTouch(...) method was called
	 */
	protected class TouchAutoFocusCallback implements Camera.AutoFocusCallback {
		Camera.AutoFocusCallback mCallerObject;
		String mOrigFocusMode;

		public TouchAutoFocusCallback(Camera.AutoFocusCallback mCallerObject, String origFocusMode) {
			this.mCallerObject = mCallerObject;
			this.mOrigFocusMode = origFocusMode;
		}

		@SuppressWarnings("unused")
		private TouchAutoFocusCallback() {
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// reset to camera to the initial state
			Camera.Parameters parameters = mCamera.getParameters();
			// The original mode is restored before the caller's callback, so the caller sees the
			// pre-touch focus mode.
			if (parameters == null) {
				Log.e(LOGTAG, "TouchAutoFocusCallback: onAutoFocus(): Got null Camera parameters (can't reset AF mode to previous)");
			} else {
				parameters.setFocusMode(mOrigFocusMode); // restore the previous AF mode
				mCamera.setParameters(parameters);
			}
			// Invoke callback
			if (mCallerObject != null) {
				mCallerObject.onAutoFocus(success, camera);
			}
		}
	}

	/**
	 * Listeners of this type receive every TextureView surface callback after this view has
	 * handled it.
	 */
	public interface SurfaceTextureListener extends TextureView.SurfaceTextureListener {
	}
}
