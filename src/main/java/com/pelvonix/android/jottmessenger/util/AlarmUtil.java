package com.pelvonix.android.jottmessenger.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.eventbus.event.AlarmUpdateMuteEvent;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.receiver.MuteReceiver;

import de.greenrobot.event.EventBus;

/**
 * Schedules and cancels the alarms that end a chat's mute
 */
public class AlarmUtil {

    /**
     * time is epoch milliseconds, compared against the current GMT time and used directly as the
     * RTC_WAKEUP trigger.
     */
    public static void setAlarm(Context context, long time, String groupId) {
        long currentTime = TimeUtil.getCurrentGMTTime();
        if (currentTime < time) {
            //get alarm manager and set an alarm
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //deliver to receiver at the alarm time
            Intent alarmIntent = new Intent(context, MuteReceiver.class);
            alarmIntent.putExtra("alarm_group_id", groupId);
            // The request code comes from the time, so cancelAlarm must be given the same time to
            // match. For example, 1700001234567 gives 1234567. Times sharing their last seven
            // digits share a code.
            int code = getLastSevenDigits(time);

            // Extras do not take part in intent matching, so two alarms here differ only by
            // request code.
            PendingIntent alarmPending = PendingIntent.getBroadcast(context, code, alarmIntent, 0);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmPending);
        } else {
            //mute time already passed, so unmute right away instead of setting an alarm
            cancelAlarm(context, time, groupId);
            updateDBBasedOnGroupId(groupId);
            //broadcast to view to refresh.
            EventBus.getDefault().post(new AlarmUpdateMuteEvent(groupId));

        }
    }

    /**
     * This matches the scheduled alarm only when time yields the same request code used in
     * setAlarm.
     */
    public static void cancelAlarm(Context context, long time, String groupId) {
        int code = getLastSevenDigits(time);
        Intent intent = new Intent(context, MuteReceiver.class);
        intent.putExtra("alarm_group_id", groupId);
        PendingIntent sender = PendingIntent.getBroadcast(context, code, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public static void updateDBBasedOnGroupId(String groupId) {
        //get chat object from dao
        Chat chat = ChatManager.getInstance().getChatById(groupId);
        //if chat is not NULL, update in DB
        if (chat != null) {
            chat.muted = 0;
            ChatManager.getInstance().updateChat(chat);
        }
    }

    private static int getLastSevenDigits (long timeStamp) {
        // The result fits in an int because it lies between -9999999 and 9999999. A negative time
        // gives a negative code.
        return (int) (timeStamp % 10000000);
    }
}
