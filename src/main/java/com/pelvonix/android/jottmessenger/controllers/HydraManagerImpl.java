/*
 * Owns one MQTT client connection over Paho's MqttAndroidClient. The client is built lazily in
 * connect with the logged-in user's id and token. Messages are published as JSON. A repeating
 * keep-alive alarm and a one-shot shutdown alarm are both broadcast to MQTTBroadcastReceiver.
 * onAndroidContextChange must run first, because it creates mGson and mAlarmMgr, which publish and
 * every alarm method use. mStatus is the shared state: setStatus(CONNECTED) starts the keep-alive
 * alarm, and connect skips a new attempt while CONNECTING. When not connected, publish reconnects
 * and resends if the network is up, and otherwise posts not-sent events.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTConnectionLostEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTMessageNotSentEvent;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.SentMessage;
import com.pelvonix.android.jottmessenger.mqtt.MQTTActionListener;
import com.pelvonix.android.jottmessenger.mqtt.MQTTBroadcastReceiver;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.math.BigDecimal;

import org.droidparts.util.L;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class HydraManagerImpl extends JottContextWrapper implements HydraManager  {

    /**
     * 30 000 ms, used both as the first delay and as the repeat interval of the keep-alive alarm.
     */
    private static final long KEEP_ALIVE_CHECK_FREQUENCY = 30 * 1000;

    private GsonBuilder mGsonBuilder = new GsonBuilder();

    /**
     * Stays null until onAndroidContextChange builds it, so publishing an AbstractMessage before
     * then fails.
     */
    private Gson mGson;
    /**
     * Created in connect and set back to null by a successful disconnect, so the next connect
     * builds a fresh client and fresh options.
     */
    private MqttAndroidClient mClient;
    /**
     * This class sets CONNECTING, DISCONNECTED and ERROR itself. CONNECTED is only set through the
     * public setStatus by callers elsewhere.
     */
    private MQTTUtil.Status mStatus = MQTTUtil.Status.INIT;
    private MqttConnectOptions mConOpt;
    private AlarmManager mAlarmMgr;
    private PendingIntent mKeepAliveAlarmIntent;
    private PendingIntent mShutdownAlarmIntent;
    /**
     * Remembered by connect so that publish's reconnect path can reuse the last callback.
     */
    private MqttCallback mCallback;
    /**
     * Static, so it is shared by every instance. startKeepAliveAlarm sets it true and
     * stopKeepAliveAlarm sets it false.
     */
    private static boolean mKeepAliveEnabled;
    /**
     * Becomes true the first time a client is built and is never reset, even by disconnect.
     */
    private boolean mIsCreated = false;
    /**
     * 2 * 60 * 1000 = 120 000, the minimum gap between two connection-lost events.
     */
    private final int CONNECTION_LOST_TIME_INTERVAL = 2 * 60 * 1000;

    public HydraManagerImpl(JottContext jottContext) {
        super(jottContext);
    }

    @Override
    public Context getAndroidContext() {
        return super.getAndroidContext();
    }

    @Override
    public void setAndroidContext(Context context) {
        super.setAndroidContext(context);
    }

    @Override
    public void onAndroidContextChange() {
        super.onAndroidContextChange();

        // Doubles are written through BigDecimal.valueOf, which uses their Double.toString text;
        // for example, 2.5 goes out as the JSON number 2.5.
        mGsonBuilder.registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
            @Override
            public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                BigDecimal value = BigDecimal.valueOf(src);
                return new JsonPrimitive(value);
            }
        });
        // The exclusion strategy drops fields during serialization. Disabling HTML escaping keeps
        // characters like < and = literal in published payloads.
        mGson = mGsonBuilder.addSerializationExclusionStrategy(new AbstractMessage.DefaultExclusionStrategy())
                .disableHtmlEscaping()
                .create();

        // Enable the MQTT broadcast receiver
        ComponentName receiver = new ComponentName(getAndroidContext(), MQTTBroadcastReceiver.class);
        PackageManager pm = Application.getAppContext().getPackageManager();
        // Enables the receiver so that keep-alive and shutdown alarm broadcasts reach it.
        // DONT_KILL_APP keeps the app process running while the change is applied.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Must be set before any alarm is started or cancelled, since cancelAlarm and both start
        // methods dereference it.
        mAlarmMgr = (AlarmManager) Application.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public ImageLoaderManager getImageLoaderManager() {
        return super.getImageLoaderManager();
    }

    @Override
    public NetworkCallManager getNetworkCallManager() {
        return super.getNetworkCallManager();
    }

    @Override
    public NotificationManager getNotificationManager() {
        return super.getNotificationManager();
    }

    @Override
    public RxEventBusManager getEventBusManager() {
        return super.getEventBusManager();
    }

    @Override
    public HydraManager getHydraManager() {
        return super.getHydraManager();
    }

    @Override
    public void connect(MqttCallback callback) {
        connect(callback, null);
    }

    @Override
    public boolean isMQTTInitiated() {
        return mIsCreated;
    }

    @Override
    public boolean isKeepAliveEnabled() {
        return mKeepAliveEnabled;
    }

    /**
     * The keep-alive alarm is cancelled first, then Paho resources are released, then the broker
     * disconnect runs. If disconnect throws, mClient is kept and the status is ERROR, so a later
     * connect reuses that client.
     */
    @Override
    synchronized public void disconnect() {
        // disable keep alive alarm
        stopKeepAliveAlarm();

        if (mClient != null) {
            // stop receiving messages
            stopReceiving();

            try {
                L.d("MQTT Disconnecting...");
                setStatus(MQTTUtil.Status.DISCONNECTED);

                // A client that is not connected is simply dropped, without a broker disconnect.
                if (mClient != null && mClient.isConnected()) {
                    mClient.disconnect();
                }

                mClient = null;

                L.d("MQTT Disconnected!");
            } catch (MqttException e) {
                setStatus(MQTTUtil.Status.ERROR);
                L.e("[MQTT ERROR] disconnect()", e);
            }
        }
    }

    @Override
    public void startShutdownAlarm() {
        // The preference is in seconds and is converted to milliseconds; for example, 600 becomes
        // 600 000 ms and is logged as 10 minutes.
        int timeout = UserPrefs.getInstance().getMqttServiceTimeout() * 1000;
        L.i("Postponing shutdown alarm for %d minutes", timeout / (60 * 1000));
        // Cancel a scheduled shutdown
        cancelAlarm(mShutdownAlarmIntent);
        // Create new
        Intent intent = new Intent(getAndroidContext(), MQTTBroadcastReceiver.class);
        intent.setAction("com.pelvonix.android.jottmessenger.MQTT_SHUTDOWN");
        // Cancelling first and then using FLAG_CANCEL_CURRENT leaves at most one shutdown alarm
        // pending, so each call pushes the deadline out again. ELAPSED_REALTIME_WAKEUP fires even
        // when the device is asleep.
        mShutdownAlarmIntent = PendingIntent.getBroadcast(getAndroidContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, mShutdownAlarmIntent);
    }

    @Override
    public void stopShutdownAlarm() {
        L.i("Stopping shutdown alarm");
        cancelAlarm(mShutdownAlarmIntent);
    }

    /**
     * Only CONNECTED has a side effect here. Other statuses do not stop the keep-alive alarm; only
     * stopKeepAliveAlarm does that.
     */
    @Override
    public void setStatus(MQTTUtil.Status status) {
        mStatus = status;

        if (status == MQTTUtil.Status.CONNECTED) {
            startKeepAliveAlarm();
        }
    }

    @Override
    public void stopKeepAliveAlarm() {
        L.i("Stopping keep alive alarm");

        cancelAlarm(mKeepAliveAlarmIntent);
        // The flag is cleared even when no alarm had been started.
        mKeepAliveEnabled = false;
    }

    @Override
    public boolean isConnected() {
        L.i("[MQTT ERROR] publish()"+ mStatus.name());
        // All three must hold: the status says CONNECTED, a client exists, and Paho reports a live
        // connection.
        return mStatus == MQTTUtil.Status.CONNECTED && mClient != null && mClient.isConnected();
    }

    @Override
    public MQTTUtil.Status getStatus() {
        return mStatus;
    }

    @Override
    public void publish(String topic, AbstractMessage msg, int qos, final SentMessage sentMessage) {
        // getAsJsonObject requires msg to serialize to a JSON object.
        JsonObject jsonMsg = mGson.toJsonTree(msg).getAsJsonObject();

        // strip fields that are not part of the published payload
        jsonMsg.remove("to");
        jsonMsg.remove("amfs");
        String message = jsonMsg.toString();

        L.d("Publishing [TYPE: %d][TOPIC: %s][MESSAGE: %s]", msg.getType(), topic, message);

        publish(topic, msg.getType(), message, qos, false, sentMessage);
    }

    @Override
    public void publish(final String topic,
                        final int type,
                        final String message,
                        final int qos,
                        final boolean retained,
                        final SentMessage sentMessage) {
        // There are three paths: send now, reconnect and resend when the device has network, or
        // report failure when it has none.
        if (isConnected() ) {
            // check if messenger client is connected
            publishConnected(type, topic, message, qos, retained, sentMessage);
        } else {
            // A main-looper handler, so the resend runs on the main thread after the listener's
            // connect hook.
            final Handler handler = new Handler(Looper.getMainLooper());

            if (NetworkUtil.isConnected()) {
                L.d("Recovering MQTT connection");

                // try to re-acquire messenger connection and resend the message
                MQTTActionListener actionListener = new MQTTActionListener(getAndroidContext(), MQTTActionListener.Action.CONNECT) {
                    @Override
                    protected void connect() {
                        // super.connect runs first and the resend is queued afterwards. If
                        // isConnected is still false when it runs, the message is dropped without
                        // a not-sent event.
                        super.connect();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (HydraManagerImpl.this.isConnected()) {
                                    HydraManagerImpl.this.publishConnected(type, topic, message, qos, retained, sentMessage);
                                }
                            }
                        });
                    }
                };

                // schedule the re-connection
                connect(mCallback, actionListener);
            } else {
                // This offline path posts the not-sent event on both buses so each kind of
                // listener learns of the failure.
                L.e("Failed to publish (no connection)");

                // Throttled: the connection-lost event is posted at most once per
                // CONNECTION_LOST_TIME_INTERVAL, and the send time is stored right away.
                if(shouldShowConnectionLost()) {
                    EventBus.getDefault().post(new MQTTConnectionLostEvent());
                    UserPrefs.getInstance().setConnectionLostShowTime();
                }

                // notify android context
                EventBus.getDefault().post(new MQTTMessageNotSentEvent(type, message, topic));
                // notify context
                ManagerFactory.getSharedContext().getEventBusManager().post(new MQTTMessageNotSentEvent(type, message, topic));
            }
        }
    }

    /**
     * The comparison is strict. If the last show time is T, then T+90 000 gives false, T+150 000
     * gives true, and exactly T+120 000 gives false.
     */
    private boolean shouldShowConnectionLost() {
        if(isConnected() ) {
            return false;
        } else if( (TimeUtil.getCurrentGMTTime() - UserPrefs.getInstance().getConnectionLostShowTime()) >
                CONNECTION_LOST_TIME_INTERVAL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * mClient must be non-null, which callers ensure by checking isConnected first.
     */
    private void publishConnected(final int type,
                                  final String topic,
                                  final String message,
                                  final int qos,
                                  final boolean retained,
                                  final SentMessage sentMessage) {
        MQTTActionListener.Action action = MQTTActionListener.Action.PUBLISH;
        // The listener carries sentMessage so that its callbacks can act on the delivery result.
        MQTTActionListener actionListener = new MQTTActionListener(getAndroidContext(), action, sentMessage);

        try {
            L.i("Published [TYPE: %d][TOPIC: %s][MESSAGE: %s]", type, topic, message);
            // The message is encoded with the platform default charset. A null user context is
            // passed, and completion is reported to actionListener.
            mClient.publish(topic, message.getBytes(), qos, retained, null, actionListener);
        } catch (MqttException e) {
            // This only catches failures thrown when the publish is handed off. Asynchronous
            // failures go to actionListener.
            L.e("[MQTT ERROR] publish()", e);

            // notify android context
            EventBus.getDefault().post(new MQTTMessageNotSentEvent(type, message, topic));
            // notify context
            ManagerFactory.getSharedContext().getEventBusManager().post(new MQTTMessageNotSentEvent(type, message, topic));
        }
    }

    /**
     * Alarms are null until they have been started once, so cancelling before then does nothing.
     */
    private void cancelAlarm(PendingIntent alarm) {
        if (alarm != null) {
            mAlarmMgr.cancel(alarm);
        }
    }

    private void stopReceiving() {
        if (mClient != null) {
            // Releases Paho's service resources. It sets DISCONNECTED but leaves the keep-alive
            // alarm running.
            mClient.unregisterResources();
            setStatus(MQTTUtil.Status.DISCONNECTED);
        }
    }

    /**
     * The decision order is: if not logged in, return; if there is no client, build one; if the
     * client is connected, return; if it exists and is not CONNECTING, unregister it. Then a fresh
     * attempt starts unless the status is CONNECTING. It is synchronized with disconnect.
     */
    synchronized private void connect(MqttCallback callback, MQTTActionListener actionListener) {
        // Abort mqtt connect if user is not logged in
        if (!UserPrefs.getInstance().isLoggedIn()) {
            L.e("Aborting MQTT connect(): User is not logged-in");
            return;
        }

        if(mClient == null) {
            getAndroidContext().getPackageManager();
            String clientId = MiscUtil.getAndroidAppVersionName();
            String password = UserPrefs.getInstance().getToken();

            mConOpt = new MqttConnectOptions();
            // The connection timeout is 60 s and the keep-alive interval is 10 s. With clean
            // session off, the broker keeps subscriptions and queued QoS>0 messages for this
            // client id across reconnects.
            mConOpt.setConnectionTimeout(60);
            mConOpt.setKeepAliveInterval(10);
            mConOpt.setCleanSession(false);
            mConOpt.setUserName(UserPrefs.getInstance().getUser().userId);
            mConOpt.setPassword(password.toCharArray());

            mClient = new MqttAndroidClient(getAndroidContext(), JLHost.url("ssl://broker.example:443"), clientId);
            mClient.setTraceEnabled(false);
            mIsCreated = true; // mqtt object creation
        } else if(mClient.isConnected()) {
            L.d("Already connected");
            return;
        } else if (MQTTUtil.Status.CONNECTING != mStatus) {
            stopReceiving();
        }

        // Check if already connecting
        if (MQTTUtil.Status.CONNECTING == mStatus) {
            L.d("Already trying to connect");
        } else {
            try {
                // Stored before connecting so that publish's reconnect path can pass the same
                // callback.
                mCallback = callback;

                if (actionListener == null) {
                    actionListener = new MQTTActionListener(getAndroidContext(), MQTTActionListener.Action.CONNECT);
                }

                mClient.setCallback(callback);

                L.d("Starting MQTT Connection to [Server: %s, ClientID: %s, Password: %s", "ssl://broker.example:443", mConOpt.getUserName(), "****");
                // CONNECTING is set before the asynchronous connect, so overlapping calls see it
                // and skip.
                setStatus(MQTTUtil.Status.CONNECTING);
                mClient.connect(mConOpt, null, actionListener);
                L.d("Started!");
            } catch (MqttException e) {
                // After ERROR, the next connect unregisters the client and tries again.
                setStatus(MQTTUtil.Status.ERROR);
                L.e("[MQTT ERROR] connect()", e);
            }
        }
    }

    private void startKeepAliveAlarm() {
        Intent intent = new Intent(getAndroidContext(), MQTTBroadcastReceiver.class);
        intent.setAction("com.pelvonix.android.jottmessenger.MQTT_KEEP_ALIVE");
        // FLAG_CANCEL_CURRENT replaces any earlier keep-alive intent. Request code 0 is shared
        // with the shutdown intent, but the different action keeps the two apart.
        mKeepAliveAlarmIntent = PendingIntent.getBroadcast(getAndroidContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mKeepAliveEnabled = true;
        // The first broadcast comes 30 s from now and then repeats every 30 s until cancelled.
        mAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEP_ALIVE_CHECK_FREQUENCY, KEEP_ALIVE_CHECK_FREQUENCY, mKeepAliveAlarmIntent);
    }
}
