/*
 * Wraps one int status code, stored without checks and shown by toString; the TAG constant holds
 * the simple class name.
 */
package com.pelvonix.bluetooth.events.central;

public class ScanFailedEvent {

    private static final String TAG = ScanFailedEvent.class.getSimpleName();

    private int mStatusCode;

    public ScanFailedEvent(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "ScanFailedEvent{" +
                "mStatusCode=" + mStatusCode +
                '}';
    }
}
