/*
 * Holds a device, then a gatt, in final fields, with the same shape as the timed-out event.
 * toString names only the device, so two events for one device with different gatt objects print
 * alike.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class DisconnectedDeviceEvent {

    private final BluetoothDevice mBluetoothDevice;
    private final BluetoothGatt mBluetoothGatt;

    public DisconnectedDeviceEvent(BluetoothDevice bluetoothDevice, BluetoothGatt bluetoothGatt) {
        mBluetoothDevice = bluetoothDevice;
        mBluetoothGatt = bluetoothGatt;
    }

    public BluetoothDevice getDevice() { return mBluetoothDevice; }

    public BluetoothGatt getGatt() { return mBluetoothGatt; }

    @Override
    public String toString() {
        return "DisconnectedDeviceEvent {, " + "mBluetoothDevice = " + mBluetoothDevice + "}";
    }
}
