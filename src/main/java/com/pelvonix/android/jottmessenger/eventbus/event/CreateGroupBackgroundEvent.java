/*
 * Carries only a count, unHandledEventCount, in a public mutable field, and toString prints that
 * count.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class CreateGroupBackgroundEvent {

    public CreateGroupBackgroundEvent(int unHandledEventCount) {
        this.unHandledEventCount = unHandledEventCount;
    }

    @Override
    public String toString() {
        return "[CreateGroupBackgroundEvent Event][groupId - " +
                unHandledEventCount + "]";
    }

    public int unHandledEventCount;

}
