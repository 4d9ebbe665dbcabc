/*
 * Uploads one media file over HTTP in the background, then acts on the server's reply according to
 * fileKey. For "chat", the stored message is reloaded by guid and a timed image or video message
 * carrying the returned file name is sent over MQTT. That message is then saved with PENDING
 * status. For "cover" and "profile", the returned file name is saved in UserPrefs. The boolean
 * outcome reaches the listener on the UI thread through onPostExecute.
 */
package com.pelvonix.android.jottmessenger.task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.droidparts.util.L;
import org.json.JSONObject;

public class UploadMediaPendingTask extends AsyncTask<Void, Void, Boolean> {
    private String url;
    private File file;
    private String fileKey;
    private Message message;
    private int timCount;
    private String pushToken;
    private Listener mListener;
    private String topic;
    public UploadMediaPendingTask(String url, File file, String fileKey, Message message, String topic, int timCount, String pushToken, Listener listener) {
        this.url = url;
        this.file = file;
        this.fileKey = fileKey;
        this.message = message;
        this.timCount = timCount;
        this.pushToken = pushToken;
        mListener = listener;
        this.topic = topic;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        L.i("Uploading to " + url);
        // The receiver user id is sent only when a message is present; otherwise null is passed.
        HttpResponse response = Querist.pictureUpload(url, file, fileKey, (this.message == null ? null : this.message.receiverUserId), null);
        String fileName = "";
        try {
            // Any failure here or below is caught and the method returns false. Examples are a
            // missing response, a reply that is not JSON or lacks filename, and a chat upload
            // without a message.
            String result = EntityUtils.toString(response.getEntity());
            if (result != null) {
                JSONObject json= new JSONObject(result);
                fileName = json.getString("filename");
                if(fileKey.equals("chat")) {
                    // The message is reloaded, so the status update below is written onto the
                    // stored copy rather than the one passed in.
                    message = MessageManager.getInstance().getMessageByGuid(message.messageGuid);
                    String groupId = null;
                    // chat type 1 is a group chat
                    if (message.getChatType() == 1) {
                        groupId = message.groupId;
                    }
                    // Videos are sent with -1 for width and height; only images get real
                    // dimensions.
                    if (FileUtil.isVideoUrl(url)) {
                        MQTTUtil.sendTimedVideoMessage(topic, message.messageGuid, fileName, -1, -1, timCount, pushToken, groupId, false, null);
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding bounds only fills outWidth and outHeight without loading the
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        MQTTUtil.sendTimedImageMessage(topic, message.messageGuid, fileName, options.outWidth, options.outHeight, timCount,pushToken, groupId,false, null);
                    }
                    // The stored status is the enum's ordinal, so reordering Message.Status
                    // changes the saved number.
                    message.messageStatus = Message.Status.PENDING.ordinal();
                    MessageManager.getInstance().update(message);

                }
                if(fileKey.equals("cover")) {
                    L.i("saving cover");
                    UserPrefs.getInstance().saveCoverImageUrl(fileName);
                }
                if(fileKey.equals("profile")) {
                    L.i("saving profile");
                    UserPrefs.getInstance().saveProfileImageUrl(fileName);
                }
                // True means the reply was parsed; a fileKey other than the three handled ones
                // still returns true with no further action.
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);
        if (mListener != null) {
            mListener.pendingTaskCompleted(res);
        }

    }

    public interface Listener {
        public void pendingTaskCompleted(boolean success);
    }
}
