/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvonix.bluetooth.adapter;

public class BluetoothEventBus {
}
