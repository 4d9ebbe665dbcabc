/*
 * Has no instance state, so an instance carries meaning only by its type.
 */
package com.pelvonix.bluetooth.events.central;

public class ScanFinishedEvent {

    private static final String TAG = ScanFinishedEvent.class.getSimpleName();
}
