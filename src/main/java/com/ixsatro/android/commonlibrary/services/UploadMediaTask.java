/*
 * Uploads one media file as a multipart POST in the background, for either a chat message or a
 * story, and reports progress and the raw server reply to an UploadMediaListener. The constructor
 * used fixes the mode, which picks the id passed to shouldContinue and the listener overloads
 * called. doInBackground first asks the listener whether to go on, then compresses a supplied
 * bitmap or converts an image file, adds the file and identity parts, and executes the request.
 * Failures call cancelUpload when a message GUID is set and leave the result null. The byte total
 * used for percentages is a static field shared by every instance.
 */
package com.ixsatro.android.commonlibrary.services;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ixsatro.android.commonlibrary.networks.CustomMultiPartEntity;
import com.ixsatro.android.commonlibrary.tools.DeviceUtils;
import com.ixsatro.android.commonlibrary.tools.ImageFileUtil;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadMediaTask extends AsyncTask<String, Integer, String> {

    /**
     * Byte count of the multipart entity, set just before the request executes and used as the
     * divisor for upload percentages.
     */
    private static long mTotalSize = 0;
    private Bitmap mBitmap;
    private File mMediaFile;
    private String mBaseUrl,mUrl, mFileKey,  mUserId,mToken, mReceiverId,
            mMessageGUID;
    private Boolean mIsGroup = false, mIsCompressed;
    private int mTimeCount;
    private UploadMediaListener mListener;
    /**
     * MESSAGE is set by the first constructor and STORY by the second.
     */
    public enum UPLOAD_MEDIA_TYPE{MESSAGE, STORY}
    private UPLOAD_MEDIA_TYPE mType;
    private String mMediaId, mOriginalPath;

    /**
     * Message upload: mMediaId and mOriginalPath stay null, and a positive time count marks the
     * message ephemeral.
     */
    public UploadMediaTask(String _UserId,String _mToken, String _baseUrl, String _url, File _mediaFile,
                           Bitmap _bm, String _fileKey, String _messageGUID,
                           String _receiverUserId, boolean _isGroup, int _timeCount,
                           boolean _isCompressed, UploadMediaListener _listener) {
        mUserId = _UserId;
        mToken = _mToken;
        mBaseUrl = _baseUrl;
        mUrl = _url;
        mMediaFile = _mediaFile;
        mFileKey = _fileKey;
        mMessageGUID = _messageGUID;
        mReceiverId = _receiverUserId;
        mTimeCount = _timeCount;
        mBitmap = _bm;
        mIsGroup = _isGroup;
        mIsCompressed = _isCompressed;
        mListener = _listener;
        mType = UPLOAD_MEDIA_TYPE.MESSAGE;
    }

    /**
     * Story upload: _mediaFile must not be null, mMessageGUID stays null so no cancelUpload call
     * is made, and mIsGroup stays false.
     */
    public UploadMediaTask(String _UserId,String _mToken, String _baseUrl, String _url, File _mediaFile,
                           Bitmap _bm, String _fileKey, String _mediaId,  boolean _isCompressed, UploadMediaListener _listener) {
        mUserId = _UserId;
        mToken = _mToken;
        mBaseUrl = _baseUrl;
        mUrl = _url;
        mMediaFile = _mediaFile;
        mFileKey = _fileKey;
        mBitmap = _bm;
        mListener = _listener;
        mMediaId = _mediaId;
        mIsCompressed = _isCompressed;
        // The original path defaults to the file's absolute path, but a non-empty media id
        // replaces it, so listeners key story progress by that id.
        mOriginalPath = mMediaFile.getAbsolutePath();
        if(!TextUtils.isEmpty(_mediaId)){
            mOriginalPath = _mediaId;
        }
        mType = UPLOAD_MEDIA_TYPE.STORY;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Runs on the UI thread; the result is null when the listener stopped the upload or a step
     * failed.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (mListener != null) {
            switch (mType){
                case MESSAGE:
                    mListener.postUpload(result, mMediaFile, mIsCompressed, mTimeCount,
                            mBitmap, mMessageGUID, mUrl);
                    break;
                case STORY:
                    mListener.postUpload(result, mMediaFile, mIsCompressed,mMediaId, mOriginalPath );
                    break;
            }
        }
    }

    /**
     * Gets -1 from publishProgress before and after scaling; percentages from the transfer
     * callback arrive by a direct call on the worker thread instead.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        if (mListener != null){
            switch (mType){
                case MESSAGE:
                    mListener.updateProgress(values[0], mIsCompressed, mBitmap, mMessageGUID, mUrl);
                    break;
                case STORY:
                    mListener.updateProgress(values[0], mOriginalPath, mIsCompressed );
                    break;
            }

        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {

        // Stays null unless the response body is read successfully.
        String responseString = null;

        //check for cancelling if call after stop service
        if (mListener != null) {
            // Messages are checked by GUID and stories by media id; false skips the upload and
            // returns null.
            switch (mType){
                case MESSAGE:
                    if( !mListener.shouldContinue(mMessageGUID)){
                        return responseString;
                    }
                    break;
                case STORY:
                    if( !mListener.shouldContinue(mMediaId)){
                        return responseString;
                    }
                    break;
            }

        }

        try {
            // scale down image if possible
            publishProgress(-1);
            Log.d(getClass().getName(), "upload to:" + mBaseUrl + mUrl);
            // May replace mMediaFile with a compressed or converted file, which is the file that
            // gets uploaded.
            scaleDown();
            if (mMediaFile != null) {
                final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // transferred gets the bytes written so far; with mTotalSize 2048000 and 512000
                // sent, the percentage is 25, truncated by the int cast.
                CustomMultiPartEntity mEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

                    @Override
                    public void transferred(long num) {
                        Log.d(getClass().getName(), "transferred:" + num);
                        UploadMediaTask.this.onProgressUpdate((int) ((num / (float) mTotalSize) * 100));
                    }
                });

                Log.d(getClass().getName(), "file size:" + mMediaFile.length() / 1024);
                Log.d(getClass().getName(), "file name:" + mMediaFile.getName());

                try {
                    // The file goes under the caller's key; the remaining parts are text.
                    mEntity.addPart(mFileKey, new FileBody(mMediaFile));

                    String deviceId = DeviceUtils.getDeviceId();
                    // An empty or null token is replaced by the device id.
                    mToken = TextUtils.isEmpty( mToken ) ? DeviceUtils.getDeviceId(): mToken;

                    mEntity.addPart("userId",
                            new StringBody(mUserId, ContentType.DEFAULT_TEXT));
                    mEntity.addPart("deviceId",
                            new StringBody(deviceId, ContentType.DEFAULT_TEXT));
                    mEntity.addPart("token",
                            new StringBody(mToken, ContentType.DEFAULT_TEXT));
                    mEntity.addPart("v",
                            new StringBody(DeviceUtils.getAndroidAppVersionName(),
                                    ContentType.DEFAULT_TEXT));

                    // Receiver fields are only added for messages with a receiver id; the id goes
                    // under groupId for groups and under toUserId otherwise.
                    if (mType == UPLOAD_MEDIA_TYPE.MESSAGE && !TextUtils.isEmpty(mReceiverId)) {

                        //mark timed messages as ephemeral
                        if (mTimeCount > 0) {
                            mEntity.addPart("eph",
                                    new StringBody("true", ContentType.DEFAULT_TEXT));
                        }
                        if (mIsGroup) {
                            mEntity.addPart("groupId",
                                    new StringBody(mReceiverId, ContentType.DEFAULT_TEXT));
                        } else {
                            mEntity.addPart("toUserId",
                                    new StringBody(mReceiverId, ContentType.DEFAULT_TEXT));
                        }
                    }
                }catch (Exception e){

                    //Call for cancelling if failed for file convertion
                    //check for cancelling if call after stop service
                    if (!TextUtils.isEmpty(mMessageGUID)){
                        // A failure while adding parts cancels by GUID but does not stop the
                        // request below, which is sent with the parts added so far.
                        if(mListener != null) {
                            mListener.cancelUpload(mMessageGUID);
                        }
                    }
                    e.printStackTrace();
                }

                // Storage for storing total size of the file during creation
                mTotalSize = mEntity.getContentLength();

                DefaultHttpClient httpClient = new DefaultHttpClient();
                // The target is the base URL and path joined, then passed through JLHost.url.
                HttpPost httpPost = new HttpPost(JLHost.url(mBaseUrl + mUrl));
                HttpResponse response = null;


                httpPost.setEntity(mEntity);

                // On an IOException the response stays null and the upload is cancelled by GUID.
                try {
                    response = httpClient.execute(httpPost);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(mMessageGUID)){
                        if(mListener != null) {
                            mListener.cancelUpload(mMessageGUID);
                        }
                    }
                }

                // A task cancelled during the request reports cancelUpload instead of reading the
                // body.
                if (isCancelled()) {
                    if (!TextUtils.isEmpty(mMessageGUID)){
                        if(mListener != null){
                            mListener.cancelUpload(mMessageGUID);
                        }
                    }
                } else {
                    // The raw body string becomes the result handed to postUpload.
                    responseString = EntityUtils.toString(response.getEntity());
                }
            }
        }catch (Exception e){
            //Call for cancelling if failed for file convertion
            //check for cancelling if call after stop service
            if (!TextUtils.isEmpty(mMessageGUID)){
                // Any exception in preparation or sending ends here, and the null result is
                // returned.
                if(mListener != null) {
                    mListener.cancelUpload(mMessageGUID);
                }
            }
            e.printStackTrace();
        }

        return responseString;
    }

    /*********************************/
    /*********** MEDIA UTILITY ***********/
    /*********************************/

    /**
     * through this function scale down images nad giving the file back
     *
     * @throws InterruptedException
     */
    private void scaleDown() throws InterruptedException {
        // A supplied bitmap is written as JPEG over mMediaFile's path; otherwise an image file is
        // converted by ImageFileUtil, and files that are not images are left as they are.
        if (mBitmap != null){
            Log.d("scaleDown", "save Bitmap");
            mMediaFile = saveImage(mBitmap, mMediaFile);
            Thread.currentThread();
            // Both paths pause the worker for two seconds before the upload continues.
            Thread.sleep(2000);
        }else{
            Log.d("scaleDown", "scale down gallery link:" + mMediaFile.getAbsolutePath());
            if (mMediaFile != null && ImageFileUtil.isImage(mMediaFile.getAbsolutePath())){
                mMediaFile = ImageFileUtil.convertImage(mMediaFile);
                Thread.currentThread();
                Thread.sleep(2000);
            }
        }
        publishProgress(-1);
        Log.d("scaleDown", "file size:" + mMediaFile.length() / 1024);
        Log.d("scaleDown", "file name:" + mMediaFile.getAbsolutePath());
        Log.d("scaleDown", "file name exist:" + mMediaFile.exists());
    }

    /**
     * Returns the same File on success and null if opening, compressing or closing fails.
     */
    private File saveImage(Bitmap bm, File compressFile) {
        // JPEG quality on the 0 to 100 scale of Bitmap.compress.
        int quality = 50;

        try {
            FileOutputStream fos = new FileOutputStream(compressFile);
            bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            compressFile = null;
        }
        return compressFile;
    }

    /**
     * True only for a non-null path containing the lower-case substring video, so "/Video/a.mp4"
     * gives false.
     */
    private boolean isVideoUrl(String path) {
        boolean isVideo = false;
        if (path != null && path.contains("video")) {
            isVideo = true;
        }
        return isVideo;
    }

    /**
     * Each mode has its own updateProgress and postUpload overloads; cancelUpload always receives
     * the message GUID, while shouldContinue receives the GUID or the media id.
     */
    public interface UploadMediaListener {
        void updateProgress(int progress, boolean isCompressed,
                            Bitmap bitmap, String messageGUID, String url);

        void postUpload(String result, File mediaFile, boolean isCompressed,
                            int timeCount, Bitmap bitmap, String messageGUID, String url);

        void cancelUpload(String messageGUID);
        boolean shouldContinue(String messageGUID);
        void updateProgress(int progress, String originalPath, boolean isCompressed);
        void postUpload(String result, File mediaFile, boolean isCompressed,
                            String mediaId, String originalPath);
    }
}
