/*
 * Handles an incoming push intent on a worker thread. It sorts the message by its cloud-messaging
 * type, logs send errors and server-side deletions, and for ordinary messages decides whether to
 * show a system notification. A notification is posted only when the app is not in the foreground
 * or has no application instance, notifications are enabled in preferences, and the target is a
 * user who is not blocked or a group that is not muted. After the branches it releases the wake
 * lock held for the intent by GcmBroadcastReceiver.
 */
package com.pelvonix.android.jottmessenger.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.NotificationUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import org.droidparts.util.L;

public class GcmIntentService extends IntentService {
    /**
     * Extra keys read from the push payload. A non-empty userId marks a one-to-one message;
     * otherwise groupId identifies the chat.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_GROUP_ID = "groupId";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Sets the static app context only when it is not set yet, so later code that reads
        // Application.getAppContext() gets a context; an existing one is never replaced.
        if (Application.getAppContext() == null) {
            Application.setAppContext(getApplicationContext());
        }
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                L.e("GCM Send error: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                L.d("GCM Deleted messages on server: " + extras.toString());
            }
            // If it's a regular GCM message, do some work.
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                L.d("GCM Received: " + extras.toString());

                // Post notification of received message.
                try
                {
                    final String messageText = extras.getString(KEY_MESSAGE, "");
                    boolean isUser = false;
                    String id = "";
                    // A non-empty userId wins. For example, userId "42" with groupId "g1" gives
                    // isUser true and id "42", and the groupId is then only logged.
                    if (!ViewUtil.isEmpty(extras.getString(KEY_USER_ID))) {
                        isUser = true;
                        id = extras.getString(KEY_USER_ID);
                    }
                    L.i(messageText + " " + (isUser ? id : "not user") + " " + (extras.getString(KEY_GROUP_ID) == null ? "no group id" : extras.getString(KEY_GROUP_ID)));
                    // Without a userId the group id is used, which is null if the payload had
                    // neither key.
                    if (!isUser) id = extras.getString(KEY_GROUP_ID);

                    // Nothing is shown while the app is visible and has a live application
                    // instance; if either condition fails, the preference and block or mute checks
                    // run.
                    if (!LifecycleManager.isApplicationInForeground() || Application.getInstance() == null) {
                        if (DefaultPrefs.getInstance().isNotificationsEnabled()
                                && ((isUser && !UserManager.getInstance().isUserBlocked(id))
                                || (!isUser && !ChatManager.getInstance().isMuted(id)))) {

                            NotificationUtil.displayJottSystemNotification(this, id, messageText, isUser);
                        }
                    }
                }
                catch (Exception exc)
                {
                    // Any exception while reading the extras or checking the managers is caught
                    // here, so execution still reaches the wake-lock release below.
                    L.e("Couldn't parse GCM message: " + extras.getString(KEY_MESSAGE, ""));
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
