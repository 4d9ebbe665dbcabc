/*
 * Posts this app's system notifications and sets the launcher badge count. Both public notify
 * methods go through one private builder that tags each notification with a string. A new
 * notification with the same tag replaces the old one, while different tags stack. Tapping opens
 * SplashActivity, either with the chat intent from getNotificationIntent or plainly.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.SplashActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationUtil {

    /**
     * The single channel used for every notification on Android 8.0 and later; its user-visible
     * name is the app name.
     */
    private static final String CHANNEL_ID = "jott";
    /**
     * A fixed numeric id; the tag passed to notify is what tells notifications apart.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Opens the chat with the user or group {@code id} when tapped. */
    public static void displayJottSystemNotification(Context context, String id, String text, boolean isUser) {
        notify(context, id, text, SplashActivity.getNotificationIntent(context, id, isUser));
    }

    public static void displayProfileMediaNotification(Context context, String ownerId, String text, String mediaId) {
        // The media id is the tag, so each media item gets its own notification.
        notify(context, mediaId, text, new Intent(context, SplashActivity.class));
    }

    public static void setBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    private static void notify(Context context, String tag, String text, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // On API 26+ sound and importance come from the channel, and creating an existing channel
        // again does not reset the user's settings for it. Older versions set the sound on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        builder.setSmallIcon(R.drawable.jott)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, String.valueOf(tag).hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(tag, NOTIFICATION_ID, builder.build());
    }
}
