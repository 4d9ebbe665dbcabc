/*
 * Shows one chat image or video full screen, with done, save and countdown-timer controls. The
 * static factories put the media path, the image-or-video flag, the expiry and the message GUID
 * into the arguments. onActivityCreated reads them and either loads the image or gives the path to
 * a MediaPlayer. Playback starts once the TextureView's surface is available (prepareAsync, then
 * start when prepared), and a one-time layout pass scales the TextureView so the video keeps its
 * aspect ratio. onDetach releases the player, marks the message seen and deletes the ID-resolved
 * media file through clickDone(false); onAttach requires the host activity to implement Listener.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.GlideProgressCallback;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;
import com.ixsatro.android.commonlibrary.base.JLFragment;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.droidparts.util.L;

public class MediaFragment extends JLFragment implements 	View.OnClickListener,
                                                          TextureView.SurfaceTextureListener {

    /**
     * Argument keys. KEY_HIDE_DONE_BUTTON's flag hides saveBtn, not doneBtn.
     */
    private static final java.lang.String KEY_MEDIA_PATH = "keyImagePath";
	private static final java.lang.String KEY_MEDIA_TYPE_IMAGE = "keyMediaTypeImage";
    private static final java.lang.String KEY_MESSAGE_GUID = "keyMessageGUID";
	private static final java.lang.String KEY_MEDIA_EXPIRY = "keyImageExpiry";
    private static final java.lang.String KEY_HIDE_DONE_BUTTON = "keyHideDoneButton";

    private static final String TAG = MediaFragment.class.getSimpleName();


	private ImageViewTouch mImage;
    /**
     * Set by the video layout listener from the root view height minus 56dp; used as the target
     * box in initVideoContainer.
     */
    private float viewHeight;
    private float viewWidth;
	private TextureView video;
    private MediaPlayer mMediaPlayer;
    private TextView playButton;
    private Button timerBtn;
	private TextView timerCount;
    private Button saveBtn;
    private Button doneBtn;
    /**
     * Host activity cast in onAttach and cleared in onDetach; clickDone notifies it only when
     * forced.
     */
    private Listener listener;
    private SlidingRelativeLayout mRootView;

	/**
	 * Countdown value shown in timerCount. A value above zero shows the timer controls and hides
	 * saveBtn.
	 */
	private int expiry = 0;
	private boolean isMediaTypeImage = true;
	private String mediaPath = null;
    /**
     * The path-only factories store no GUID, so onActivityCreated sets this to null for them.
     */
    private String mMessageGUID = "";
    private Dialog mProgressDialog;
    /**
     * Double-tap toggle state: true means the next double tap zooms in. 0 in mCurrentZoomLevel
     * means no scale has been recorded yet.
     */
    private boolean mShouldZoom = true;
    private float mCurrentZoomLevel = 0;
    private boolean mHideSaveButton = false;
    /**
     * Set only by the Message factory. The done button reports through this, not through listener.
     */
    private FragmentInteractionListener mListener;

    /**
     * The media is treated as video when the type is 17 or 18 or the path ends with "mp4". Because
     * of short-circuiting, message.image must be non-null unless the type is 17 or 18. Type 31
     * sets the hide flag.
     */
    public static MediaFragment getInstance(Message message, FragmentInteractionListener fragmentListener){
        MediaFragment mediaFragment = new MediaFragment();
        // Held only in a field, not in the arguments, so a fragment rebuilt through the
        // no-argument constructor has no mListener, and done clicks do nothing.
        mediaFragment.setListener(fragmentListener);

        Bundle args = new Bundle();

        args.putString(KEY_MEDIA_PATH, message.image);
        args.putString(KEY_MESSAGE_GUID, message.messageGuid);
        args.putBoolean(KEY_MEDIA_TYPE_IMAGE,
                message.type != 18 && message.type != 17 && !message.image.endsWith("mp4"));
        args.putInt(KEY_MEDIA_EXPIRY, message.expiry);
        args.putBoolean(KEY_HIDE_DONE_BUTTON, message.type == 31);

        mediaFragment.setArguments(args);
        return mediaFragment;
    }

    private void setListener(FragmentInteractionListener listener)
    {
        mListener = listener;
    }


    /**
     * Defaults to image mode with no expiry.
     */
    public static MediaFragment getInstance(String mediaPath) {
        return getInstance(mediaPath, true);
    }

    public MediaFragment() {
        super();
    }


    /**
     * Writes no GUID or hide flag, so saving stays available unless an expiry is given, and the
     * expiry here is always 0.
     */
    public static MediaFragment getInstance(String mediaPath, boolean mediaTypeImage) {
        MediaFragment mediaFragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MEDIA_PATH, mediaPath);
        args.putBoolean(KEY_MEDIA_TYPE_IMAGE, mediaTypeImage);
        args.putInt(KEY_MEDIA_EXPIRY, 0);

        mediaFragment.setArguments(args);
		return mediaFragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_media, container, false);
    }
    
    // 0 degrees for 0, 1
    // 90 degrees for 6
    // 180 degrees for 3
    // 270 degrees for 8
    private int exifToDegrees(int exif) {
        // Any orientation value other than the three rotate constants, including the flip values,
        // maps to 0.
        if (exif == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exif == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exif == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }        
        return 0;
    } 

	@SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views come from the layout inflated in onCreateView, so getView() must be non-null
        // here.
        mImage = (ImageViewTouch) getView().findViewById(R.id.single_user_image);
        mRootView = (SlidingRelativeLayout) getView().findViewById(R.id.view_media_root_view);

        video = (TextureView) getView().findViewById(R.id.video);
        playButton = (TextView) getView().findViewById(R.id.btn_play);

        doneBtn = (Button) getView().findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(this);
        saveBtn = (Button) getView().findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(this);

        timerBtn = (Button) getView().findViewById(R.id.btn_timer);
        // Removes any text transformation, such as all-caps, so the icon-font glyphs set next are
        // drawn unchanged.
        timerBtn.setTransformationMethod(null);
        TextUtil.setJottIconFont(timerBtn, playButton);

        timerCount = (TextView) getView().findViewById(R.id.text_timer_count);

        mImage.setDoubleTapEnabled(false);

        mImage.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                // Example: the first double tap records the current scale, say 1.0, and animates
                // to max scale over 500 ms. The next one returns to 1.0. The recorded scale is
                // never refreshed, so every later zoom-out returns to that first value.
                if (mShouldZoom) {
                    if (mCurrentZoomLevel == 0f) {
                        mCurrentZoomLevel = mImage.getScale();
                    }
                    mImage.zoomTo(mImage.getMaxScale(), 500);
                } else {
                    mImage.zoomTo(mCurrentZoomLevel, 500);
                }
                mShouldZoom = !mShouldZoom;
            }
        });

        video.setSurfaceTextureListener(this);
        // Created for images too, so onDetach and onPause can use the player without checking the
        // media type.
        mMediaPlayer = new MediaPlayer();

        // With no arguments nothing is loaded, and the views keep their layout visibility.
        if( getArguments() != null ){
            isMediaTypeImage = getArguments().getBoolean(KEY_MEDIA_TYPE_IMAGE);
            mHideSaveButton = getArguments().getBoolean(KEY_HIDE_DONE_BUTTON);
            if( mHideSaveButton ){
                saveBtn.setVisibility(View.GONE);
            }

            if (!isMediaTypeImage) {
            	L.i("set up video container");
                // Waits for the first layout, when the view sizes are known. It removes itself
                // afterwards, so the transform is computed only once.
                video.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Example: a 1920 px root at density 3 gives 1920 − 168 = 1752 px. The
                        // width comes from the TextureView itself.
                        viewHeight = mRootView.getRootView().getHeight() - TextUtil.dpToPixel(56.0F, getActivity());
                        viewWidth = video.getWidth();

                        initVideoContainer();
                        video.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }

            mediaPath = getArguments().getString(KEY_MEDIA_PATH);
            mMessageGUID = getArguments().getString(KEY_MESSAGE_GUID);

            if( mImage != null && !ViewUtil.isEmpty(mediaPath)) {
                mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                Log.d(toString(), "mImage url:" + mediaPath);
                // Any path starting with "http", including https, goes through the image loader,
                // which dismisses the progress dialog through GlideProgressCallback.
                if ( mediaPath.startsWith( "http" ) ) {
                    mProgressDialog = DialogUtil.getProgressDialog( getActivity() );

                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), mediaPath, mImage,
                            new GlideProgressCallback(mProgressDialog));
                } else {
                    if( isMediaTypeImage ){
                        File file = new File(mediaPath);
                        if (file.exists()){
                            Log.d("stickerLoading", "Image Type loading local direct:");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // Decodes at half width and half height, a quarter of the pixels.
                            // Example: a 4000×3000 photo becomes 2000×1500, about 12 MB at 4 bytes
                            // per pixel with ARGB_8888.
                            options.inSampleSize = 2;
                            Bitmap bitmap = CameraUtil.getBitmapFromFilePath(mediaPath, options);
                            mImage.setImageBitmap(bitmap);
                        } else {
                            // A local path that is not an existing file is treated as a media ID
                            // and resolved by ChatImageUtil.
                            ManagerFactory.getSharedContext().getImageLoaderManager()
                                    .loadImage(getActivity(), ChatImageUtil.getOutputMediaFileForId(mediaPath), mImage);
                        }
                    } else {
                        if( video != null ){
                            L.i("set video path = " + mediaPath);
                            File mediaFile = ChatImageUtil.getOutputMediaVideoFileFromId(mediaPath);
                            L.i("file exists? " + ( mediaFile.exists() ? "yes" : "no" ));

                            try {
                                // Leaves the player initialised but not prepared. prepareAsync
                                // runs later in onSurfaceTextureAvailable. An IOException is only
                                // printed.
                                mMediaPlayer.setDataSource(mediaPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Only ACTION_DOWN is consumed, so each tap toggles once. The play
                            // button is shown while paused and hidden while playing.
                            video.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        L.i("clicking video");
                                        if ( mMediaPlayer.isPlaying() ) {
                                            L.i("video paused");
                                            ViewUtil.setGone( false, playButton);
                                            mMediaPlayer.pause();
                                        } else {
                                            L.i("video start");
                                            ViewUtil.setGone( true, playButton );
                                            mMediaPlayer.start();
                                        }
                                        return true;
                                    }
                                    else return false;
                                }
                            });
                        }
                    }
                }
            }

			expiry = getArguments().getInt(KEY_MEDIA_EXPIRY, 0);
			// An expiring message hides saveBtn whatever the hide flag says.
			if ( expiry > 0 ){
            	timerBtn.setVisibility(View.VISIBLE);
				timerCount.setVisibility(View.VISIBLE);
				timerCount.setText( String.valueOf( expiry ));

                saveBtn.setVisibility(View.GONE);
            }

            // A true first argument hides the views, so exactly one of the image and the video
            // views stays visible.
            ViewUtil.setGone( ( !isMediaTypeImage ), mImage );

            ViewUtil.setGone( isMediaTypeImage, video, playButton );
        }
    }

	/**
	 * Updates the field and the label without any check. timerCount is set only after
	 * onActivityCreated.
	 */
	public void setTimerCount( int count ){
		expiry = count;
		timerCount.setText( String.valueOf( expiry ));
	}

	/**
	 * Returns the expiry originally passed in, while getTimerCount returns the latest value from
	 * setTimerCount.
	 */
	public int getExpiryArgument(){
		return getArguments() != null ? getArguments().getInt( KEY_MEDIA_EXPIRY, 0 ) : 0;
	}

	public int getTimerCount() {
		return expiry;
	}

    @Override
    public void onClick(View v) {
        if(v == doneBtn){
            Log.d("hockeyTest", "MediaFragment doneBtn clicked");

            // Sends holder 17 and action 135 in a bundle. Without mListener the click does
            // nothing.
            if( mListener != null ){
                Bundle bundle = new Bundle();
                bundle.putInt( "fragment_holder", 17 );
                bundle.putInt( "action_code", 135 );
                mListener.onFragmentInteraction( bundle );
            }
        } else if (v == saveBtn) {
            // Video saving is also skipped when mImage is null.
            if (mImage != null) {
                if (isMediaTypeImage) {
                    // Saves the drawable as displayed, so a local image decoded at half size is
                    // saved at that reduced size.
                    CameraUtil.saveDrawable(mImage.getDrawable());
                    DialogUtil.showMessageDialog(getString(R.string.image_saved_msg), getActivity(), null);
                } else {
                    // The copy runs off the UI thread. It uses mediaPath directly as a file path,
                    // not as an ID.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                File src = new File(mediaPath);
                                File dst = ChatImageUtil.getOutputMediaFileFromMoviesFolder();

                                InputStream in = new FileInputStream(src);
                                OutputStream out = new FileOutputStream(dst);

                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of file, which ends the loop. Each pass
                                // writes only the len bytes actually read into the 1 KB buffer.
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                in.close();
                                out.close();

                                // The dialog touches views, so it is posted back to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtil.showMessageDialog(getString(R.string.video_saved_msg), getActivity(), null);
                                    }
                                });


                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Runs from the layout listener after viewWidth and viewHeight are set. It scales the
     * TextureView transform so the video fits inside the view while keeping its aspect ratio.
     */
    private void initVideoContainer(){
    	try {
	    	L.i("init video container");
	        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

	        L.i("mediaPath = " + (mediaPath == null ? "null" : mediaPath));
	        // A missing path or file removes this fragment instead of sizing the view.
	        if (mediaPath == null) {
	        	getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	        } else {
	        	File mediaFile = new File(mediaPath);
	            L.i("file exists? " + ( mediaFile.exists() ? "yes" : "no" ));

	            if (!mediaFile.exists()) {
	                getActivity().getFragmentManager().beginTransaction().remove(this).commit();		                                	
	            } else {
	            	metaRetriever.setDataSource(mediaPath);

		            String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		    	    String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		    	    String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

		    	    try{
		                metaRetriever.release();
		            } catch ( RuntimeException | IOException ex ) {
		            	// Ignore failure while cleaning up.
		            }

		    	    // If metadata is missing, rotation defaults to 0 and size falls back to the
		    	    // view size, which gives a scale of 1 on that axis.
		    	    if ( rotation == null ) rotation = "0";
		    	    if ( height == null ) height = Float.toString( viewHeight );
		    	    if ( width == null ) width = Float.toString( viewWidth );

		    	    // The metadata strings must be numeric, or parseFloat and the Integer.valueOf
		    	    // calls below throw.
		    	    float mRotation = Float.parseFloat( rotation );
		            L.i("video width, height, rotation = " + width + ", " + height + ", " + mRotation);

		    	    float mVideoHeight = Float.parseFloat( height );
		        	float mVideoWidth = Float.parseFloat( width );
		    	    float mViewHeight = viewHeight;
		    	    float mViewWidth = viewWidth;

		        	// a portrait recording reports its dimensions swapped
		        	if ( Integer.valueOf( rotation ) == 90 || Integer.valueOf( rotation ) == 270 ){
		        		// Example: 1920×1080 with rotation 90 becomes 1080 wide and 1920 high.
		        		float temp = mVideoHeight;
						mVideoHeight = mVideoWidth;
						mVideoWidth = temp;
		        	}

		            // View-to-video ratio on each axis. Example: a 1080×1752 view and a 1920×1080
		            // video give scaleX 0.5625 and scaleY about 1.622.
		            float scaleX = mViewWidth / mVideoWidth;
		            float scaleY = mViewHeight / mVideoHeight;

		            L.i("videoWidth, videoHeight = %f, %f", mVideoWidth, mVideoHeight);
		            L.i("viewWidth, viewHeight = %f, %f", mViewWidth, mViewHeight);
		            L.i("scaleX, scaleY = %f, %f", scaleX, scaleY);

		            float mPivotX = mViewWidth / 2;
		            float mPivotY = mViewHeight / 2;
		            // The smaller factor makes the whole video fit. In the example that is 0.5625,
		            // with width as the limiting axis.
		            float mScale = (scaleX <= scaleY) ? scaleX : scaleY;

		            // center the scaled video along the axis that has spare room
		            if(scaleX <= scaleY){
		            	mPivotX = 0;
		            	// Example: 1752 / 1.622 × 0.5625 ≈ 607.5 px of video height, so the offset
		            	// is (1752 − 607.5) / 2 ≈ 572 px.
		            	mPivotY = ( mViewHeight - ( mViewHeight / scaleY * mScale )) / 2;
		            } else {
		            	mPivotY = 0;
		            	mPivotX = ( mViewWidth - ( mViewWidth / scaleX * mScale )) / 2;
		            }

		            Matrix matrix = new Matrix();
		            video.getTransform(matrix);
		            Log.d("zzz", "need to scale down" + mPivotX + "and mPivotY" + mPivotY);
		            // The TextureView stretches its content to the view size. This scales each
		            // axis back by mScale over that axis's factor. In the example that is 1 on x
		            // and about 0.347 on y, giving 1752 × 0.347 ≈ 607.5 px high.
		            matrix.postScale( (1/scaleX) * mScale, (1/scaleY) * mScale );

		            // Moves the shrunk video by the offset along the axis that has spare room,
		            // centring it.
		            if ( scaleX <= scaleY ) matrix.postTranslate(0, mPivotY);
		            else matrix.postTranslate(mPivotX, 0);

		            video.setTransform(matrix);
	            }
	        }
    	} finally {
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface s = new Surface(surface);
        try {
            // prepareAsync relies on the data source set in onActivityCreated. Calling it in the
            // wrong player state throws IllegalStateException, which is only printed here.
            mMediaPlayer.setSurface(s);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ViewUtil.setGone( true, playButton );

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts automatically as soon as preparation finishes.
                    mMediaPlayer.start();
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // After playback finishes, the play button reappears and the message is marked
                    // seen.
                    ViewUtil.setGone( false, playButton );
                    MessageManager.getInstance().setSeen( mMessageGUID );
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MediaFragment", "onResume");

        if (mImage != null) {
            // Hides the keyboard 500 ms after resuming. The activity is checked again because the
            // fragment may be detached by then.
            mImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("CameraTest","getActivity != null:" + (getActivity() != null));
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mImage.getWindowToken(), 0);
                    }
                }
            }, 500);
        }
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast if the host activity does not implement Listener.
			listener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ImageFragment.Listener");
		}
	}
    
    @Override
    public void onDetach() {
        Log.d("hockeyTest", "MediaFragment onDetach called");
        // The player is stopped and released before clickDone, so it is no longer usable after
        // detach.
        mMediaPlayer.stop();
        mMediaPlayer.release();

        super.onDetach();
        // Runs after super.onDetach, without forcing, so listener is not called here. The message
        // is still marked seen and the ID-resolved file deleted.
        clickDone( false );

        listener = null;
    }
    
    public void clickDone( boolean forceToDone ) {
        Log.d("hockeyTest", "MediaFragment clickDone called");
        // mMessageGUID may be empty or null for fragments built from a path only.
        MessageManager.getInstance().setSeen(mMessageGUID);
        // mediaPath is resolved as an ID here, so a file at a plain local path is not the one
        // deleted unless the ID resolves to it.
        File timedImage = ChatImageUtil.getOutputMediaFileForId(mediaPath);

        if (timedImage != null && timedImage.exists()) {
            timedImage.delete();
        }
        
        // Only a forced call reaches the host, and only while it is still attached.
        if (listener != null && forceToDone) {
            listener.didClickDoneOnImage();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pauses and shows the play button. onResume does not restart playback, so the user taps
        // to continue.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
            ViewUtil.setGone( false, playButton );
        }
        Log.d("hockeyTest", "MediaFragment onPause called");
    }
    @Override
    public void onStop(){
        super.onStop();
        Log.d("hockeyTest", "MediaFragment onStop called");
    }

	/**
	 * Must be implemented by the host activity, as checked in onAttach.
	 */
	public interface Listener {
		public void didClickDoneOnImage();
	}
    
    /**
     * Reflects the argument flag once onActivityCreated has run, and true before that.
     */
    public boolean isMediaTypeImage() {
    	return isMediaTypeImage;
    }

}
