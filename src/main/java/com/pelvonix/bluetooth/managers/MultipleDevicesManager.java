package com.pelvonix.bluetooth.managers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.pelvonix.bluetooth.commands.Command;
import com.pelvonix.bluetooth.commands.NotifyCharacteristicCommand;
import com.pelvonix.bluetooth.commands.ReadCharacteristicCommand;
import com.pelvonix.bluetooth.commands.WriteCharacteristicCommand;
import com.pelvonix.bluetooth.commands.WriteDescriptorCommand;
import com.pelvonix.bluetooth.events.OperationModeChangeEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicChangedEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicReadEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicWriteEvent;
import com.pelvonix.bluetooth.events.central.ConnectDeviceEvent;
import com.pelvonix.bluetooth.events.central.ConnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.DisconnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.DiscoveredDeviceEvent;
import com.pelvonix.bluetooth.events.central.IgnoreDeviceEvent;
import com.pelvonix.bluetooth.events.central.MessageWriteFailedEvent;
import com.pelvonix.bluetooth.events.central.ServiceDiscoveredEvent;
import com.pelvonix.bluetooth.events.peripheral.CharacteristicWriteRequest;
import com.pelvonix.bluetooth.events.peripheral.PeripheralConnectedEvent;
import com.pelvonix.bluetooth.events.peripheral.PeripheralDisconnectedEvent;
import com.pelvonix.bluetooth.service.BleAdvertisingService;
import com.pelvonix.bluetooth.service.BleConnectionService;
import com.pelvonix.bluetooth.service.BleDiscoveryService;
import com.pelvonix.bluetooth.service.BleServerService;
import com.pelvonix.bluetooth.service.CommandHandler;
import com.pelvonix.bluetooth.utils.BleHelper;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is used to support BLE connection with multiple devices simultaneously.
 */
public class MultipleDevicesManager {

    public static final String TAG = MultipleDevicesManager.class.getSimpleName();

    /**
     * This is the largest payload put in one write or notification. Longer values are split into
     * pieces of this size.
     */
    private static final int CHUNK_SIZE = 20;

    private BluetoothGattServer mGattServer;
    public enum AirChatMode {
        PERIPHERAL_CENTRAL,
        PERIPHERAL,
        CENTRAL
    }

    public enum CharacteristicType {
        READ,
        WRITE,
        NOTIFY,
        HANDSHAKE;


        public static final EnumSet<CharacteristicType> READ_HANDSHAKE = EnumSet.of(READ, HANDSHAKE);
        public static final EnumSet<CharacteristicType> WRITE_HANDSHAKE = EnumSet.of(WRITE, HANDSHAKE);
        public static final EnumSet<CharacteristicType> NOTIFY_HANDSHAKE = EnumSet.of(NOTIFY, HANDSHAKE);
    }

    /***
     * Callbacks, which will be called on user actions.
     */
    public interface IMultipleDevicesCallbacks {
        /**
         * Called when data was received from remote peer.
         *
         * @param server Whether data was received from peripheral (gatt server) or central(gatt client).
         * @param device Device with which communication took place.
         * @param characteristicUUID Characteristic on which data was received.
         * @param data received byte array.
         */
        void onDataAvailable(BluetoothDevice device, boolean server, String characteristicUUID, byte[] data);

        /**
         * Called when data was sent to remote peer.
         *
         * @param device Device to which data was sent.
         * @param characteristicUUID Characteristic on which data was sent.
         */
        void onDataWritten(BluetoothDevice device, String characteristicUUID);

        /**
         * Callback which will be called when device connects. It will be called both in server
         * and central mode.
         *
         * @param device Device that has connected.
         * @param server Whether device has connected from server or central side.
         */
        void onDeviceConnected(BluetoothDevice device, boolean server);

        /**
         * Callback which will be called when specified device disconnect. It will be called both in server
         * and central mode.
         *
         * @param device Device that has disconnected.
         * @param server Whether device has disconnected from server or central side.
         */
        void onDeviceDisconnected(BluetoothDevice device, boolean server);

        /**
         * Will be called when write operation failed.
         * @param messageIds Ids of messages which failed to write.
         */
        void onWriteFailed(List<String> messageIds);
    }

