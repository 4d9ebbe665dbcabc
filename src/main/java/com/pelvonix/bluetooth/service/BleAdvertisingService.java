/*
 * Android service that advertises over Bluetooth LE when started with ACTION_START_ADVERTISING,
 * including the service UUID from the intent when one is given. It listens on the default EventBus
 * for operation-mode changes and restarts a running advertisement in the matching
 * AdvertiseSettings mode. Advertising is stopped before each restart and when the service is
 * destroyed. A disabled or missing adapter, or a device without an LE advertiser, makes the
 * service stop itself.
 */
package com.pelvonix.bluetooth.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.pelvonix.bluetooth.events.OperationModeChangeEvent;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.UUID;

/**
 * Advertises the service UUID (Peripheral mode), so that the scanners
 * filtering on it find this device.
 * Advertises in LOW_LATENCY mode unless the operation mode is changed to LOW_POWER.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleAdvertisingService extends Service {

    private static final String TAG = BleAdvertisingService.class.getSimpleName();

    public static final String ACTION_START_ADVERTISING = "com.pelvonix.ACTION_START_ADVERTISING";
    public static final String EXTRA_SCAN_FILTER = "com.pelvonix.EXTRA_SCAN_FILTER";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mAdvertiser;
    private UUID mServiceUuid;
    private OperationModeChangeEvent.BleOperationMode mMode;

    /**
     * One callback instance is used for every start, so stopAdvertising can pass the same object
     * to cancel the running advertisement.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            BleLogger.d(TAG, "Advertising started: " + mServiceUuid);
        }

        @Override
        public void onStartFailure(int errorCode) {
            BleLogger.e(TAG, "Advertising failed, errorCode: " + errorCode);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mMode = OperationModeChangeEvent.BleOperationMode.LOW_LATENCY;
        // Registered with priority 1 so that onEvent receives OperationModeChangeEvent; the mode
        // is set first, so a start before any event advertises in LOW_LATENCY.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public void onDestroy() {
        BleLogger.d(TAG, "Service has been destroyed!");
        stopAdvertising();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_START_ADVERTISING.equals(intent.getAction())) {
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                BleLogger.e(TAG, "Bluetooth adapter is not enabled.");
                stopSelf();
            } else {
                final Bundle bundle = intent.getExtras();
                // Without the extra, the UUID from an earlier start is kept; if none was ever set,
                // the advertisement carries no service UUID.
                if (bundle != null && bundle.getString(EXTRA_SCAN_FILTER) != null) {
                    mServiceUuid = UUID.fromString(bundle.getString(EXTRA_SCAN_FILTER));
                }
                // Stopping first makes a repeated start command replace the running advertisement
                // rather than start a second one with the same callback.
                stopAdvertising();
                startAdvertising();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    private void startAdvertising() {
        // Fetched again on each start; a null advertiser stops the service instead of advertising.
        mAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (mAdvertiser == null) {
            BleLogger.e(TAG, "LE advertising is not supported.");
            stopSelf();
            return;
        }
        // Connectable, and timeout 0 means no time limit, so advertising runs until
        // stopAdvertising; LOW_POWER maps to the low-power mode and any other mode maps to low
        // latency.
        final AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(mMode == OperationModeChangeEvent.BleOperationMode.LOW_POWER
                        ? AdvertiseSettings.ADVERTISE_MODE_LOW_POWER : AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        final AdvertiseData.Builder data = new AdvertiseData.Builder();
        if (mServiceUuid != null) {
            data.addServiceUuid(new ParcelUuid(mServiceUuid));
        }
        mAdvertiser.startAdvertising(settings, data.build(), mAdvertiseCallback);
        BleLogger.d(TAG, "Starting advertising in mode: " + mMode);
    }

    private void stopAdvertising() {
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            // Cleared so that onEvent can tell whether advertising is running.
            mAdvertiser = null;
        }
    }

    /**
     * Called when the operation mode has been changed. Restarts advertising in the new mode.
     */
    public void onEvent(OperationModeChangeEvent event) {
        BleLogger.d(TAG, "Operation mode changed to: " + event.getOperationMode());
        mMode = event.getOperationMode();
        // A mode change while not advertising only records the mode for the next start.
        if (mAdvertiser != null) {
            stopAdvertising();
            startAdvertising();
        }
    }
}
