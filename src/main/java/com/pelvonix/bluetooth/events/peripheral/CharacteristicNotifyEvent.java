/*
 * Holds a remote device, a characteristic identified by a string and a byte payload, all set once
 * in the constructor and read back through getters.
 */
package com.pelvonix.bluetooth.events.peripheral;

import android.bluetooth.BluetoothDevice;

public class CharacteristicNotifyEvent {
    private final BluetoothDevice mBluetoothDevice;
    private final String mCharacteristic;
    /**
     * The array is stored and returned as the same reference, so edits made by the creator or by
     * any reader show through to every holder of this event.
     */
    private final byte[] mValue;

    public CharacteristicNotifyEvent(BluetoothDevice bluetoothDevice, String characteristic, byte[] value) {
        mBluetoothDevice = bluetoothDevice;
        mCharacteristic = characteristic;
        mValue = value;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getCharacteristic() {
        return mCharacteristic;
    }

    public byte[] getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "CharacteristicWriteEvent{" +
                "mBluetoothDevice=" + mBluetoothDevice +
                ", mCharacteristic=" + mCharacteristic +
                ", mValue=" + mValue +
                '}';
    }
}
