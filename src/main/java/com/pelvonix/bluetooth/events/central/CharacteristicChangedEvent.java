/*
 * Pairs a BluetoothGatt connection with one BluetoothGattCharacteristic in final fields; unlike
 * the read and write events of this package it carries no status code.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {

    private final BluetoothGatt mBluetoothGatt;
    private final BluetoothGattCharacteristic mCharacteristic;

    public CharacteristicChangedEvent(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt = bluetoothGatt;
        mCharacteristic = characteristic;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    @Override
    public String toString() {
        // Builds a brace-delimited dump of both fields, relying on each object's own toString.
        return "CharacteristicWriteEvent{" +
                "mBluetoothGatt=" + mBluetoothGatt +
                ", mCharacteristic=" + mCharacteristic +
                '}';
    }


}
