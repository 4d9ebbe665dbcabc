/*
 * Shows a live camera preview on a SurfaceView, opening the camera when the surface is created and
 * releasing it when the surface is destroyed. Both steps run on background threads. Each new
 * thread first joins the last-started thread of the opposite kind, then touches mCamera while
 * synchronized on the view, so an open and a release do not run together and run in the order the
 * surface callbacks arrived.
 */
package com.pelvonix.android.jottmessenger.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.IOException;

public class JLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Context mContext;
	private Camera mCamera;
	private int mCameraId;
	private SurfaceHolder  mSurfaceHolder;
	private Thread mRleaseCameraThread;
	private Thread mOpenCameraThread;
	
	public JLSurfaceView(Context context) {
		super(context);
		mContext = context;
		setSurfaceHolder();
	}
	
	public JLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setSurfaceHolder();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		showLiveCam();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		 
		releaseCamera();
	}

	
	/**
	 * Releases any camera still held, then opens the first front-facing camera. With no front
	 * camera, mCameraId keeps its previous value, 0 on first use. Any exception from the lookup or
	 * Camera.open is logged and leaves mCamera null.
	 */
	private Camera getCameraInstance() {

		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = 0;

			cameraCount = Camera.getNumberOfCameras();

			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCameraId = camIdx;
					break;
				}
			}

			mCamera = Camera.open(mCameraId); // Creates new Camera instance
		} catch (Exception e) {
			e.printStackTrace();
		}
		// returns null if camera is unavailable
		return mCamera;
	}

	/**
	 * Called from surfaceDestroyed; the actual release runs on a separate thread, not on the
	 * calling thread.
	 */
	private void releaseCamera() {
		if (mRleaseCameraThread != null) {
			mRleaseCameraThread.interrupt();
		}
		// Copied into a final local so the release thread waits on the open thread that existed
		// when this release was requested, not on one started later.
		final Thread openThread = mOpenCameraThread;
		Runnable runnable = new Runnable() {
			public void run() {
				if (openThread != null) {
					try {
						openThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				synchronized (JLSurfaceView.this) {
					if (mCamera != null) {
						mCamera.release(); // release the camera for other
											// applications
						mCamera = null;
					}
				}
			}
		};
		mRleaseCameraThread = new Thread(runnable);
		mRleaseCameraThread.start();
	}
		
	private void showLiveCam() {
		if (mOpenCameraThread != null) {
			mOpenCameraThread.interrupt();
		}
		// Mirrors releaseCamera: waiting for the last release keeps the new open from clashing
		// with a camera still being freed.
		final Thread releaseThread = mRleaseCameraThread;
		Runnable runnable = new Runnable() {
		      public void run() {
		        if (releaseThread != null) {
		        	try {
		        		releaseThread.join();
		        	} catch (InterruptedException e) {
		        		e.printStackTrace();
		        	}
		        }
		        // The lock keeps getCameraInstance, preview setup and startPreview from
		        // interleaving with a release running on another thread.
		        synchronized (JLSurfaceView.this) {
		        try {		        	
		        	mCamera = getCameraInstance();
		        	if (mCamera != null){
		        		CameraUtil.setupCameraPreview((Activity)mContext, mCamera, mCameraId, ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
		        		mCamera.setPreviewDisplay(getHolder());
						mCamera.startPreview();
		        	}
		        } catch (IOException e){
		            e.printStackTrace();
		        }
		        }
		      }
		    };
		    
		mOpenCameraThread = new Thread(runnable);
		mOpenCameraThread.start();
	}	
	
	private void setSurfaceHolder(){
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
}
