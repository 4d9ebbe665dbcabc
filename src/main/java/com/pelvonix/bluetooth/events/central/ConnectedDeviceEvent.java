/*
 * Holds a BluetoothGatt and a BluetoothDevice in final fields. The constructor takes the gatt
 * first, the reverse of the timed-out and disconnected events, so argument order matters when
 * creating one.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class ConnectedDeviceEvent {

    private final BluetoothGatt mBluetoothGatt;
    private final BluetoothDevice mBluetoothDevice;

    public ConnectedDeviceEvent(BluetoothGatt bluetoothGatt, BluetoothDevice device) {
        this.mBluetoothGatt = bluetoothGatt;
        this.mBluetoothDevice = device;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    @Override
    public String toString() {
        return "ConnectedDeviceEvent{" +
                "mBluetoothGatt = " + mBluetoothGatt +
                ", mBluetoothDevice = " + mBluetoothDevice +
                '}';
    }

}