    private UUID mServiceUUID = null;


    /**
     * This holds the address of the device whose connection attempt is pending, or null when idle.
     * It is cleared by proceedWithConnecting or by central cleanup.
     */
    private String mConnectionInProcess;
    private IMultipleDevicesCallbacks mCallbacks;

    /**
     * This defaults to CENTRAL until startManager runs, so stopManager before start performs only
     * central cleanup.
     */
    private AirChatMode mMode = AirChatMode.CENTRAL;
    /**
     * These are devices connected with this side acting as central, keyed by address.
     */
    private Map<String, BluetoothGatt> mConnectedDevices;
    /**
     * These are devices connected to our GATT server, keyed by address.
     */
    private Map<String, BluetoothDevice> mConnectedDevicesServer;

    /**
     * These are discovered devices waiting to be connected, one at a time, in arrival order.
     */
    private Queue<BluetoothDevice> mDiscoveredDevicesQueue;
    private Context mContext;
    private List<HandshakeCommand> mHandshakeCommands;
    private final Object mLock = new Object();

    private final String mUserId, mUserName;
    private CommandHandler mCommandHandler;

    public MultipleDevicesManager(Context context, String userId, String userName, IMultipleDevicesCallbacks callbacks) {
        BleLogger.d(TAG, "init MultipleDevicesManager.");
        mContext = context;
        mCallbacks = callbacks;
        mUserId = userId;
        mUserName = userName;
        mConnectedDevices = new HashMap<>();
        mConnectedDevicesServer = new HashMap<>();
        mHandshakeCommands = new ArrayList<>();
        mDiscoveredDevicesQueue = new ConcurrentLinkedQueue<>();
        mConnectionInProcess = null;
        mCommandHandler = new CommandHandler();
    }

