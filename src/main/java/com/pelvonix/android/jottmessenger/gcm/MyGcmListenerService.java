/*
 * Receives push messages through the listener service and turns them into local notifications.
 * onMessageReceived reads the message text, the sender user or group id and an optional media id
 * from the data bundle. It then applies the same gate as the intent-based handler: the app is in
 * the background or has no application instance, notifications are enabled, and the user is not
 * blocked or the group is not muted. A message carrying a media id gets a profile media
 * notification; any other gets the standard chat notification. bundle2string only formats the
 * bundle for the debug log.
 */
package com.pelvonix.android.jottmessenger.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.NotificationUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import org.droidparts.util.L;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Payload keys; mediaId is read only here and not by the intent-based handler.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_GROUP_ID = "groupId";
    private static final String KEY_MEDIA_ID = "mediaId";


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        final String messageText = data.getString(KEY_MESSAGE);
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + messageText);
        Log.d(TAG, bundle2string(data));

        boolean isUser = false;
        String id = "";
        // userId takes precedence; the group id is looked up only when userId is null or empty.
        if (!ViewUtil.isEmpty(data.getString(KEY_USER_ID))) {
            isUser = true;
            id = data.getString(KEY_USER_ID);
        }
        String mediaId = data.getString(KEY_MEDIA_ID);
        Log.d(TAG, "mediaId: " + mediaId);

        L.i(messageText + " " + (isUser ? id : "not user") + " " + (data.getString(KEY_GROUP_ID) == null ? "no group id" : data.getString(KEY_GROUP_ID)));
        if (!isUser) id = data.getString(KEY_GROUP_ID);

        // Notifications are suppressed while the app is in the foreground with a live application
        // instance.
        if (!LifecycleManager.isApplicationInForeground() || Application.getInstance() == null) {
            if (DefaultPrefs.getInstance().isNotificationsEnabled()
                    && ((isUser && !UserManager.getInstance().isUserBlocked(id))
                    || (!isUser && !ChatManager.getInstance().isMuted(id)))) {

                // A media notification gets an empty title and the message text, and uses neither
                // the chat id nor isUser.
                if (!TextUtils.isEmpty(mediaId)) {
                    NotificationUtil.displayProfileMediaNotification(this,"",messageText,mediaId);
                } else {
                    NotificationUtil.displayJottSystemNotification(this, id, messageText, isUser);
                }
            }
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
        // Tapping opens NewChatActivity; FLAG_ACTIVITY_CLEAR_TOP closes activities above an
        // already running instance instead of stacking a new one.
        Intent intent = new Intent(this, NewChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire once, and request code 0 makes every call use
        // the same pending-intent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each notification posted here replaces the previous one from this
        // method.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Formats each key and value in keySet order. For example, keys message and userId give
     * "Bundle{ message => hi; userId => 42; }". A null bundle yields null rather than a string.
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }";
        return string;
    }
}
