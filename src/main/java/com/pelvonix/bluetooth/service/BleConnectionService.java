/*
 * Runs as a started service that receives its work as EventBus events and reports back the same
 * way. onCreate registers with the bus, and onDestroy unregisters and closes every open
 * connection. In between, ConnectDeviceEvent opens a GATT client, which is kept in mGatts under
 * the device address until the device disconnects. The shared callback turns GATT results into bus
 * events. CommandTimedOutEvent only asks for a disconnect and leaves the cleanup to that callback.
 */
package com.pelvonix.bluetooth.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pelvonix.bluetooth.events.ExecuteCommandEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicChangedEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicReadEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicWriteEvent;
import com.pelvonix.bluetooth.events.central.CommandTimedOutEvent;
import com.pelvonix.bluetooth.events.central.ConnectDeviceEvent;
import com.pelvonix.bluetooth.events.central.DisconnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.ServiceDiscoveredEvent;
import com.pelvonix.bluetooth.events.central.WriteFailedEvent;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GATT client (Central mode).
 * 1. Connects to the devices of ConnectDeviceEvent and discovers their services.
 * 2. Posts the GATT client callbacks as events, and ExecuteCommandEvent after every
 * completed GATT operation so the next queued command runs.
 * 3. Disconnects a device whose command has timed out.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleConnectionService extends Service {

    private static final String TAG = BleConnectionService.class.getSimpleName();

    public static final String ACTION_START = "com.pelvonix.ACTION_START";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Open GATT clients by device address. It is a ConcurrentHashMap because entries are added
     * from event handlers and removed from GATT callbacks, which may run on different threads.
     */
    private Map<String, BluetoothGatt> mGatts;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleLogger.i(TAG, "onConnectionStateChange, status: " + status + " newState: " + newState + " device:" + gatt.getDevice().getAddress());
            // When discovery cannot even be started, the link is dropped, and the resulting
            // disconnect comes back through this callback to be cleaned up below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                mGatts.remove(gatt.getDevice().getAddress());
                gatt.close();
                EventBus.getDefault().post(new DisconnectedDeviceEvent(gatt.getDevice(), gatt));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleLogger.i(TAG, "onServicesDiscovered, status: " + status + " device:" + gatt.getDevice().getAddress());
            EventBus.getDefault().post(new ServiceDiscoveredEvent(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleLogger.i(TAG, "onCharacteristicRead, status: " + status + " device:" + gatt.getDevice().getAddress());
            // A failed read posts no read event but still advances the command queue, so the queue
            // does not stall.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EventBus.getDefault().post(new CharacteristicReadEvent(gatt, characteristic, status));
            }
            EventBus.getDefault().post(new ExecuteCommandEvent(gatt.getDevice().getAddress()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleLogger.i(TAG, "onCharacteristicWrite, status: " + status + " device:" + gatt.getDevice().getAddress());
            // Unlike reads, only a successful write advances the queue here; a failed write posts
            // WriteFailedEvent instead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EventBus.getDefault().post(new CharacteristicWriteEvent(gatt, characteristic, status));
                EventBus.getDefault().post(new ExecuteCommandEvent(gatt.getDevice().getAddress()));
            } else {
                EventBus.getDefault().post(new WriteFailedEvent(gatt.getDevice().getAddress()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleLogger.i(TAG, "onCharacteristicChanged, device:" + gatt.getDevice().getAddress());
            // Notifications are not answers to a command, so they do not advance the queue.
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleLogger.i(TAG, "onDescriptorRead, status: " + status + " device:" + gatt.getDevice().getAddress());
            // Descriptor reads and writes advance the queue whatever their status.
            EventBus.getDefault().post(new ExecuteCommandEvent(gatt.getDevice().getAddress()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleLogger.i(TAG, "onDescriptorWrite, status: " + status + " device:" + gatt.getDevice().getAddress());
            EventBus.getDefault().post(new ExecuteCommandEvent(gatt.getDevice().getAddress()));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start commands and bus events.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BleLogger.d(TAG, "OnCreate");
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mGatts = new ConcurrentHashMap<>();
        // Subscribes with priority 1. With this EventBus, a higher priority gets an event before
        // subscribers at the default priority 0.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BleLogger.d(TAG, "OnStartCommand");
        // With no adapter, or with Bluetooth off, the service stops itself. START_NOT_STICKY keeps
        // the system from restarting it after it is killed.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            BleLogger.e(TAG, "Bluetooth adapter is not enabled.");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        BleLogger.d(TAG, "OnDestroy");
        EventBus.getDefault().unregister(this);
        // Each remaining client is disconnected and closed, so no GATT connection outlives the
        // service.
        for (BluetoothGatt gatt : mGatts.values()) {
            gatt.disconnect();
            gatt.close();
        }
        mGatts.clear();
        super.onDestroy();
    }

    /**
     * Connects to the device chosen by MultipleDevicesManager.
     */
    public void onEvent(ConnectDeviceEvent event) {
        BluetoothDevice device = event.getDevice();
        BleLogger.d(TAG, "Connecting to device: " + device.getAddress());
        // autoConnect false asks for a direct connection attempt rather than waiting for the
        // device to appear. A null result is reported at once as a disconnect with no GATT client.
        BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            EventBus.getDefault().post(new DisconnectedDeviceEvent(device, null));
        } else {
            mGatts.put(device.getAddress(), gatt);
        }
    }

    /**
     * A command to the device did not complete in time: drop the connection.
     */
    public void onEvent(CommandTimedOutEvent event) {
        BleLogger.d(TAG, "Command timed out, disconnecting device: " + event.getDevice().getAddress());
        // This only disconnects. Closing the client and removing it from mGatts happen when
        // onConnectionStateChange reports the disconnected state.
        event.getGatt().disconnect();
    }
}