    /**
     * Method register callbacks on which user actions will be resulted.
     *
     * @param callbacks parameter which contains user implementation of callbacks.
     */
    public void registerMultipleDevicesCallbacks(IMultipleDevicesCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Stops listening for callbacks and will not receive them.
     */
    public void unregisterMultipleDevicesCallbacks() {
        mCallbacks = null;
    }


    /**
     * Adds characteristic, which will be an target for reading, writing or notifications processes.
     * Params are mandatory.
     *
     * @param characteristic Uuid of characteristic, which will be an handshake characteristic.
     * @param characteristicTypes Types of characteristic, which will be processed.
     */
    public void addCharacteristic(String characteristic, EnumSet<CharacteristicType> characteristicTypes) {
        // A handshake write needs the bytes to send, so this overload, which stores a null value,
        // rejects that combination. The overload with a value does not check for null.
        if (characteristicTypes.contains(CharacteristicType.WRITE) && characteristicTypes.contains(CharacteristicType.HANDSHAKE)) {
            throw new RuntimeException("You must specify handshake value for write characteristic");
        }

        mHandshakeCommands.add(new HandshakeCommand(characteristic, characteristicTypes, null));
    }

    /**
     * Adds characteristic, which will be an target for reading, writing or notifications processes.
     * Params are mandatory.
     *
     * @param characteristic Uuid of characteristic, which will be an handshake characteristic.
     * @param characteristicTypes Types of characteristic, which will be processed.
     * @param value Value, which we will write.
     */
    public void addCharacteristic(String characteristic, EnumSet<CharacteristicType> characteristicTypes, byte[] value) {
        mHandshakeCommands.add(new HandshakeCommand(characteristic, characteristicTypes, value));
    }


    /**
     * Performs data reading from specified characteristic on specified device.
     *
     * @param device         Device on which reading will take place.
     * @param characteristic Uuid of characteristic which will be read.
     */
    public void read(BluetoothDevice device, String characteristic) {
        // The device must be connected in central mode. Otherwise the map lookup yields null and a
        // command with a null gatt is queued.
        executeReadCommand(mConnectedDevices.get(device.getAddress()), characteristic);
    }

    /**
     * Performs data writing to specified characteristic on specified device.
     *
     * @param device         Device on which writing will take place.
     * @param characteristic Uuid of characteristic to which writing will be performed.
     * @param value          array of bytes to be written.
     */
    public synchronized void write(String device, String characteristic, byte[] value, String messageId) {
        //If connected as a server
        if (mConnectedDevicesServer.get(device) != null) {
            executeServerNotifyCommand(device, characteristic, value);
            BleLogger.d(TAG, "Message to device " + device + " sent through peripheral mode.");
        }
        //If connected as a client
        if (mConnectedDevices.get(device) != null) {
            executeWriteCommand(mConnectedDevices.get(device), characteristic, value, messageId);
            BleLogger.d(TAG, "Message to device " + device + " sent through central mode.");
        }
    }

    /**
     * Performs enabling notifications on specified device.
     *
     * @param device         Device on which notifications will be enabled.
     * @param characteristic Uuid of characteristic to be notified.
     */
    public void notify(BluetoothDevice device, String characteristic) {
        // The device must be connected in central mode and expose the target service and
        // characteristic. The lookups here are not null-checked.
        executeNotifyCommand(mConnectedDevices.get(device.getAddress()), characteristic);
    }

    /**
     * Sets target service uuid for the module.
     *
     * @param target target service uuid.
     */
    public void setTargetService(String target) {
        // UUID.fromString throws IllegalArgumentException for a malformed string. This must be
        // called before startManager.
        mServiceUUID = UUID.fromString(target);
    }

    /**
     * Starts the BLE module in the mode supported by the device.
     */
    public void startManager() {
        // We need to register this class receiving global events, with priority 1.
        EventBus.getDefault().register(this, 1);
        // Both setTargetService and at least one addCharacteristic call are required before this.
        // Registration with the event bus happens before the check.
        if (mServiceUUID == null || mHandshakeCommands.isEmpty()) {
            throw new RuntimeException(TAG + " is not correctly configured.");
        }
        // Peripheral support sets PERIPHERAL mode, which becomes PERIPHERAL_CENTRAL only if
        // simultaneous mode is also supported. Without peripheral support only central mode runs.
        // stopManager uses this mode to decide what to clean up.
        if (BleHelper.getInstance().isPeripheralModeSupported()) {
            BleLogger.i(TAG, "Ble module will start peripheral mode.");

            startBleAdvertisingService(mContext);
            startBleServerService(mContext);
            mMode = AirChatMode.PERIPHERAL;
            if (BleHelper.getInstance().isSimultaneousModeSupported()) {
                mMode = AirChatMode.PERIPHERAL_CENTRAL;
                BleLogger.i(TAG, "Ble module will start central mode simultaneously.");
                startConnectionService(mContext);
                startScanning(mContext, mServiceUUID);
            }
        } else {
            mMode = AirChatMode.CENTRAL;
            BleLogger.i(TAG, "Ble module will be run in central mode only.");
            startConnectionService(mContext);
            startScanning(mContext, mServiceUUID);
        }

    }

    /**
     * Stops all active processes and unregister registered receivers.
     */
    public void stopManager() {
        BleLogger.i(TAG, "stopManager:" + BleHelper.getInstance().isPeripheralModeSupported());
        // Unregistering first means no further bus events reach this instance while connections
        // are torn down.
        EventBus.getDefault().unregister(this); //We do not need events anymore.
        switch (mMode) {
            case PERIPHERAL: {
                cleanUpServerModeConnection();
                break;
            }
            case PERIPHERAL_CENTRAL: {
                cleanUpServerModeConnection();
                cleanUpCentralModeConnection();
                break;
            }
            case CENTRAL: {
                cleanUpCentralModeConnection();
                break;
            }
        }

        // This runs in every mode, after the mode-specific cleanup.
        mCommandHandler.cleanup();
    }

    public AirChatMode getAirChatMode() {
        return mMode;
    }

    /**
     * If the Central mode is used, this will cleanup the connection.
     */
    private void cleanUpCentralModeConnection() {
        BleLogger.i(TAG, "cleanUpCentralModeConnection");
        // Close all connections.
        mHandshakeCommands.clear();
        for (BluetoothGatt gatt : mConnectedDevices.values()) {
            gatt.close();
        }
        // The pending address is reset so that a later start does not see a stale connection
        // attempt.
        mConnectionInProcess = null;
        stopConnectionService(mContext);
        stopDiscoveryService(mContext);
        mConnectedDevices.clear();
    }

    /**
     * If the Peripheral mode is used, this will cleanup this connection
     */
    private void cleanUpServerModeConnection() {
        BleLogger.i(TAG, "cleanUpServerModeConnection");
        // Entries are added to mConnectedDevicesServer only after mGattServer has been set from
        // the same event. So mGattServer is set whenever this loop has anything to cancel.
        for (BluetoothDevice device : mConnectedDevicesServer.values()) {
            mGattServer.cancelConnection(device);
        }
        stopAdvertisingService(mContext);
        stopBleServerService(mContext);
        mConnectedDevicesServer.clear();
    }

    /**
     * Performs receiving data on handshake characteristic.
     *
     * @param bluetoothGatt Gatt on which the operation takes place.
     */
    private void executeHandshakeCommands(BluetoothGatt bluetoothGatt) {
        BleLogger.i(TAG, "executeHandshakeCommands");
        // Only commands marked HANDSHAKE run here, in the order they were added. Within one
        // command the order is notify, then read, then write. Handshake writes carry a null
        // message id, so no write failure can be matched to a message.
        for (HandshakeCommand handshakeCommand : mHandshakeCommands) {
            if (handshakeCommand.getCharacteristicType().contains(CharacteristicType.HANDSHAKE)) {
                if (handshakeCommand.getCharacteristicType().contains(CharacteristicType.NOTIFY)) {
                    BleLogger.i(TAG, "executeHandshakeCommands:" + "executeNotifyCommand");
                    executeNotifyCommand(bluetoothGatt, handshakeCommand.getCharacteristicUuid());
                }
                if (handshakeCommand.getCharacteristicType().contains(CharacteristicType.READ)) {
                    BleLogger.i(TAG, "executeHandshakeCommands:" + "executeReadCommand");
                    executeReadCommand(bluetoothGatt, handshakeCommand.getCharacteristicUuid());
                }
                if (handshakeCommand.getCharacteristicType().contains(CharacteristicType.WRITE)) {
                    BleLogger.i(TAG, "executeHandshakeCommands:" + "executeWriteCommand");
                    executeWriteCommand(bluetoothGatt, handshakeCommand.getCharacteristicUuid(), handshakeCommand.getValue(), null);
                }
            }
        }
    }

    /**
     * Performs receiving data on characteristic with specified uuid.
     */
    private void executeReadCommand(BluetoothGatt bluetoothGatt, String characteristicUuid) {
        BleLogger.i(TAG, "executeReadCommand");
        executeCommand(new ReadCharacteristicCommand(bluetoothGatt, mServiceUUID, characteristicUuid));
    }

    /**
     * Performs sending data to characteristic with specified uuid.
     */
    private void executeWriteCommand(BluetoothGatt bluetoothGatt, String characteristic, byte[] value, String messageId) {
        BleLogger.i(TAG, "executeWriteCommand:" + value.length);

        // Values longer than CHUNK_SIZE are split and each chunk is queued as its own write
        // command, in order and with the same messageId. For example, 45 bytes become writes of
        // 20, 20 and 5 bytes. A value of 20 bytes or fewer, including an empty one, goes out as a
        // single write. The value must not be null, since its length is read first.
        if (value.length > CHUNK_SIZE) {
            List<byte[]> list = divideArray(value, CHUNK_SIZE);
            for (byte[] chunk : list) {
                executeCommand(new WriteCharacteristicCommand(bluetoothGatt, characteristic, mServiceUUID, chunk, messageId));
            }
        } else {
            BleLogger.d(TAG, "Normal array sent.");
            executeCommand(new WriteCharacteristicCommand(bluetoothGatt, characteristic, mServiceUUID, value, messageId));
        }

    }

    /**
     * Performs sending data to characteristic with specified uuid.
     */
    private void executeServerNotifyCommand(String device, String characteristic, byte[] value) {
        BleLogger.d(TAG, "executeServerNotifyCommand data of size: " + value.length);
        // This splits the value the same way as the central write path, but sends each chunk as a
        // notification from the GATT server. The message id is always null here, so a failure
        // reported for these chunks cannot name the message.
        if (value.length > CHUNK_SIZE) {
            List<byte[]> list = divideArray(value, CHUNK_SIZE);
            for (byte[] chunk : list) {
                executeCommand(new NotifyCharacteristicCommand(mGattServer, mConnectedDevicesServer.get(device), characteristic, mServiceUUID, chunk, null));
            }
        } else {
            BleLogger.d(TAG, "Normal array sent.");
            executeCommand(new NotifyCharacteristicCommand(mGattServer, mConnectedDevicesServer.get(device), characteristic, mServiceUUID, value, null));
        }
    }

    /**
     * Divides the data array into chunks
     */
    private static List<byte[]> divideArray(byte[] source, int chunksize) {

        // The last chunk holds the remainder. For example, a 45-byte source with chunksize 20
        // gives chunks of 20, 20 and 5 bytes. An empty source gives an empty list.
        List<byte[]> result = new ArrayList<byte[]>();
        int start = 0;
        while (start < source.length) {
            int end = Math.min(source.length, start + chunksize);
            result.add(Arrays.copyOfRange(source, start, end));
            start += chunksize;
        }

        return result;
    }

    /**
     * Creates notify command and registers for notifications for specified characteristic.
     */
    private void executeNotifyCommand(BluetoothGatt bluetoothGatt, String characteristicUuid) {
        BleLogger.i(TAG, "executeNotifyCommand");
        // Both the service and the characteristic are looked up by UUID on each call.
        BluetoothGattService targetService = bluetoothGatt.getService(mServiceUUID);
        BluetoothGattCharacteristic gattChar = targetService.getCharacteristic(UUID.fromString(characteristicUuid));
        registerForNotifications(bluetoothGatt, gattChar);
    }

    /**
     * Registers notifications for specified characteristic and adds command to commands queue.
     */
    private void registerForNotifications(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        // Every descriptor of the characteristic is written, each as a separate queued command,
        // after the local notification flag is set.
        for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
            executeCommand(new WriteDescriptorCommand(bluetoothGatt, desc));
        }
    }

