/*
 * Issues a read of a descriptor the caller already resolved and skips the call when the gatt or
 * descriptor is null. The value arrives later through the platform GATT callback.
 */
package com.pelvonix.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.pelvonix.bluetooth.utils.BleLogger;

public class ReadDescriptorCommand extends Command {
	private static final String TAG = "ReadDescriptorCommand";

	private BluetoothGattDescriptor mBluetoothGattDescriptor;

	public ReadDescriptorCommand(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
		mBluetoothGatt = bluetoothGatt;
		mBluetoothGattDescriptor = bluetoothGattDescriptor;
	}

	@Override
	public void execute() {
		if (mBluetoothGatt != null && mBluetoothGattDescriptor != null) {
			BleLogger.i(TAG, "Read Descriptor " + mBluetoothGattDescriptor.getUuid());

			mBluetoothGatt.readDescriptor(mBluetoothGattDescriptor);
		}
	}

	/**
	 * Identifies the command by the descriptor's UUID.
	 */
	public String toString() {
		return TAG + " " + mBluetoothGattDescriptor.getUuid().toString();
	}

}
