package com.pelvonix.android.jottmessenger.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.pelvonix.android.jottmessenger.fragment.contracts.CameraContract;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.IOException;

/**
 * This class adds video recording features.
 */
public class JLCameraRecorderTextureView extends JLCameraTextureView
						implements CameraContract.CamcorderView {
	private static final String LOGTAG = "JLCameraRecorderTexView";

	protected MediaRecorder mMediaRecorder;
	protected String mRecordedFileName;
	
	public JLCameraRecorderTextureView(Context context) {
		super(context);
	}

	public JLCameraRecorderTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(Context context) {
		super.init(context);
		// This runs from the base constructor, which calls init(). It must follow super.init(),
		// which sets continuous-picture focus, so video focus wins. The mode takes effect when
		// setupCameraPreview applies it.
		mAFMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
	}


	@Override
	public void startVideoRecord(String outFile) {
		// Stored before queuing so a deferred MESSAGE_START_RECORDING in processPendingRequests
		// records to this same file.
		mRecordedFileName = outFile;
		if (mCamera == null) {
			// queue the request in case camera is not ready yet
			mPendingRequestQ.add(Message.obtain(null, MESSAGE_START_RECORDING));
			startPreview();
		}
		else {
			// MediaRecorder.setCamera requires the camera to be unlocked from this process first.
			mCamera.unlock();
			doVideoRecording(outFile);
		}
	}

	@Override
	public void stopVideoRecord() {
		// Only acts while recording, so calling it from shutDown or restartPreview when idle is a
		// no-op.
		if (mState == STATE_RECORDING) {
			if (mMediaRecorder != null) {
				try {
					// MediaRecorder.stop() throws if no valid data was recorded. The error is
					// logged so the recorder is still released and the state still returns to
					// preview.
					mMediaRecorder.stop();
				} catch (RuntimeException e) {
					Log.e(LOGTAG, "MediaRecorder stop failed", e);
				}
			}
			releaseMediaRecorder();
			mState = STATE_PREVIEW;
		}
	}
	
	public boolean isRecording() {
		return (mState == STATE_RECORDING);
	}	

	@Override
	public void shutDown() {
		// Recording has to end before the base class releases the camera the recorder is using.
		stopVideoRecord();
		super.shutDown();
	}

	@Override
	public void restartPreview() {
		// if we are recording, stop the video recorder first before we can release & init the camera
		if (mState == STATE_RECORDING) {
			stopVideoRecord();
		}
		super.restartPreview();
	}

	/**
	 * Create the recorder (MediaRecorder.prepare()) needed for recording.
	 * 
	 * @return true if prepare() succeeded.
	 */
	protected boolean prepareVideoRecorder(String outputFile){
		// If no camera is held, getCameraInstance() opens one for the current front/back choice.
		// It may return null.
		if (mCamera == null) {
			mCamera = getCameraInstance();
		}
		mMediaRecorder = new MediaRecorder();
		// let recorder know where the Camera object
		mMediaRecorder.setCamera(mCamera);

		// Step 1: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		// MediaRecorder requires this order: sources, then profile, then output file, then
		// prepare(). Moving a step raises IllegalStateException.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // pick the best available video profile on the current camera:
        // 1080P, then 720P, then 480P, else LOW
        CamcorderProfile videoProfile;
        // Falls back from 1080P to 720P to 480P. QUALITY_LOW is used when none of these exist for
        // mCameraId.
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_1080P)) {
            videoProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_1080P);
        }
        else if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
            videoProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
        }
        else {
            if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P)) {
                videoProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P);
            }
            else {
                videoProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);
            }
        }

        // Step 2: Set a CamcorderProfile
        mMediaRecorder.setProfile(videoProfile);

        // rotate video according to the camera sensor orientation
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // Tags the file with the raw sensor angle. For example, a sensor mounted at 90 degrees
        // yields a 90 degree rotation hint.
        mMediaRecorder.setOrientationHint(info.orientation);


		// Step 3: Set output file
		mMediaRecorder.setOutputFile(outputFile);

		// Step 4: Prepare configured MediaRecorder
		boolean prepareOK = true;
		try {
			// On failure the recorder is released, so mMediaRecorder is null whenever this returns
			// false.
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, e.getStackTrace().toString());
			releaseMediaRecorder();
			prepareOK = false;
		} catch (IOException e) {
			Log.e(LOGTAG, e.getStackTrace().toString());
			releaseMediaRecorder();
			prepareOK = false;
		}
		return prepareOK;
	}

	protected void doVideoRecording(String outputFile) {
		// The state is set to RECORDING before prepare/start, and restored to this value if either
		// step fails.
		int prevState = mState;
		
		mState = STATE_RECORDING;
		
		if (prepareVideoRecorder(outputFile)) {
			// inform we're ready to record
			try {
				mMediaRecorder.start();
			} catch (RuntimeException e) {
				Log.e(LOGTAG, "MediaRecorder start failed", e);
				releaseMediaRecorder();
				mState = prevState;
				return;
			}
			// mPresenter must implement CamcorderPresenterListener here, otherwise the cast throws
			// ClassCastException.
			if (mPresenter != null) {
				((CameraContract.CamcorderPresenterListener)mPresenter).onRecordingStarted(isFrontCamera);
			}
		}
		else {
			mState = prevState;
		}
	}

	/**
	 * Safe to call repeatedly: it does nothing once mMediaRecorder is null.
	 */
	protected void releaseMediaRecorder(){
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();   // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
		}
	}
	
	@Override
	protected boolean processPendingRequests(int currState) {		
		boolean isProcessed = false;
		// Runs only when the base did not report success. It then takes one more message and
		// handles only MESSAGE_START_RECORDING.
		if (!super.processPendingRequests(currState)) {
			Message m = mPendingRequestQ.poll();
			if (m == null) {
				isProcessed  =  true;
			}
			else {
				switch (m.what) {
					case MESSAGE_START_RECORDING:
						// Recording starts only from live preview; in any other state the request
						// goes back to the tail of the queue.
						if (currState == STATE_PREVIEW) {
							mCamera.unlock();
							doVideoRecording(mRecordedFileName);
							isProcessed = true;
						}
						else {
							// keep processing the queue. Add back this one at the end.
							mPendingRequestQ.add(m);
						}
					break;
				}
			}
		}
		return isProcessed;
	}		
	
	@Override
	protected void setupCameraPreview(Activity activity, Camera cam, int cameraId, int previewWindowWidth, int previewWindowHeight) {
		// The arguments are ignored. This view's own camera, camera id and the full device size
		// are used instead.
		super.setupCameraPreview((Activity)mContext, mCamera, mCameraId, ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
	}
}
