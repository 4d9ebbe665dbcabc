/*
 * Robolectric tests for the Bluetooth layer. One drives MultipleDevicesManager with and without
 * multiple-advertisement support, and the other joins a chunked BleMessage back together.
 * runManager starts the manager and builds and starts each service it asked Android to start. It
 * then checks that set against the expected classes, stops the manager, destroys each service it
 * asked to stop, and expects none left over.
 */
package com.pelvonix.airchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pelvonix.airchat.ble.BleMessage;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;
import com.pelvonix.bluetooth.service.BleAdvertisingService;
import com.pelvonix.bluetooth.service.BleConnectionService;
import com.pelvonix.bluetooth.service.BleDiscoveryService;
import com.pelvonix.bluetooth.service.BleServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** In BLE mode the four Bluetooth services start and stop through MultipleDevicesManager; a device that can advertise runs central mode beside it. */
@RunWith(RobolectricTestRunner.class)
public class BleServicesTest {

    /**
     * Callbacks that ignore every event, because these tests only look at which services run.
     */
    private static final MultipleDevicesManager.IMultipleDevicesCallbacks NO_CALLBACKS = new MultipleDevicesManager.IMultipleDevicesCallbacks() {
        @Override public void onDataAvailable(BluetoothDevice device, boolean server, String characteristicUUID, byte[] data) { }
        @Override public void onDataWritten(BluetoothDevice device, String characteristicUUID) { }
        @Override public void onDeviceConnected(BluetoothDevice device, boolean server) { }
        @Override public void onDeviceDisconnected(BluetoothDevice device, boolean server) { }
        @Override public void onWriteFailed(List<String> messageIds) { }
    };

    @Test
    public void servicesStartAndStopThroughManager() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With multiple advertisement supported all four services run; without it only the
        // connection and discovery services do.
        runManager(true, BleAdvertisingService.class, BleServerService.class, BleConnectionService.class, BleDiscoveryService.class);
        runManager(false, BleConnectionService.class, BleDiscoveryService.class);
    }

    @Test
    public void aMessageAsLongAsTheBufferIsPutBackTogetherFromItsChunks() throws Exception {
        byte[] text = new byte[2048];
        Arrays.fill(text, (byte) 'a');
        // First chunk: an 8-byte little-endian header holding the total length 2048 and then a
        // zero int, followed by the first 500 bytes; the other 1548 bytes arrive as one further
        // chunk.
        ByteBuffer first = ByteBuffer.allocate(8 + 500).order(ByteOrder.LITTLE_ENDIAN);
        first.putInt(text.length).putInt(0).put(text, 0, 500);
        BleMessage message = new BleMessage(first.array());
        message.nextChunk(Arrays.copyOfRange(text, 500, text.length));
        // Equal only if the chunks join, in order, into all 2048 characters.
        assertEquals(new String(text, "UTF-8"), message.getMessage());
    }

    private void runManager(boolean peripheral, Class<?>... expected) throws Exception {
        // The one input that differs between the two runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(peripheral);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        MultipleDevicesManager manager = new MultipleDevicesManager(app, "123456789012", "Tester", NO_CALLBACKS);
        manager.setTargetService("BA5AE747-16DC-4947-A542-010086E4E0D9");
        manager.addCharacteristic("55D34BCD-8910-4F95-A504-58B92F650025", MultipleDevicesManager.CharacteristicType.READ_HANDSHAKE);

        manager.startManager();
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        Intent intent;
        // Robolectric only records start intents, so each one is turned into a created and started
        // service keyed by class name; a second start of the same class replaces the earlier
        // controller.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            running.put(type.getName(), Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        // The size check together with the membership checks means exactly the expected classes
        // run and no others.
        assertEquals(expected.length, running.size());
        for (Class<?> type : Arrays.asList(expected)) {
            assertEquals(true, running.containsKey(type.getName()));
        }

        manager.stopManager();
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // remove returns null for a stop naming a service that never started, so destroy
            // throws and the test fails.
            running.remove(intent.getComponent().getClassName()).destroy();
        }
        assertEquals(0, running.size());
    }
}
