/*
 * Carries a group id for a background update in a public field, and toString prints that id.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class UpdateGroupBackgroundEvent {

    public UpdateGroupBackgroundEvent(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "[UpdateGroupBackgroundEvent Event][groupId - " +
                groupId + "]";
    }

    public String groupId;

}
