/*
 * Pairs a BluetoothDevice with its BluetoothGatt in final fields; getters expose both, while
 * toString prints only the device.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class CommandTimedOutEvent {

    private final BluetoothDevice mBluetoothDevice;
    private final BluetoothGatt mBluetoothGatt;

    public CommandTimedOutEvent(BluetoothDevice bluetoothDevice, BluetoothGatt bluetoothGatt) {
        mBluetoothDevice = bluetoothDevice;
        mBluetoothGatt = bluetoothGatt;
    }

    public BluetoothDevice getDevice() { return mBluetoothDevice; }

    public BluetoothGatt getGatt() { return mBluetoothGatt; }

    @Override
    public String toString() {
        // The gatt is left out, so log output identifies the event by its device alone.
        return "CommandTimedOutEvent {, " + "mBluetoothDevice = " + mBluetoothDevice + "}";
    }
}
