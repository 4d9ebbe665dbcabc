package com.pelvonix.android.jottmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.pelvonix.android.jottmessenger.db.DBOpenHelper;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.mqtt.MQTTCallbackHandler;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a logged-in app user, stored the way the log-in screens store it. */
public final class TestSession {

    private static IBinder mqttBinder;

    private TestSession() {
    }

    public static User logIn(String userId, String username, String name, String token) {
        bindMqttService();
        DBOpenHelper.setDbName(username);
        User me = new User();
        me.userId = userId;
        me.userName = username;
        me.name = name;
        me.groupId = userId;
        UserPrefs.getInstance().saveUser(me);
        Token t = new Token();
        t.value = token;
        UserPrefs.getInstance().saveToken(t);
        return me;
    }

    /**
     * Paho's MqttAndroidClient binds MqttService: hand Robolectric the binder. The app keeps its MQTT client in a
     * static, so every test of a class gets the same service.
     */
    public static void bindMqttService() {
        if (mqttBinder == null) {
            mqttBinder = Robolectric.setupService(MqttService.class).onBind(new Intent());
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class), mqttBinder);
    }

    /** A payload arriving from the broker, as Paho hands it to the app. */
    public static void arrive(String topic, String json) throws Exception {
        MQTTCallbackHandler.getInstance().messageArrived(topic, new MqttMessage(json.getBytes("UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
