/*
 * Pairs a connected remote device with the BluetoothGattServer it came in on. Both are fixed at
 * construction and returned by getters, and toString reports only the device.
 */
package com.pelvonix.bluetooth.events.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

public class PeripheralConnectedEvent {

    private final BluetoothDevice mBluetoothDevice;
    /**
     * This field is not final, yet no method here reassigns it after construction.
     */
    private BluetoothGattServer mBluetoothGattServer;

    public PeripheralConnectedEvent(BluetoothDevice device, BluetoothGattServer server) {
        mBluetoothDevice = device;
        mBluetoothGattServer = server;
    }

    public BluetoothGattServer getGattServer() {
        return mBluetoothGattServer;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    @Override
    public String toString() {
        return
                "PeripheralConnectedEvent{" +
                ", mBluetoothDevice = " + mBluetoothDevice +
               "}";
    }
}
