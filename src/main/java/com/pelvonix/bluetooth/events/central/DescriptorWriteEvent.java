/*
 * Holds the same three final fields as the descriptor read event, fixed at construction and
 * exposed by getters: the connection, the descriptor and an int status.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteEvent {

    private final BluetoothGatt mBluetoothGatt;
    private final BluetoothGattDescriptor mDescriptor;
    private final int mStatus;

    public DescriptorWriteEvent(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        mBluetoothGatt = bluetoothGatt;
        mDescriptor = descriptor;
        mStatus = status;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return mDescriptor;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        // Lists gatt, descriptor and status in constructor order, each through its own toString.
        return "DescriptorWriteEvent{" +
                "mBluetoothGatt=" + mBluetoothGatt +
                ", mDescriptor=" + mDescriptor +
                ", mStatus=" + mStatus +
                '}';
    }
}
