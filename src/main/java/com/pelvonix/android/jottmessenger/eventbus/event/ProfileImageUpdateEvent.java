/*
 * Carries one of two updates, with mMode naming which field is meaningful: TRANSPARENCY uses
 * translationY, POSITION uses fullScreen, and the other field keeps its default.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class ProfileImageUpdateEvent{

    public ProfileImageUpdateEvent(float translationY) {
        this.translationY = translationY;
        mMode = Mode.TRANSPARENCY;
    }

    public ProfileImageUpdateEvent(boolean fullScreen) {
        this.fullScreen = fullScreen;
        mMode = Mode.POSITION;
    }

    public enum Mode {
        TRANSPARENCY,
        POSITION,
    }

    public Mode mMode;

    public boolean fullScreen;
    public float translationY;
}
