/*
 * Provides a base callback with an empty handler for each Bluetooth event type. It covers
 * central-side events such as scans, connections, service discovery, reads and writes, and
 * peripheral-side events such as incoming write requests and connection changes. Since every
 * handler is a no-op, a subclass overrides only the events it cares about and ignores the rest.
 * The class is abstract only to force subclassing, because it declares no abstract methods.
 */
package com.pelvonix.bluetooth.adapter;

import com.pelvonix.bluetooth.events.central.CharacteristicChangedEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicReadEvent;
import com.pelvonix.bluetooth.events.central.CharacteristicWriteEvent;
import com.pelvonix.bluetooth.events.central.ConnectDeviceEvent;
import com.pelvonix.bluetooth.events.central.ConnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.DescriptorReadEvent;
import com.pelvonix.bluetooth.events.central.DescriptorWriteEvent;
import com.pelvonix.bluetooth.events.central.DisconnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.DiscoveredDeviceEvent;
import com.pelvonix.bluetooth.events.central.ScanFailedEvent;
import com.pelvonix.bluetooth.events.central.ScanFinishedEvent;
import com.pelvonix.bluetooth.events.central.ServiceDiscoveredEvent;
import com.pelvonix.bluetooth.events.peripheral.CharacteristicWriteRequest;
import com.pelvonix.bluetooth.events.peripheral.PeripheralConnectedEvent;
import com.pelvonix.bluetooth.events.peripheral.PeripheralDisconnectedEvent;

public abstract class EventsCallback {
	public static final String TAG = EventsCallback.class.getSimpleName();

	public void onCharacteristicChangedEvent(CharacteristicChangedEvent event) {}

	public void onCharacteristicReadEvent(CharacteristicReadEvent event) {}

	public void onCharacteristicWriteEvent(CharacteristicWriteEvent event) {}

	public void onDescriptorReadEvent(DescriptorReadEvent event) {}

	public void onDescriptorWriteEvent(DescriptorWriteEvent event) {}

	public void onDiscoveredDeviceEvent(DiscoveredDeviceEvent event) {}

	public void onConnectedDeviceEvent(ConnectedDeviceEvent event) {}

	public void onDisconnectedDevicesEvent(DisconnectedDeviceEvent event) {}

	public void onServicesDiscoveredEvent(ServiceDiscoveredEvent event) {}

	/**
	 * Scan failure and scan completion come through separate handlers, so a listener that must
	 * know when scanning stops should override both.
	 */
	public void onScanFailedEvent(ScanFailedEvent event) {}

	public void onScanFinishedEvent(ScanFinishedEvent event) {}

	public void onConnectDeviceEvent(ConnectDeviceEvent event) {}

    /**
     * The last three handlers take events from the peripheral package and are kept apart from the
     * central ones above.
     */
    public void onCharacteristicWriteRequest(CharacteristicWriteRequest event) {}

    public void onPeripheralDisconnectedEvent(PeripheralDisconnectedEvent event) {}

    public void onPeripheralConnectedEvent(PeripheralConnectedEvent event) {}
}