    /***
     * Action called when service is discovered.
     * @param event generated event.
     */
    public void onEvent(ServiceDiscoveredEvent event) {
        // Handshake commands are queued before ConnectedDeviceEvent is posted, so they go to the
        // command queue before the device is added to mConnectedDevices. A gatt without the target
        // service is reported as ignored and is then disconnected.
        if (event.getBluetoothGatt().getService(mServiceUUID) != null
                && event.getBluetoothGatt() != null
                && event.getBluetoothGatt().getDevice() != null) {
            executeHandshakeCommands(event.getBluetoothGatt());
            EventBus.getDefault().post(new ConnectedDeviceEvent(event.getBluetoothGatt(), event.getBluetoothGatt().getDevice()));
        } else {
            EventBus.getDefault().post(new IgnoreDeviceEvent(event.getBluetoothGatt().getDevice().getAddress()));
            if (event.getBluetoothGatt() != null) {
                event.getBluetoothGatt().disconnect();
            }
        }
    }

    /***
     * Action called when device is disconnected.
     * @param event generated event.
     */
    public void onEvent(DisconnectedDeviceEvent event) {
        BleLogger.d(TAG, "EventBus onDisconnectedDevicesEvent" + event.getDevice().getAddress());
        // The callback fires only if the device was in the central map. Queue progress is checked
        // either way, so a failed attempt that never connected still releases the next device.
        BluetoothGatt removedGatt = mConnectedDevices.remove(event.getDevice().getAddress());
        if (removedGatt != null) {
            BleLogger.d(TAG, "We lost connection in central mode.");
            if (mCallbacks != null) {
                mCallbacks.onDeviceDisconnected(event.getDevice(), false);
            }
        }
        proceedWithConnecting(event.getDevice().getAddress());

        printConnectedDevices();
    }

