/*
 * Abstract base for Bluetooth GATT operations: subclasses set the protected gatt or device field
 * in their constructors and carry out the operation in execute.
 */
package com.pelvonix.bluetooth.commands;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public abstract class Command {
	private static final String TAG = Command.class.getSimpleName();

	protected BluetoothGatt			mBluetoothGatt;
	protected BluetoothDevice		mBluetoothDevice;

	public Command() {}

	public abstract void execute();

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	/**
	 * Falls back to the gatt connection's device when no device was set directly, so commands
	 * holding only a gatt still report one.
	 */
	public BluetoothDevice getBluetoothDevice() {
		if (mBluetoothDevice == null && mBluetoothGatt != null) {
			return mBluetoothGatt.getDevice();
		}
		return mBluetoothDevice;
	}

	public String toString() {
		return super.toString();
	}
}
