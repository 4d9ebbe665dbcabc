/*
 * Declares the two entry points that turn message and heart events into notifications, each taking
 * sound and vibration flags and a Listener that decides suppression.
 */
package com.pelvonix.android.jottmessenger.controllers;

import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;

public interface NotificationManager extends JottContext {

    public void pushNotification(AbstractBasicTimedMessage event, boolean playSounds, boolean vibrate, NotificationManagerImpl.Listener listener);

    public void pushHeartNotification(HeartedMessage event, boolean playSounds, boolean vibrate, NotificationManagerImpl.Listener listener);

}
