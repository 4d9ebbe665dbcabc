/*
 * Issues a read of one characteristic on a GATT client connection. It looks the characteristic up
 * by service UUID and by a characteristic UUID string. Nothing is returned here; the read's result
 * arrives later through the platform GATT callback.
 */
package com.pelvonix.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelvonix.bluetooth.utils.BleLogger;

import java.util.UUID;

public class ReadCharacteristicCommand extends Command {
	private static final String TAG = ReadCharacteristicCommand.class.getSimpleName();

	private final String		mCharacteristic;
	private final UUID			mServiceUUID;

	public ReadCharacteristicCommand(BluetoothGatt bluetoothGatt, UUID serviceUUID, String characteristic) {
		mBluetoothGatt = bluetoothGatt;
		mServiceUUID = serviceUUID;
		mCharacteristic = characteristic;
	}

	@Override
	public void execute() {
		if (mBluetoothGatt != null && mServiceUUID != null) {
			BluetoothGattService btGattService = mBluetoothGatt.getService(mServiceUUID);
			// The characteristic string must parse as a UUID or UUID.fromString throws. A missing
			// service yields null, so both kinds of miss share the check below.
			BluetoothGattCharacteristic btGattCharacteristic = btGattService == null ? null : btGattService.getCharacteristic(UUID.fromString(mCharacteristic));
			if (btGattCharacteristic == null) {
				BleLogger.i(TAG, "Service or characteristic not found " + mCharacteristic);
				return;
			}
			BleLogger.i(TAG, "Read Characteristic " + btGattCharacteristic.getUuid());

			mBluetoothGatt.readCharacteristic(btGattCharacteristic);
		}
	}

	public String toString() {
		return TAG + " " + mCharacteristic;
	}

}
