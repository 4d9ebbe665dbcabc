/*
 * Wraps a single ProfileMedia reference in an event object.
 */
package com.pelvonix.android.jottmessenger.model;

public class UnHeartEvent {

    public ProfileMedia profileMedia;

    public UnHeartEvent(ProfileMedia profileMedia) {
        this.profileMedia = profileMedia;
    }
}
