/*
 * Carries a group id for a mute-setting update in a public mutable field, and toString embeds that
 * id.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class AlarmUpdateMuteEvent {

    public AlarmUpdateMuteEvent(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "[AlarmUpdateMute Event][groupId - " +
                groupId + "]";
    }

    public String groupId;

}