    /***
     * Action called when remote device is connected.
     * @param event generated event.
     */
    public void onEvent(ConnectedDeviceEvent event) {
        BleLogger.d(TAG, "EventBus onConnectedDeviceEvent" + event.getDevice().getAddress());
        // The gatt is keyed by address, and a later connection for the same address replaces the
        // earlier one.
        mConnectedDevices.put(event.getDevice().getAddress(), event.getBluetoothGatt());
        if (mCallbacks != null) {
            mCallbacks.onDeviceConnected(event.getDevice(), false);
        }
        proceedWithConnecting(event.getDevice().getAddress());
        printConnectedDevices();
    }

    /***
     * Action called when characteristic change is detected.
     * @param event generated event.
     */
    public void onEvent(CharacteristicChangedEvent event) {
        BleLogger.d(TAG, "EventBus onCharacteristicChangedEvent " + event);
        if (mCallbacks != null) {
            // The three onDataAvailable paths share mLock, so data callbacks from central reads,
            // notifications and server writes never run at the same time. This lock is separate
            // from the monitor used by the synchronized methods.
            synchronized (mLock) {
                mCallbacks.onDataAvailable(event.getBluetoothGatt().getDevice(),
                        false,
                        event.getCharacteristic().getUuid().toString(),
                        event.getCharacteristic().getValue());
            }
        }
    }

