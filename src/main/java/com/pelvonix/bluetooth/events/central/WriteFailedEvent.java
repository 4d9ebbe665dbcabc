/*
 * Carries only a device address string, with no status or message ids.
 */
package com.pelvonix.bluetooth.events.central;

public class WriteFailedEvent {

    private String mDeviceAddress;

    public WriteFailedEvent(String address) {
        mDeviceAddress = address;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }
}
