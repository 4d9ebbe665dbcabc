/*
 * Runs a started Android service that scans for BLE devices, records each new address once and
 * posts a DiscoveredDeviceEvent for it on the EventBus. Start and stop intents go through
 * handleIntent. A start runs either one continuous low-power scan, when simultaneous mode is
 * supported, or a scan cycle scheduled by mode through a single-thread executor and the main
 * Handler. Results come through BleCallbacks on API 21 or onLeScan otherwise, and both paths share
 * the ignore list, the UUID filter check and the discovered-address set. EventBus events remove
 * addresses on disconnect and switch the operation mode, which rebuilds the schedule.
 */
package com.pelvonix.bluetooth.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.pelvonix.bluetooth.events.OperationModeChangeEvent;
import com.pelvonix.bluetooth.events.central.DisconnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.DiscoveredDeviceEvent;
import com.pelvonix.bluetooth.events.central.IgnoreDeviceEvent;
import com.pelvonix.bluetooth.utils.BleHelper;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Discovers BLE devices.
 * 1. Add listener to EventBus to receive all disconnect events.
 * 2. Add listener to EventBus to receive all operation-mode change events.
 * 3. Save all discovered devices to internal memory, post an event
 * when new device found.
 * 4. In LOW_LATENCY mode scan continuously at first, then periodically
 * stop\start BT scanning. In LOW_POWER mode scan periodically.
 * 5. Default mode is LOW_LATENCY.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleDiscoveryService extends Service implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = BleDiscoveryService.class.getSimpleName();

    /**
     * Action names compared with Intent.getAction() in handleIntent; an intent with any other
     * action is accepted but does nothing.
     */
    public static final String ACTION_START_DISCOVERY = "com.pelvonix.ACTION_START_ADVERTISING";
    public static final String ACTION_STOP_DISCOVERY = "com.pelvonix.ACTION_STOP_DISCOVERY";
    /**
     * Extra holding a UUID string; handleIntent parses it with UUID.fromString, which throws
     * IllegalArgumentException on a malformed value.
     */
    public static final String EXTRA_SCAN_FILTER = "com.pelvonix.EXTRA_SCAN_FILTER";

    // Durations are in milliseconds, periods in seconds.
    private static final long INITIAL_SCAN_DURATION_LOW_LATENCY = 30000;
    /**
     * Each periodic low-latency scan lasts 7 s of a 10 s period, leaving about 3 s idle; low power
     * scans 5 s of every 15 s.
     */
    private static final long SCAN_DURATION_LOW_LATENCY = 7000;
    private static final long SCAN_DURATION_LOW_POWER = 5000;
    private static final int SCAN_PERIOD_LOW_LATENCY = 10;
    private static final int SCAN_PERIOD_LOW_POWER = 15;

    /**
     * Addresses already reported; a true result from add() is what triggers a
     * DiscoveredDeviceEvent, so each address is reported once until a disconnect event removes it.
     */
    private Set<String> mBluetoothDevices;
    /**
     * Addresses whose advertised services lack the filter UUID; nothing in this class removes
     * entries, so an ignored address stays ignored for the service's lifetime even if the filter
     * changes later.
     */
    private Set<String> mDiscoveryIgnoreList;
    /**
     * Read by startScan to choose the scan settings and by mStartScanTask to choose how long each
     * periodic scan lasts.
     */
    private OperationModeChangeEvent.BleOperationMode mDiscoveryMode;

    /**
     * Replaced on each startDiscovery; the previous executor is shut down first so two periodic
     * schedules do not run at once.
     */
    private ScheduledExecutorService mScheduledExecutor;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBleScanner;
    private boolean mIsSimultaneousModeSupported;
    private UUID mUuidFilter;
    private Handler mHandler;
    /**
     * The same instance must reach both startScan and stopScan, because the platform scanner
     * identifies the scan to stop by its callback.
     */
    private static BleCallbacks mScanCallback;

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is refused; the service is driven only by start intents and EventBus events.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDiscoveryIgnoreList = new ConcurrentSkipListSet<>();
        // Priority 1 subscription; it delivers the onEvent overloads below until onDestroy
        // unregisters.
        EventBus.getDefault().register(this, 1);
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mIsSimultaneousModeSupported = BleHelper.getInstance().isSimultaneousModeSupported();

        // Initial callback to be used in API L or later.
        if (BleHelper.CURRENT_API_VERSION >= Build.VERSION_CODES.LOLLIPOP) {
            // A non-null scanner selects the API 21 path in startScan and stopScan; null falls
            // back to startLeScan with this service as the callback.
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanCallback = new BleCallbacks();
        } else {
            mBleScanner = null;
            mScanCallback = null;
        }
        mBluetoothDevices = new HashSet<>();
        mDiscoveryMode = OperationModeChangeEvent.BleOperationMode.LOW_LATENCY;
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BleLogger.d(TAG, "Service has been destroyed!");
        // Scanning stops before the executor shuts down, so no scan is left running after the
        // schedule is gone.
        stopScan();

        // Shutdown scan executor.
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdownNow();
        }

        EventBus.getDefault().unregister(this);
        mBluetoothDevices.clear();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        int returnCode;

        if (intent == null) {
            BleLogger.e(TAG, "Intent is null: onStartCommand()");
            // Both branches return START_NOT_STICKY, so the system does not recreate the service
            // after killing it.
            returnCode = Service.START_NOT_STICKY;
        } else {
            handleIntent(intent);
            returnCode = Service.START_NOT_STICKY;
        }
        return returnCode;
    }

    /**
     * Handle startup actions intent (ACTION_START_DISCOVERY,
     * ACTION_STOP_DISCOVERY, etc)
     *
     * @param intent - intent to handle
     */
    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_START_DISCOVERY.equals(action)) {
            // With no adapter or Bluetooth off, the service stops itself instead of scheduling
            // scans that startScan would refuse.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                BleLogger.e(TAG, "Bluetooth adapter is not enabled.");
                stopSelf();
                return;
            }

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final String scanFilter = bundle.getString(EXTRA_SCAN_FILTER);
                if (scanFilter != null) {
                    // The filter is replaced only when the extra is present; a start without it
                    // keeps any filter set earlier.
                    mUuidFilter = UUID.fromString(scanFilter);
                }
            }

            if (mIsSimultaneousModeSupported) {
                // In this branch the mode is forced to LOW_POWER and one scan starts with no stop
                // scheduled, so it runs until a stop intent, a mode change or onDestroy.
                startDiscoveryWithPeripheral();
            } else {
                startDiscovery();
            }
        } else if (ACTION_STOP_DISCOVERY.equals(action)) {
            stopScan();
            stopSelf();
        }
    }

    /**
     * Start BLE discovery, according to common latency mode.
     */
    private void startDiscovery() {
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdownNow();
        }
        // Single thread, so a start task never overlaps another start task.
        mScheduledExecutor =
                Executors.newSingleThreadScheduledExecutor();

        if (mDiscoveryMode == OperationModeChangeEvent.BleOperationMode.LOW_LATENCY) {
            handleLowLatencyScanMode();
        } else {
            // LOW_POWER trace: the first scan starts at 5 s and runs to 10 s, then 20 to 25 s, 35
            // to 40 s, and so on.
            mScheduledExecutor.scheduleAtFixedRate(mStartScanTask, 5,
                    SCAN_PERIOD_LOW_POWER, TimeUnit.SECONDS);
        }
        BleLogger.d(TAG, "Starting discovery in mode: " + mDiscoveryMode);
    }

    /**
     * Start discovery in LOW_POWER mode while advertising as Peripheral.
     */
    private void startDiscoveryWithPeripheral() {
        mDiscoveryMode = OperationModeChangeEvent.BleOperationMode.LOW_POWER;
        startScan();
    }

    /**
     * LOW_LATENCY scan mode should have following configuration:
     * 1. Start the scan.
     * 2. Wait for INITIAL_SCAN_DURATION_LOW_LATENCY milliseconds.
     * 3. Start periodic scanning, scheduled every SCAN_PERIOD_LOW_LATENCY seconds,
     * for a time of SCAN_DURATION_LOW_LATENCY milliseconds.
     */
    private void handleLowLatencyScanMode() {
        // LOW_LATENCY trace: a continuous scan from 0 to 30 s, then a stop, then periodic 7 s
        // scans starting at 35 s, 45 s, 55 s, and so on.
        startScan();

        final Runnable startPeriodicScan = new Runnable() {

            @Override
            public void run() {
                stopScan();
                // The executor may have been shut down by a mode change or onDestroy before this
                // delayed task runs, and scheduling on a shut-down executor throws
                // RejectedExecutionException.
                if (!mScheduledExecutor.isShutdown()) {
                    mScheduledExecutor.scheduleAtFixedRate(mStartScanTask, 5,
                            SCAN_PERIOD_LOW_LATENCY, TimeUnit.SECONDS);
                }
            }
        };

        // Runs on the Handler created in onCreate, not on the executor.
        mHandler.postDelayed(startPeriodicScan, INITIAL_SCAN_DURATION_LOW_LATENCY);
    }

    /**
     * Runs on the executor thread each period; it posts the stop before starting, so scan length
     * is measured from about the start call, and the duration follows the mode in force when it
     * runs.
     */
    private Runnable mStartScanTask = new Runnable() {

        @Override
        public void run() {
            if (mDiscoveryMode == OperationModeChangeEvent.BleOperationMode.LOW_POWER) {
                mHandler.postDelayed(mStopScanTask, SCAN_DURATION_LOW_POWER);
            } else {
                mHandler.postDelayed(mStopScanTask, SCAN_DURATION_LOW_LATENCY);
            }
            startScan();
        }
    };

    private Runnable mStopScanTask = new Runnable() {

        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Start BLE scan. Uses BluetoothLeScanner when it is available
     * (API21), otherwise the old LE scanner.
     */
    private void startScan() {
        // Both startScan and stopScan return early when Bluetooth is off, so toggling Bluetooth
        // off in the middle of a cycle silently skips those calls.
        if (!mBluetoothAdapter.isEnabled()) {
            BleLogger.e(TAG, "Unable to start scan, BT adapter is not enabled");
            return;
        }

        if (mBleScanner != null) {
            final ScanSettings.Builder builder = new ScanSettings.Builder();
            if (mDiscoveryMode == OperationModeChangeEvent.BleOperationMode.LOW_LATENCY) {
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            } else {
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            }

            // A filter built with no criteria matches every result, so the list always holds one
            // filter and an unfiltered scan still reports all devices.
            final ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            if (mUuidFilter != null) {
                BleLogger.d(TAG, "Filter is set." + mUuidFilter.toString());
                filterBuilder.setServiceUuid(new ParcelUuid(mUuidFilter));
            }
            final List<ScanFilter> filters = new ArrayList<>();
            filters.add(filterBuilder.build());
            mBleScanner.startScan(filters, builder.build(), mScanCallback);
            BleLogger.d(TAG, "Started scan in API21 mode.");

        } else {
            mBluetoothAdapter.startLeScan(this); // Old LE scanner
            BleLogger.d(TAG, "Started scan in pre-L mode.");
        }
    }

    private void printDiscoveredDevices(final Iterable<String> listToPrint) {
        // Logs the adapter's own address and then each stored address on its own line.
        BleLogger.i(TAG, "Local address=" + mBluetoothAdapter.getAddress()
                + " with discovered devices:" + mBluetoothDevices.size());

        if (!mBluetoothDevices.isEmpty()) {
            final StringBuilder builder =
                    new StringBuilder("There is " + mBluetoothDevices.size() + " discovered devices with addresses:");
            for (final String address : mBluetoothDevices) {
                builder.append("\n Address: " + address);
            }
            BleLogger.i(TAG, builder.toString());
        }
    }

    /**
     * Check service UUID filter. If no UUID filter
     * has been set, no device is ignored.
     */
    private boolean shouldIgnoreDevice(final List<ParcelUuid> uuidList) {
        // If there is no filter or no advertised services then just return false (do not ignore)
        if (mUuidFilter == null || uuidList == null || uuidList.isEmpty()) {
            // Devices that advertise no service list are kept, so the filter only drops devices
            // that advertise other services.
            return false;
        }
        // Check for services filter.
        for (final ParcelUuid uuid : uuidList) {
            // Compared as strings ignoring case, so a filter and an advertised UUID that differ
            // only in hex letter case still match.
            if (mUuidFilter.toString().equalsIgnoreCase(uuid.getUuid().toString())) {
                return false;
            }
        }
        BleLogger.d(TAG, "Remote device services does not contain target service, ignore device.");
        return true;
    }

    /**
     * Stop BLE scan.
     */
    @SuppressWarnings("deprecation")
    private void stopScan() {
        if (!mBluetoothAdapter.isEnabled()) {
            BleLogger.e(TAG, "Unable to stop scan, BT adapter is not enabled");
            return;
        }

        if (mBleScanner != null) {
            // The platform stops the scan registered with this callback, which is why the shared
            // static callback is used.
            mBleScanner.stopScan(mScanCallback);
            BleLogger.d(TAG, "Stopped scan in API21 mode.");

        } else {
            mBluetoothAdapter.stopLeScan(this); // Old LE scanner
            BleLogger.d(TAG, "Stopped scan in pre-L mode.");
        }
    }

    /**
     * BLE scanning callbacks with API level below L.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Legacy path with the same steps as BleCallbacks.onScanResult: ignore-list check, UUID
        // filter, then add-once report.
        if (!mDiscoveryIgnoreList.contains(device.getAddress())) {
            // Filter results by services UUID (if any UUIDs has been set in service).
            final List<ParcelUuid> uuids = BleHelper.getInstance().parseUuIds(scanRecord);
            if (shouldIgnoreDevice(uuids)) {
                BleLogger.d(TAG, "We should ignore this device: " + device.getAddress());
                // Cached so later advertisements from the same address skip parsing and filtering.
                mDiscoveryIgnoreList.add(device.getAddress());
                return;
            }

            final boolean wasAdded = mBluetoothDevices.add(device.getAddress());

            if (wasAdded) {
                EventBus.getDefault().post(new DiscoveredDeviceEvent(device));
                BleLogger.d(TAG, "New device found: " + device.getAddress());
            }
        }
    }

    /**
     * Filter to services UUIDs.
     */
    private boolean filterResults(final List<UUID> services) {
        // Returns true when no filter is set or when any UUID equals it; UUID.equals compares
        // values, so case cannot matter. With a filter set, an empty list gives false.
        if (mUuidFilter == null) {
            return true;
        }
        for (final UUID uuid : services) {
            if (uuid.equals(mUuidFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * API 21 callback created in onCreate and passed to startScan and stopScan.
     */
    private class BleCallbacks extends ScanCallback {

        @SuppressWarnings("deprecation")
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            if (result == null || result.getDevice() == null) {
                BleLogger.d(TAG, "onScanResult: device is null.;");
                return;
            }

            BleLogger.d(TAG, "onScanResult:");

            if (mDiscoveryIgnoreList.contains(result.getDevice().getAddress())) {

                BleLogger.d(TAG, "onScanResult:mDiscoveryIgnoreList:" + result.getDevice().getAddress());
                return;
            }

            final ScanRecord scanRecord = result.getScanRecord();

            // A result without a scan record skips the UUID check and is reported.
            if (scanRecord != null) {
                // Filter results by services UUID (if any UUIDs has been set in service).
                if (shouldIgnoreDevice(scanRecord.getServiceUuids())) {
                    BleLogger.d(TAG, "We should ignore this device: " + result.getDevice().getAddress());
                    mDiscoveryIgnoreList.add(result.getDevice().getAddress());
                    return;
                }
            }

            final boolean wasAdded = mBluetoothDevices.add(result.getDevice().getAddress());

            if (wasAdded) {
                EventBus.getDefault().post(new DiscoveredDeviceEvent(result.getDevice()));
                BleLogger.d(TAG, "New device found: " + result.getDevice().getAddress());
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // The failure is only logged; no retry is made, so the next scheduled start task is
            // the next attempt.
            super.onScanFailed(errorCode);
            BleLogger.d(TAG, "onScanFailed, errorCode: " + errorCode);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Batch results are only logged, not recorded; startScan sets no report delay, so
            // results arrive one at a time through onScanResult.
            super.onBatchScanResults(results);
            BleLogger.d(TAG, "onBatchScanResults");
        }
    }

    /**
     * Called when new disconnected from remote
     * BLE device Central device event comes to the system.
     * Remove the device address from internal device storage,
     * to allow connecting to these devices again.
     */
    public void onEvent(DisconnectedDeviceEvent event) {
        // Removal lets the next scan result from the same address post a fresh
        // DiscoveredDeviceEvent.
        final boolean wasRemoved = mBluetoothDevices.remove(event.getDevice().getAddress());
        if (wasRemoved) {
            BleLogger.d(TAG, "Disconnected device removed: " + event.getDevice().getAddress());
        }
    }

    /**
     * Called when an ignore-device event comes to the system.
     * Only logs the device address.
     */
    public void onEvent(IgnoreDeviceEvent event) {
        // The address is not added to the discovery ignore list here.
        BleLogger.d(TAG, "onIgnoreDeviceEvent: " + event.getDeviceAddress());
    }

    /**
     * Called when the operation mode has been changed. Stops the scan
     * and restarts discovery in the new mode.
     */
    public void onEvent(OperationModeChangeEvent event) {
        BleLogger.d(TAG, "Operation mode changed to: " + event.getOperationMode());
        // Stops the current scan, sets the new mode, drops the old executor, then startDiscovery
        // reads the new mode; this goes through startDiscovery even when discovery began through
        // startDiscoveryWithPeripheral.
        stopScan();
        mDiscoveryMode = event.getOperationMode();
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdownNow();
            mScheduledExecutor = null;
        }
        startDiscovery();
    }
}
