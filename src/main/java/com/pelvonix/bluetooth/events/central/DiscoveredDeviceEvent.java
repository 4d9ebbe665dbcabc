/*
 * Wraps one BluetoothDevice in a final field. toString reads the device's address and name rather
 * than printing the reference, so it calls into the device object each time.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothDevice;

public class DiscoveredDeviceEvent {

    private final BluetoothDevice mBluetoothDevice;

    public DiscoveredDeviceEvent(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public String toString() {
        return "DiscoveredDeviceEvent{" +
                "mBluetoothDevice=" + mBluetoothDevice.getAddress() + "bluetoothDevice Name=" + mBluetoothDevice.getName() +
                '}';
    }
}
