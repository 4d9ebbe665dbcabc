/*
 * Contract for the MQTT client used for messaging: connecting with a callback, disconnecting,
 * publishing and reading or setting connection status. It extends JottContext, so implementers
 * also carry the Android context. One publish form takes an AbstractMessage, the other a raw type
 * and string plus a retained flag; qos follows MQTT levels 0, 1 and 2.
 */
package com.pelvonix.android.jottmessenger.controllers;

import com.pelvonix.android.jottmessenger.model.mqtt.AbstractMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.SentMessage;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;

import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Contract that contains operations required to interact with the MQTT server.
 * It should only be implemented by a controller/manager.
 */
public interface HydraManager extends JottContext {

    void connect(MqttCallback mqttCallBack);

    void disconnect();

    void publish(String topic, AbstractMessage abstractMessage, int qos, SentMessage sentMessage);

    void publish(String topic, int messageType, String message, int qos, boolean retained, SentMessage sentMessage);

    void startShutdownAlarm();

    void stopShutdownAlarm();

    void stopKeepAliveAlarm();

    boolean isConnected();

    boolean isMQTTInitiated();

    boolean isKeepAliveEnabled();


    /**
     * The status is both read and written through this contract, so callers outside the
     * implementation can change it.
     */
    MQTTUtil.Status getStatus();

    void setStatus(MQTTUtil.Status status);
}