    /***
     * Action called when characteristic is read.
     * @param event generated event.
     */
    public void onEvent(CharacteristicReadEvent event) {
        BleLogger.d(TAG, "EventBus CharacteristicReadEvent " + event);
        if (mCallbacks != null) {
            synchronized (mLock) {
                mCallbacks.onDataAvailable(event.getBluetoothGatt().getDevice(),
                        false,
                        event.getCharacteristic().getUuid().toString(),
                        event.getCharacteristic().getValue());
            }
        }
    }

    /**
     * Action called when characteristic is written.
     *
     * @param event generated event.
     */
    public void onEvent(CharacteristicWriteEvent event) {
        BleLogger.d(TAG, "EventBus CharacteristicWriteEvent " + event);
        if (mCallbacks != null) {
            mCallbacks.onDataWritten(event.getBluetoothGatt().getDevice(), event.getCharacteristic().getUuid().toString());
        }
    }


    /**
     * Action called when device is discovered.
     *
     * @param event generated event.
     */
    public void onEvent(DiscoveredDeviceEvent event) {
        BleLogger.i(TAG, "EventBus Discovered device with address " + event.getBluetoothDevice().getAddress() + " added to queue.");
        // If queue is not empty there is connection pending.
        if (!mDiscoveredDevicesQueue.isEmpty() && mConnectionInProcess != null) {
            // Enqueue
            mDiscoveredDevicesQueue.add(event.getBluetoothDevice());
        } else {
            // Directly connect.
            mDiscoveredDevicesQueue.add(event.getBluetoothDevice());
            connectNewDevice();
        }

    }

    /***
     * Action called when we have connected as peripheral.
     * @param event generated event.
     */
    public void onEvent(PeripheralConnectedEvent event) {
        BleLogger.d(TAG, "EventBus onPeripheralConnectedEvent" + event.getDevice().getAddress());
        mGattServer = event.getGattServer();
        // The server reference is overwritten on every peripheral connection. The map is keyed by
        // address.
        mConnectedDevicesServer.put(event.getDevice().getAddress(), event.getDevice());
        if (mCallbacks != null) {
            mCallbacks.onDeviceConnected(event.getDevice(), true);
        }

    }

    /***
     * Action called when remote device has disconnected.
     * @param event generated event.
     */
    public void onEvent(PeripheralDisconnectedEvent event) {
        BleLogger.d(TAG, "EventBus onPeripheralDisconnectedEvent" + event.getDevice().getAddress());
        BluetoothDevice removedGatt = mConnectedDevicesServer.remove(event.getDevice().getAddress());
        if (removedGatt != null) {
            BleLogger.d(TAG, "We lost connection in peripheral mode.");
            if (mCallbacks != null) {
                mCallbacks.onDeviceDisconnected(event.getDevice(), true);
            }
        }
    }

    /***
     * Action called when characteristic write request is received.
     * @param event generated event.
     */
    public void onEvent(CharacteristicWriteRequest event) {
        BleLogger.d(TAG, "EventBus onCharacteristicWriteRequest: " + event.getDevice().getAddress());
        // This is received when remote device writes to us.

        byte[] value = event.getCharacteristic().getValue();
        BleLogger.d(TAG, "EventBus onCharacteristicWriteRequest: callback" + mCallbacks + " value:" + value + " value.length:" + (value != null ? value.length : 0));
        // A null or empty value is logged but not passed to the callbacks.
        if (mCallbacks != null && value != null && value.length > 0) {
            synchronized (mLock) {
                mCallbacks.onDataAvailable(event.getDevice(), true, event.getCharacteristic().getUuid().toString(), value);
            }
        }
    }

