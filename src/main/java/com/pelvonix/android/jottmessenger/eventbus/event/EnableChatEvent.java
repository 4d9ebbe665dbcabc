/*
 * Counterpart to DisableChatEvent that also carries a group id, but it extends BaseMessage, so it
 * can be passed wherever a BaseMessage is expected.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

import com.pelvonix.android.jottmessenger.model.BaseMessage;

public class EnableChatEvent extends BaseMessage {

    public EnableChatEvent(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "[EnableChatEvent Event][groupId - " +
                groupId + "]";
    }

    public String groupId;

}
