/*
 * Holds a BluetoothGatt connection, a characteristic and an int status in final fields set once in
 * the constructor; the references cannot be reassigned, though the Android objects they point to
 * can still change.
 */
package com.pelvonix.bluetooth.events.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEvent {

    private final BluetoothGatt mBluetoothGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final int mStatus;

    public CharacteristicReadEvent(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        mBluetoothGatt = bluetoothGatt;
        mCharacteristic = characteristic;
        mStatus = status;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    /**
     * Returned exactly as given, with no check; in the Android GATT API,
     * BluetoothGatt.GATT_SUCCESS (0) marks success and other values are failure codes.
     */
    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "CharacteristicReadEvent{" +
                "mBluetoothGatt=" + mBluetoothGatt +
                ", mCharacteristic=" + mCharacteristic +
                ", mStatus=" + mStatus +
                '}';
    }
}
