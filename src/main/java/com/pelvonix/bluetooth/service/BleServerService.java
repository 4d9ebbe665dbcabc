/*
 * Runs a Bluetooth LE GATT server inside an Android Service. The server offers one primary service
 * with user ID, user name and message characteristics, and relays client traffic to the rest of
 * the app over EventBus. A start intent supplies the IDs and the service UUID, and initServiceData
 * then builds and registers the service on the server opened in onCreate; a stop intent
 * unregisters from the bus and stops the service. The server callback keeps connected clients in a
 * set, answers reads and writes, and posts connection, write and command events. The central-side
 * connect events share mCentralConnectionInProgress, so an inbound link from a device this app is
 * dialling as central gets cancelled.
 */
package com.pelvonix.bluetooth.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.bluetooth.events.ExecuteCommandEvent;
import com.pelvonix.bluetooth.events.central.ConnectDeviceEvent;
import com.pelvonix.bluetooth.events.central.ConnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.DisconnectedDeviceEvent;
import com.pelvonix.bluetooth.events.peripheral.CharacteristicNotifyEvent;
import com.pelvonix.bluetooth.events.peripheral.CharacteristicWriteRequest;
import com.pelvonix.bluetooth.events.peripheral.PeripheralConnectedEvent;
import com.pelvonix.bluetooth.events.peripheral.PeripheralDisconnectedEvent;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Server will accept incoming client connections request
 * and serve them to get the user profile and receive message from them
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleServerService extends Service {
    private static final String TAG = BleServerService.class.getSimpleName();
    /**
     * Callbacks compare these strings against UUID.toString() with equalsIgnoreCase. Java renders
     * UUIDs in lowercase while these constants are uppercase, so a plain equals would never match.
     */
    public static final String USER_ID = "55D34BCD-8910-4F95-A504-58B92F650025";
    public static final String MESSAGE = "90F9C397-B3AA-46E8-8A6D-905D0C2172B9";
    public static final String USER_NAME = "44102180-A22F-4A0A-99E5-D09091A1619A";
    /**
     * This is the standard Bluetooth client characteristic configuration descriptor UUID. It is
     * used for the single descriptor attached to the message characteristic.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * handleIntent reads these two actions; an intent with any other action is ignored and the
     * service keeps running.
     */
    public static final String ACTION_START_SERVER = "com.pelvonix.gatt.server.ACTION_START";
    public static final String ACTION_STOP_SERVER = "com.pelvonix.gatt.server.ACTION_STOP";

    /**
     * These extras are read only for ACTION_START_SERVER. EXTRA_TARGET_SERVICE must parse with
     * UUID.fromString, or initServiceData throws IllegalArgumentException.
     */
    public static final String EXTRA_USER_ID = "com.pelvonix.EXTRA_USER_ID";
    public static final String EXTRA_USER_NAME = "com.pelvonix.EXTRA_USER_NAME";
    public static final String EXTRA_TARGET_SERVICE = "com.pelvonix.gatt.server.ACTION_TARGET_SERVICE";


    /**
     * These are set from the start intent. initServiceData encodes mUserId and mUserName as UTF-8,
     * and reads answer with them, so they must be non-null by then.
     */
    private String mUserId;
    private String mUserName;
    private String mTargetService;

    /**
     * initServiceData creates these objects again on every call. mMessageChar and
     * mMessageDescriptor are also used by the server callbacks and by the notify handler.
     */
    private BluetoothGattService mPrimaryService;
    private BluetoothGattCharacteristic mUserIdChar;
    private BluetoothGattCharacteristic mUserNameChar;
    private BluetoothGattCharacteristic mMessageChar;
    /**
     * There is one descriptor value shared by all clients, so a read returns whatever the last
     * client wrote.
     */
    private BluetoothGattDescriptor mMessageDescriptor;

    /**
     * The server is opened in onCreate, reopened in initServiceData if it is null, and closed and
     * set to null in onDestroy.
     */
    private BluetoothGattServer mGattServer;
    /**
     * Comes from the application context and is used for openGattServer; onCreate takes the
     * adapter from a separate local manager.
     */
    BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    // address of the device the central side is currently connecting to
    private String mCentralConnectionInProgress;

    /**
     * These callbacks share mBluetoothDevices, mCentralConnectionInProgress and the characteristic
     * fields with the EventBus handlers further down.
     */
    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            BleLogger.i(TAG, "onConnectionStateChange, Connected: " + String.valueOf((newState == BluetoothGatt.STATE_CONNECTED)) + " device:"+device.getAddress());
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    // The device is the one this app is connecting to as central, matched by
                    // address ignoring case. Its peripheral-side link is cancelled, it is not
                    // added to the set, and no PeripheralConnectedEvent is posted.
                    if (mCentralConnectionInProgress != null && mCentralConnectionInProgress.equalsIgnoreCase(device.getAddress())) {
                        BleLogger.d(TAG, "Cancel connection for device: " + device.getAddress());
                        mGattServer.cancelConnection(device);
                    } else {
                        // Set.add returns false for a device already present, so
                        // PeripheralConnectedEvent is posted once per connection. The event
                        // carries the server so subscribers can use it.
                        if (mBluetoothDevices.add(device)) {
                            BleLogger.d(TAG, "New device connected in server mode: " + device.getAddress());
                            EventBus.getDefault().post(new PeripheralConnectedEvent(device,mGattServer));
                        } else {
                            BleLogger.d(TAG, "Already connected device: " + device.getAddress());
                        }
                    }
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    // Only devices in the set produce PeripheralDisconnectedEvent. A device
                    // cancelled at the connect step never entered the set, so its later disconnect
                    // is only logged.
                    if (mBluetoothDevices.remove(device)) {
                        BleLogger.d(TAG, "Disconnected device in server mode: " + device.getAddress());
                        EventBus.getDefault().post(new PeripheralDisconnectedEvent(device));
                    } else {
                        BleLogger.d(TAG, "Disconnected device which was never connected " + device.getAddress());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            BleLogger.i(TAG, "onServiceAdded");
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            BleLogger.i(TAG, "onCharacteristicReadRequest:" + device.getAddress());
            BleLogger.i(TAG, "onCharacteristicReadRequest, IsUserID: " + String.valueOf(characteristic.getUuid().toString().equalsIgnoreCase(USER_ID)));
            // The offset argument is not used: the whole value is sent with offset 0. The user ID
            // answer comes from mUserId, not from the characteristic's stored value, so a client
            // write to it does not change what later reads return.
            if (characteristic.getUuid().toString().equalsIgnoreCase(USER_ID)) {
                BleLogger.d(TAG, "read user name."+ characteristic.getStringValue(0));
                mGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        mUserId.getBytes(Charset.forName("UTF-8")));
            } else {
                BleLogger.i(TAG, "onCharacteristicReadRequest, IsUserName: " + String.valueOf(characteristic.getUuid().toString().equalsIgnoreCase(USER_NAME)));
                if (characteristic.getUuid().toString().equalsIgnoreCase(USER_NAME)) {
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, mUserName.getBytes(Charset.forName("UTF-8")));
                }else {
                    // Any other characteristic, such as the message one, gets a success response
                    // with no data. An ExecuteCommandEvent is then posted for the requesting
                    // address.
                    mGattServer.sendResponse(device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            0,
                            null);
                    EventBus.getDefault().post(new ExecuteCommandEvent(device.getAddress(), true));
                }
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            BleLogger.i(TAG, "onCharacteristicWriteRequest, Offset: " + offset + " Data: " + new String(value, Charset.forName("UTF-8")) + "device:"+device.getAddress());
            BleLogger.i(TAG, "onCharacteristicWriteRequest, IsMessage: " + String.valueOf(MESSAGE.equalsIgnoreCase(characteristic.getUuid().toString())));
            // The three checks are independent, but the UUIDs differ, so at most one matches. The
            // matching characteristic stores the whole value, and the offset is only forwarded in
            // the CharacteristicWriteRequest.
            if (MESSAGE.equalsIgnoreCase(characteristic.getUuid().toString())) {
                mMessageChar.setValue(value);
                EventBus.getDefault().post(new CharacteristicWriteRequest(device, mMessageChar, offset, value));
            }

            BleLogger.i(TAG, "onCharacteristicWriteRequest, IsUserName: " + String.valueOf(USER_NAME.equalsIgnoreCase(characteristic.getUuid().toString())));
            if (USER_NAME.equalsIgnoreCase(characteristic.getUuid().toString())) {
                mUserNameChar.setValue(value);
                EventBus.getDefault().post(new CharacteristicWriteRequest(device, mUserNameChar, offset, value));
            }

            BleLogger.i(TAG, "onCharacteristicWriteRequest, IsUserID: " + String.valueOf(USER_ID.equalsIgnoreCase(characteristic.getUuid().toString())));
            if (USER_ID.equalsIgnoreCase(characteristic.getUuid().toString())) {
                mUserIdChar.setValue(value);
                EventBus.getDefault().post(new CharacteristicWriteRequest(device, mUserIdChar, offset, value));
            }

            // responseNeeded true means for writeType when write request is send true
            // then we need to send it as a acknowledgement before issuing notification again
            if (responseNeeded) {
                BleLogger.i(TAG, "onCharacteristicWriteRequest, sendResponse");
                // The acknowledgement is sent before ExecuteCommandEvent is posted. That event is
                // posted after every write, whatever the characteristic and whether or not a
                // response was needed.
                mGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        null);
            }
            // this event will trigger execute command and on the command completion it will send notification to client
            EventBus.getDefault().post(new ExecuteCommandEvent(device.getAddress(), true));
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            BleLogger.i(TAG, "onDescriptorReadRequest:" + device.getAddress());
            // Every descriptor read gets mMessageDescriptor's value, because it is the only
            // descriptor in the service. This code sets no value for it until a client writes one.
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    mMessageDescriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            BleLogger.i(TAG, "onDescriptorWriteRequest, Data: " + new String(value, Charset.forName("UTF-8")) + "device:"+device.getAddress());
            // The written bytes are stored unchecked and always acknowledged, even when
            // responseNeeded is false. onEvent(CharacteristicNotifyEvent) never reads this value
            // before notifying.
            mMessageDescriptor.setValue(value);
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    null);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            // No state is committed here; prepared writes were already applied as they arrived in
            // onCharacteristicWriteRequest.
            BleLogger.i(TAG, "onExecuteWrite for device: " + device.getAddress());
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            BleLogger.i(TAG, "onNotificationSent to device: "+ device.getAddress() + " with status: " + status);
            // Each completed notification posts another ExecuteCommandEvent for that device. This
            // forms a chain: command, then CharacteristicNotifyEvent, then notify, then the next
            // command.
            EventBus.getDefault().post(new ExecuteCommandEvent(device.getAddress(), true));
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            BleLogger.i(TAG, "onMtuChanged:" + device.getAddress());
        }
    };

    /**
     * Holds the last notify event handled, in a single slot for all devices, and is used only to
     * drop repeats.
     */
    CharacteristicNotifyEvent oldevent = null;

    // connected devices
    private Set<BluetoothDevice> mBluetoothDevices;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BleLogger.d(TAG,"OnCreate");
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        // Registers with priority 3, so these handlers get bus events ahead of lower-priority
        // subscribers in the same thread mode.
        EventBus.getDefault().register(this,3); // high priority for central events at this component
        mBluetoothDevices = new HashSet<>();
        mGattServer = mBluetoothManager.openGattServer(getApplicationContext(), mGattServerCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is returned on every path, so the system does not recreate the service
        // after killing it.
        int command = START_NOT_STICKY;
        BleLogger.d(TAG,"OnStartCommand");
        if (intent == null) {
            BleLogger.e(TAG,"Intent is null: onStartCommand()");
        } else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            BleLogger.e(TAG,"Ble peripheral mode is not supported!!");
            stopSelf();
        } else {
            handleIntent(intent);
            command = START_NOT_STICKY;
        }
        return command;
    }

    /**
     * Either outcome of the central connection attempt for the tracked address clears the lock.
     * Later inbound connections from that address are then accepted.
     */
    public void onEvent(DisconnectedDeviceEvent event){
        BleLogger.d(TAG, "Called onDisconnectedDeviceEvent in Server for device: " + event.getDevice().getAddress());
        if (mCentralConnectionInProgress != null && mCentralConnectionInProgress.equalsIgnoreCase(event.getDevice().getAddress())) {
            BleLogger.d(TAG, "Release lock for connecting device: " + mCentralConnectionInProgress);
            mCentralConnectionInProgress = null;
        }
    }

    /**
     * The connection succeeded as central, so the tracked address is cleared just as on
     * disconnect.
     */
    public void onEvent(ConnectedDeviceEvent event){
        BleLogger.d(TAG, "Called onConnectedDeviceEvent in Server for device: " + event.getDevice().getAddress());
        if (mCentralConnectionInProgress != null && mCentralConnectionInProgress.equalsIgnoreCase(event.getDevice().getAddress())) {
            BleLogger.d(TAG, "Release lock for connecting device: " + mCentralConnectionInProgress);
            mCentralConnectionInProgress = null;
        }
    }

    public void onEvent(ConnectDeviceEvent event){
        BleLogger.d(TAG, "Called onConnectDevice in Server for device: " + event.getDevice().getAddress());
        // Only one address is tracked, so a second ConnectDeviceEvent replaces the first without
        // any check.
        mCentralConnectionInProgress = event.getDevice().getAddress();
    }

    private void handleIntent(Intent intent) {
        BleLogger.e(TAG,"handleIntent." + intent.getAction());
        final String action = intent.getAction();
        if (ACTION_START_SERVER.equals(action)) {
            // The server is built only when the adapter exists and is on; otherwise the service
            // stops itself.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                BleLogger.e(TAG,"handleIntent. bluetooth is good");
                Bundle userDetails = intent.getExtras();
                // With null extras the three fields keep their earlier values, which are null on a
                // first start.
                if (userDetails != null) {
                    mUserId = userDetails.getString(EXTRA_USER_ID);
                    mUserName = userDetails.getString(EXTRA_USER_NAME);
                    mTargetService = userDetails.getString(EXTRA_TARGET_SERVICE);
                    BleLogger.e(TAG,"handleIntent. mUserId:" + mUserId + " userName:"+mUserName + " targetService:"+mTargetService);
                }
                initServiceData();
            } else {
                BleLogger.e(TAG,"handleIntent. bluetooth is not proper setup or not capabable");
                // bluetooth is off or unavailable
                stopSelf();
            }
        } else if (ACTION_STOP_SERVER.equals(action)) {
            BleLogger.e(TAG,"Shut Down the ble server service.");
            // onDestroy, which stopSelf leads to, calls unregister again.
            EventBus.getDefault().unregister(this);
            stopSelf();
        }
    }

    private void initServiceData() {
        // This path is taken if openGattServer in onCreate returned null or the server was
        // cleared; the open is retried once.
        if (mGattServer == null) {
            BleLogger.e(TAG,"initServiceData: GattServer is not initialized.");
            mGattServer = mBluetoothManager.openGattServer(getApplicationContext(), mGattServerCallback);
        }
        if (mGattServer == null) {
            // If the retry also fails, the user sees a toast and the service keeps running with no
            // GATT service.
            Toast.makeText(this, R.string.bluetooth_connection_issue, Toast.LENGTH_LONG).show();
        } else {
            mPrimaryService = new BluetoothGattService(UUID.fromString(mTargetService), BluetoothGattService.SERVICE_TYPE_PRIMARY);

            mUserIdChar = new BluetoothGattCharacteristic(UUID.fromString(USER_ID), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The initial values are the UTF-8 bytes of the start-intent strings, the same
            // encoding the read handler sends.
            mUserIdChar.setValue(mUserId.getBytes(Charset.forName("UTF-8")));

            mUserNameChar = new BluetoothGattCharacteristic(UUID.fromString(USER_NAME), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            mUserNameChar.setValue(mUserName.getBytes(Charset.forName("UTF-8")));

            // Only the message characteristic has PROPERTY_NOTIFY, and it is the one that gets the
            // configuration descriptor.
            mMessageChar = new BluetoothGattCharacteristic(UUID.fromString(MESSAGE), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            BleLogger.d(TAG,"Initialization mMessageChar:" + mMessageChar);
            //as on initialization this would indicate that client (central) is not interested in getting notification
            // unless it writes to
            mMessageDescriptor = new BluetoothGattDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            mMessageChar.addDescriptor(mMessageDescriptor);

            mPrimaryService.addCharacteristic(mUserIdChar);
            mPrimaryService.addCharacteristic(mUserNameChar);
            mPrimaryService.addCharacteristic(mMessageChar);

            // addService completes asynchronously; its result arrives in onServiceAdded, which
            // only logs it.
            mGattServer.addService(mPrimaryService);
            BleLogger.d(TAG,"Initialization completed successfully."+mMessageChar);
        }
    }

    @Override
    public void onDestroy() {
        BleLogger.d(TAG,"OnDestroy");
        // Services are cleared before close, and the field is set to null so later code sees the
        // server as gone.
        if (mGattServer != null) {
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** Sends the event's value to the client through the message characteristic;
     * a repeated identical value for the same device is skipped. */
    public void onEvent(CharacteristicNotifyEvent event){
        // Repeats are matched on address and case-insensitive text decoded with the default
        // charset. For example, A sends "OK" and then A sends "ok": the second is skipped. If B
        // then sends "ok", it is sent and stored.
        if(oldevent == null){
            oldevent = event;
        }else if(event.getBluetoothDevice().getAddress().equalsIgnoreCase(oldevent.getBluetoothDevice().getAddress()) && (new String(oldevent.getValue())).equalsIgnoreCase(new String(event.getValue()))){
            return;
        }else{
            oldevent = event;
        }
        mMessageChar.setValue(event.getValue());
        // mMessageChar was created with READ, WRITE and NOTIFY but no INDICATE, so confirm is
        // false here and a notification is sent rather than an indication.
        boolean confirm = (((mMessageChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) ? true : false);
        BleLogger.d(TAG, "onSendNotificationToDevice  gattServer: " + mGattServer);
        if (mGattServer != null) {
            mGattServer.notifyCharacteristicChanged(event.getBluetoothDevice(), mMessageChar, confirm);
        } else {
            // With no server, the service is rebuilt instead. This event's value has already been
            // recorded in oldevent but is not sent in this call.
            initServiceData();
        }
    }
}
