/*
 * Wraps the single remote device whose link went away; it is set in the constructor, returned by
 * getDevice and printed by toString.
 */
package com.pelvonix.bluetooth.events.peripheral;

import android.bluetooth.BluetoothDevice;

public class PeripheralDisconnectedEvent {

    private final BluetoothDevice mBluetoothDevice;

    public PeripheralDisconnectedEvent(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    @Override
    public String toString() {
        return
                "DisconnectedDeviceEvent {" +
                ", mBluetoothDevice = " + mBluetoothDevice +
               "}";
    }
}
