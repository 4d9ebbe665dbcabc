/*
 * Carries no data; only its class and fixed toString text identify it.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class UpdateMascotEvent {

    @Override
    public String toString() {
        return "[UpdateMascotEvent Event]";
    }
}
