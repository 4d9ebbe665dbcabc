/*
 * Carries a device address as a plain string rather than a BluetoothDevice, so it can be built
 * without an Android device object.
 */
package com.pelvonix.bluetooth.events.central;

public class IgnoreDeviceEvent {

    private String mDeviceAddress;

    public IgnoreDeviceEvent(String address) {
        mDeviceAddress = address;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    @Override
    public String toString() {
        return "IgnoreDeviceEvent{" +
                "mDeviceAddress=" + mDeviceAddress +
                '}';
    }
}
