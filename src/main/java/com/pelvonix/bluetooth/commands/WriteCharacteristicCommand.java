/*
 * Writes a byte value to one characteristic on a GATT client connection, found by service UUID and
 * a characteristic UUID string. If the characteristic cannot be found, or the platform refuses to
 * start the write, a WriteFailedEvent with the device address is posted on the default EventBus. A
 * write that does start reports its outcome later through the GATT callback. The message id lets
 * listeners tie the command back to the message being sent.
 */
package com.pelvonix.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelvonix.bluetooth.events.central.WriteFailedEvent;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class WriteCharacteristicCommand extends Command {
	private static final String TAG = WriteCharacteristicCommand.class.getSimpleName();

	private final String         mCharacteristic;
	private final UUID           mServiceUUID;
	private final byte[]         mValue;

	private final String mMessageId;

	public WriteCharacteristicCommand(BluetoothGatt bluetoothGatt, String characteristic, UUID serviceUUID, byte[] value, String msgID) {
		mBluetoothGatt = bluetoothGatt;
		mServiceUUID = serviceUUID;
		mCharacteristic = characteristic;
		mValue = value;
		mMessageId = msgID;
	}

	@Override
	public void execute() {
		if (mBluetoothGatt != null && mServiceUUID != null) {
			BluetoothGattService btGattService = mBluetoothGatt.getService(mServiceUUID);
			// A missing service yields null here, so a missing service and a missing
			// characteristic take the same failure path.
			BluetoothGattCharacteristic btGattCharacteristic = btGattService == null ? null : btGattService.getCharacteristic(UUID.fromString(mCharacteristic));
			if (btGattCharacteristic == null) {
				BleLogger.d(TAG, "Service or characteristic not found.");
				EventBus.getDefault().post(new WriteFailedEvent(mBluetoothGatt.getDevice().getAddress()));
				return;
			}
			// The value is stored on the characteristic object first because writeCharacteristic
			// sends the value that object holds.
			btGattCharacteristic.setValue(mValue);

			BleLogger.i(TAG,
							"Write Characteristic "
											+ btGattCharacteristic.getUuid()
											+ " for device: "	+ mBluetoothGatt.getDevice().getAddress()
											+ " with write type: " + btGattCharacteristic.getWriteType()
											+ " with permissions: " + btGattCharacteristic.getPermissions());

			// False means the stack did not start the write, so no callback will follow and the
			// failure must be posted here.
			boolean isWrite = mBluetoothGatt.writeCharacteristic(btGattCharacteristic);
            if (!isWrite) {
                BleLogger.d(TAG, "Write is not initialized correctly.");
                EventBus.getDefault().post(new WriteFailedEvent(mBluetoothGatt.getDevice().getAddress()));
            }
		}
	}

    public String getMessageId() {
        return mMessageId;
    }

    public String toString() {
		return TAG + " " + mCharacteristic;
	}
}
