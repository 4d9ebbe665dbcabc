/*
 * Creates a chat group in the background. An intent with the CREATE_GROUP action carries the name,
 * member lists, cover image path and a ResultReceiver, and the service posts them as one multipart
 * request and reports back through that receiver. Code 0 carries the response body; -1 carries the
 * error body and HTTP status, or the exception message. The constants are the shared extra keys,
 * which JLListenerReceiver also reads.
 */
package com.pelvonix.android.jottmessenger.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class WorkerService extends IntentService {

    public static final String SERVICE_ACTION = "action";
    public static final String CREATE_GROUP = "create_group";
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_COVER = "group_cover";
    public static final String GROUP_USERS = "group_users";
    public static final String GROUP_DEVICE_USERS = "group_device_users";
    public static final String GROUP_LISTENER = "listener";
    public static final String GROUP_RESULT = "group_result";
    public static final String GROUP_RESULT_CODE = "group_result_code";

    public WorkerService() {
        super("WorkerService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking network call
     * below stays off the main thread.
     */
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String groupName = intent.getStringExtra(GROUP_NAME);
        String grpUsers = intent.getStringExtra(GROUP_USERS);
        String deviceUsers = intent.getStringExtra(GROUP_DEVICE_USERS);
        String coverPath = intent.getStringExtra(GROUP_COVER);
        ResultReceiver listener = intent.getParcelableExtra(GROUP_LISTENER);
        // Any other action is ignored, although the extras are read first whatever the action.
        if (action.equals(CREATE_GROUP)) {
            createGroup(groupName, grpUsers, deviceUsers, coverPath, listener);
        }
    }


    /**
     * Builds the body part by part, opens the connection, writes the body, and then reads either
     * the success stream or the error stream depending on the status code.
     */
    private void createGroup(String groupName, String userIds, String deviceContacts, String coverPath, ResultReceiver listener) {
        URL url;
        String urlString = JLHost.url("https://api.messenger.example/v1/group/create");
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        HttpURLConnection connection = null;

        try {
            // The cover file, both JSON member lists and the text fields all go into one request.
            // Any exception from here on, including I/O failures, ends in a -1 result carrying the
            // exception's message.
            File file = new File(coverPath);
            entityBuilder.addPart("cover", new FileBody(file));
            StringBody userIdsBody = new StringBody(userIds, ContentType.APPLICATION_JSON);
            Log.d("zzzz","create new group userids:" + userIds);
            entityBuilder.addPart("userIds", userIdsBody);
            StringBody deviceContactsBody = new StringBody(deviceContacts, ContentType.APPLICATION_JSON);
            Log.d("zzzz","create new group deviceContacts:" + deviceContacts);
            entityBuilder.addPart("deviceContacts", deviceContactsBody);

            User me = UserPrefs.getInstance().getUser();
            // Falls back to "0" when no user id is stored, and to the device id when no token is
            // stored.
            String userId = ViewUtil.isEmpty(me.userId) ? "0" : me.userId;
            String deviceId = MiscUtil.getDeviceId();
            String token = ViewUtil.isEmpty(UserPrefs.getInstance().getToken()) ?
                    MiscUtil.getDeviceId() : UserPrefs.getInstance().getToken();
            entityBuilder.addTextBody("userId", userId);
            entityBuilder.addTextBody("deviceId", deviceId);
            entityBuilder.addTextBody("token", token);
            entityBuilder.addTextBody("v", MiscUtil.getAndroidAppVersionName());
            entityBuilder.addTextBody("name", groupName);
            // This later setMode replaces the earlier BROWSER_COMPATIBLE one, so build uses
            // RFC6532 mode.
            entityBuilder.setMode(HttpMultipartMode.RFC6532);
            HttpEntity httpEntity = entityBuilder.build();
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // The read timeout is 10 000 ms and the connect timeout is 15 000 ms.
            connection.setReadTimeout(10 * 1000);
            connection.setConnectTimeout(15 * 1000);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Length and content type, including the multipart boundary, come from the built
            // entity so the headers match the bytes written below.
            connection.addRequestProperty("Content-length", httpEntity.getContentLength() + "");
            connection.addRequestProperty(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
            OutputStream os = connection.getOutputStream();
            httpEntity.writeTo(os);
            os.close();
            connection.connect();

            // Only 200 counts as success. For example, a 500 sends -1 with the error body and 500
            // under GROUP_RESULT_CODE.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String response = readStream(connection.getInputStream());
                Bundle b = new Bundle();
                b.putString(GROUP_RESULT, response);
                listener.send(0, b);
            } else {
                String response = readStream(connection.getErrorStream());
                Bundle b = new Bundle();
                b.putString(GROUP_RESULT, response);
                b.putInt(GROUP_RESULT_CODE, connection.getResponseCode());
                listener.send(-1, b);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                Bundle b = new Bundle();
                // String.valueOf turns a null message into the text "null", and no status code is
                // added here.
                b.putString(GROUP_RESULT, String.valueOf(e.getMessage()));
                listener.send(-1, b);
            }
        }
    }

    /**
     * Reads the stream line by line and joins the lines without separators, so "a\nb" becomes
     * "ab". On an I/O error it returns whatever was read so far, and it closes the reader whenever
     * one was opened.
     */
    private static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe2) {
                    ioe2.printStackTrace();
                }
            }
        }
        return builder.toString();
    }
}
