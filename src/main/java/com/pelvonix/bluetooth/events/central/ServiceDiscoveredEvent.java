/*
 * Pairs a BluetoothGatt with an int status in final fields. Unlike the other gatt events it names
 * no characteristic or descriptor, and its toString puts the status before the gatt.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {

    private final BluetoothGatt mBluetoothGatt;
    private final int mStatus;

    public ServiceDiscoveredEvent(BluetoothGatt bluetoothGatt, int status) {
        mBluetoothGatt = bluetoothGatt;
        mStatus = status;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "ServiceDiscoveredEvent{" +
                "mStatus=" + mStatus +
                ", mBluetoothGatt=" + mBluetoothGatt +
                '}';
    }
}
