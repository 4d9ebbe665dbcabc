/*
 * Wraps a single BluetoothDevice reference, readable through getDevice, with no setter and no
 * toString override.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothDevice;

public class ConnectDeviceEvent {

    private BluetoothDevice mBluetoothDevice;

    public ConnectDeviceEvent(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }


}
