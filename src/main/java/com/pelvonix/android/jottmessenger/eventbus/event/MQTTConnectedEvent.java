/*
 * Carries no data, so receivers can tell it apart only by its class.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

public class MQTTConnectedEvent {
}