    /***
     * Action called when message write failed.
     * @param event generated event.
     */
    public void onEvent(MessageWriteFailedEvent event) {
        BleLogger.d(TAG, "EventBus onMessageWriteFailedEvent: " + event.getMessageIds());
        if (mCallbacks != null) {
            mCallbacks.onWriteFailed(event.getMessageIds());
        }
    }

    /**
     * Action called when connection to device should be ignored.
     * @param event generated event.
     */
    public void onEvent(IgnoreDeviceEvent event) {
        BleLogger.d(TAG, "onIgnoreDeviceEvent: " + event.getDeviceAddress());
        printConnectedDevices();
    }

    /**
     * Method checks if we are connecting to specified device then tries to connect to next in queue.
     *
     * @param deviceAddress address of device with which connection took place.
     */
    private void proceedWithConnecting(String deviceAddress) {
        // equalsIgnoreCase returns false for a null argument, so nothing happens when no
        // connection is in progress. The next queued device is started only when the event is for
        // the device currently being connected. Events for any other address leave the queue
        // alone.
        if (deviceAddress.equalsIgnoreCase(mConnectionInProcess)) {
            // Connection attempt with the current device has finished, so we can proceed with another.
            mConnectionInProcess = null;
            if (!mDiscoveredDevicesQueue.isEmpty())
                connectNewDevice();
        }
    }

    /**
     * Take next device from the queue of connection candidates and post event to commands queue
     * to connection to it.
     */
    private void connectNewDevice() {
        // Poll will return null when queue is empty. So we are connecting only
        // if queue is not empty.
        BleLogger.d(TAG, "Queue size: " + mDiscoveredDevicesQueue.size());
        // The queue is left untouched while a connection is pending. The next device is taken only
        // from proceedWithConnecting or a later discovery.
        if (mConnectionInProcess != null) {
            // Connection is in process so leave it alone
            BleLogger.d(TAG, "Connection is in progress.");
        } else {
            BluetoothDevice device = mDiscoveredDevicesQueue.poll();
            if (device != null) {
                BleLogger.d(TAG, "Connecting new device with address: " + device.getAddress());
                // The address is recorded before the connect event is posted, so any event handled
                // during the post already sees a connection in progress. This keeps to at most one
                // connection attempt at a time.
                mConnectionInProcess = device.getAddress();
                EventBus.getDefault().post(new ConnectDeviceEvent(device));
            } else {
                BleLogger.i(TAG, "Discovered devices queue is empty, no need to connect new device.");
            }
        }
    }


    /**
     * Starts BLE connection service to handle connection process
     *
     * @param context application context.
     */
    public void startConnectionService(Context context) {
        Intent intent = new Intent(context, BleConnectionService.class);
        intent.setAction(BleConnectionService.ACTION_START);
        context.startService(intent);
    }

    /**
     * Starts BLE GATT server service used in peripheral mode.
     *
     * @param context application context.
     */
    public void startBleServerService(Context context) {
        Intent intent = new Intent(context, BleServerService.class);
        intent.setAction(BleServerService.ACTION_START_SERVER);
        intent.putExtra(BleServerService.EXTRA_USER_ID, mUserId);
        intent.putExtra(BleServerService.EXTRA_USER_NAME, mUserName);
        // The target service is passed only if setTargetService has been called.
        if (mServiceUUID != null)
            intent.putExtra(BleServerService.EXTRA_TARGET_SERVICE, mServiceUUID.toString());
        context.startService(intent);
    }

    /**
     * Stops the Central connection service.
     */
    public void stopConnectionService(Context context) {
        Intent intent = new Intent(context, BleConnectionService.class);
        context.stopService(intent);
    }

    /**
     * Stops the GATTServer service used in Server (Peripheral) mode.
     */
    public void stopBleServerService(Context context) {
        BleLogger.i(TAG, "stopBleServerService");
        Intent intent = new Intent(context, BleServerService.class);
        context.stopService(intent);
    }

