/*
 * Handles the alarm that ends a chat's mute. The group id carried by the broadcast clears the mute
 * on the stored chat, is recorded in user preferences and is posted on the default EventBus so
 * subscribers can refresh.
 */
package com.pelvonix.android.jottmessenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.eventbus.event.AlarmUpdateMuteEvent;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import de.greenrobot.event.EventBus;

public class MuteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String alarmId = intent.getStringExtra("alarm_group_id");
        updateDBBasedOnGroupId(alarmId);
        UserPrefs.getInstance().addUpdateUnMuteNumbers();
        UserPrefs.getInstance().setUnMuteGroup(alarmId);
        EventBus.getDefault().post(new AlarmUpdateMuteEvent(alarmId));
    }

    /**
     * When no chat matches the id the database is left alone, yet onReceive still updates
     * preferences and posts the event.
     */
    private void updateDBBasedOnGroupId(String groupId) {
        Chat chat = ChatManager.getInstance().getChatById(groupId);
        if (chat != null) {
            chat.muted = 0L;
            ChatManager.getInstance().updateChat(chat);
        }
    }
}
