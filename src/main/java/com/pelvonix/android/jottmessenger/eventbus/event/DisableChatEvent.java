/*
 * Carries the group id for disabling chat in a public field, and toString prints that id.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class DisableChatEvent {

    public DisableChatEvent(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "[DisableChatEvent Event][groupId - " +
                groupId + "]";
    }

    public String groupId;

}