    /**
     * This will stop the advertising when the Server (Peripheral) mode is used.
     */
    public void stopAdvertisingService(Context context) {
        BleLogger.i(TAG, "stopAdvertisingService");
        Intent intent = new Intent(context, BleAdvertisingService.class);
        context.stopService(intent);
    }

    public void executeCommand(Command command) {
        BleLogger.i(TAG, "EventBus " + "executeCommand");
        // All commands go through the event bus. Their order on the queue is the order of these
        // posts.
        EventBus.getDefault().post(command);
    }

    /**
     * Starts scanner on a specified filters.
     *
     * @param context application context.
     * @param filter  UUID of service that will be scanned.
     */
    public void startScanning(Context context, UUID filter) {
        BleLogger.d(TAG, "startScanning called with filter: " + filter);
        Intent intent = new Intent(context, BleDiscoveryService.class);
        intent.setAction(BleDiscoveryService.ACTION_START_DISCOVERY);
        // Without a filter the intent carries no scan filter extra.
        if (filter != null)
            intent.putExtra(BleDiscoveryService.EXTRA_SCAN_FILTER, filter.toString());
        context.startService(intent);
    }

    /**
     * Starts the advertising if Peripheral mode (Server) is used.
     */
    public void startBleAdvertisingService(Context context) {
        Intent intent = new Intent(context, BleAdvertisingService.class);
        intent.setAction(BleAdvertisingService.ACTION_START_ADVERTISING);
        // The advertised service is added only if setTargetService has been called.
        if (mServiceUUID != null)
            intent.putExtra(BleAdvertisingService.EXTRA_SCAN_FILTER, mServiceUUID.toString());
        context.startService(intent);
    }

    public void stopDiscoveryService(Context context) {
        Intent intent = new Intent(context, BleDiscoveryService.class);
        intent.setAction("com.pelvonix.ACTION_START_ADVERTISING");
        context.stopService(intent);
    }

    /**
     * Prints a number of devices remote devices connected via Central mode in the Log.
     */
    private synchronized void printConnectedDevices() {
        if (mConnectedDevices.isEmpty()) {
            BleLogger.i(TAG, "There is no connected devices.");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("There is " + mConnectedDevices.size() + " connected devices with addresses:");
            for (String deviceAddress : mConnectedDevices.keySet()) {
                builder.append("\n Address: " + deviceAddress);
            }
            BleLogger.i(TAG, builder.toString());
        }
    }

    /**
     * This will fire the action to switch the BLE mode dynamically.
     *
     * @param operationMode The operation mode - {@link OperationModeChangeEvent.BleOperationMode}
     */
    public void setOperationMode(OperationModeChangeEvent.BleOperationMode operationMode) {
        // Only the event is posted here. This class does not change mMode in response.
        EventBus.getDefault().post(new OperationModeChangeEvent(operationMode));
    }


    /**
     * This holds the characteristic UUID, the types and an optional value exactly as passed. The
     * set and the array are stored as given, not copied, so later changes by the caller are seen
     * here.
     */
    private class HandshakeCommand {
        private String mCharacteristicUuid;
        private EnumSet<CharacteristicType> mCharacteristicTypes;
        private byte[] mValue;


        public HandshakeCommand(String characteristicUuid, EnumSet<CharacteristicType> characteristicType, byte[] value) {
            setCharacteristicUuid(characteristicUuid);
            setCharacteristicType(characteristicType);
            setValue(value);
        }

        public String getCharacteristicUuid() {
            return mCharacteristicUuid;
        }

        public void setCharacteristicUuid(String mCharacteristicUuid) {
            this.mCharacteristicUuid = mCharacteristicUuid;
        }

        public EnumSet<CharacteristicType> getCharacteristicType() {
            return mCharacteristicTypes;
        }

        public void setCharacteristicType(EnumSet<CharacteristicType> mCharacteristicType) {
            this.mCharacteristicTypes = mCharacteristicType;
        }

        public byte[] getValue() {
            return mValue;
        }

        public void setValue(byte[] mValue) {
            this.mValue = mValue;
        }
    }
}
