/*
 * Carries one write aimed at a characteristic: the writing device, the target characteristic
 * object, an offset and the bytes, all captured in the constructor. Getters expose the device, the
 * characteristic and the value, while the offset is kept with no getter.
 */
package com.pelvonix.bluetooth.events.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicWriteRequest {

    private BluetoothDevice mDevice;
    private BluetoothGattCharacteristic mCharacteristic;
    private int mOffset;
    byte[] mValue;

    public CharacteristicWriteRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int offset, byte[] value) {
        mDevice = device;
        mCharacteristic = characteristic;
        mOffset = offset;
        mValue = value;
    }

    public byte[] getValue() {
        return mValue;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    /**
     * Only the device and the characteristic are described; the offset and the payload are left
     * out of the text.
     */
    @Override
    public String toString() {
        return "CharacteristicWriteRequest { " +
                "BluetoothDevice=" + mDevice +
                ", mCharacteristic=" + mCharacteristic +
                '}';
    }
}
