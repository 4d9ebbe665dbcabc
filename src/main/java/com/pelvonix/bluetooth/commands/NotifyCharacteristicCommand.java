/*
 * Wraps a characteristic notification for one device as a command. Running it does not call the
 * GATT server directly; it posts a CharacteristicNotifyEvent carrying the device, characteristic
 * string and value on the default EventBus. The server reference only decides whether that event
 * is posted. The message id and characteristic are exposed so callers can match the command to the
 * message it carries.
 */
package com.pelvonix.bluetooth.commands;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

import com.pelvonix.bluetooth.events.peripheral.CharacteristicNotifyEvent;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class NotifyCharacteristicCommand extends Command {
    private static final String TAG = NotifyCharacteristicCommand.class.getSimpleName();

    private final String mMessageId;
    private final String         mCharacteristic;
    private final UUID           mServiceUUID;
    private final byte[]         mValue;
    private BluetoothGattServer mGattServer;

    public NotifyCharacteristicCommand(BluetoothGattServer gattServer, BluetoothDevice bluetoothDevice, String characteristic, UUID serviceUUID, byte[] value, String msgID) {
        mGattServer = gattServer;
        mBluetoothDevice = bluetoothDevice;
        mServiceUUID = serviceUUID;
        mCharacteristic = characteristic;
        mValue = value;
        mMessageId = msgID;
        BleLogger.i(TAG, "new NotifyCharacteristicCommand:"+new String(mValue));
    }

    @Override
    public void execute() {
        BleLogger.i(TAG, "execute NotifyCharacteristicCommand:"+new String(mValue));
        // With no GATT server the command does nothing and posts no event.
        if (mGattServer != null) {
            EventBus.getDefault().post(new CharacteristicNotifyEvent(mBluetoothDevice, mCharacteristic, mValue));
            BleLogger.i(TAG, "CharacteristicNotifyEvent from NotifyCharacteristicCommand:"+new String(mValue));
        }
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getCharacteristic() {
        return mCharacteristic;
    }

    public String toString() {
        return TAG + " " + mCharacteristic;
    }
}
