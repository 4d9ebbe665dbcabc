/*
 * Turns on notifications for a characteristic by writing the standard enable value to a descriptor
 * the caller supplies, over a GATT client connection.
 */
package com.pelvonix.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.pelvonix.bluetooth.utils.BleLogger;

public class WriteDescriptorCommand extends Command {
	private static final String TAG = WriteDescriptorCommand.class.getSimpleName();

	private BluetoothGattDescriptor mBluetoothGattDescriptor;

	public WriteDescriptorCommand(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
		mBluetoothGatt = bluetoothGatt;
		mBluetoothGattDescriptor = bluetoothGattDescriptor;
	}

	@Override
	public void execute() {
		if (mBluetoothGatt != null && mBluetoothGattDescriptor != null) {
			BleLogger.i(TAG,
							"Write Descriptor "
											+ mBluetoothGattDescriptor.getUuid()
											+ " for characteristic: " + mBluetoothGattDescriptor.getCharacteristic().getUuid()
			);

			// The value is always ENABLE_NOTIFICATION_VALUE, whatever descriptor is given, so this
			// command can only switch notifications on and never off.
			mBluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(mBluetoothGattDescriptor);
		}
	}

	public String toString() {
		return TAG + " " + mBluetoothGattDescriptor.getUuid().toString();
	}
}
